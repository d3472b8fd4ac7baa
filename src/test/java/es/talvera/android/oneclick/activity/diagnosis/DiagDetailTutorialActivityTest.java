/*
 * Covers the tutorial screen opened from the ANA router diagnosis: its executed request, its
 * title, the paged HTML in the WebView and the three bottom buttons. The buttons' labels and
 * visibility change with the page. The negative button calls on the first page, goes back on the
 * middle one and sends mail on the last, and headerRefresh rewinds to the first page.
 */
package es.talvera.android.oneclick.activity.diagnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import es.talvera.android.oneclick.AppRun;
import es.talvera.android.oneclick.R;

@RunWith(RobolectricTestRunner.class)
public class DiagDetailTutorialActivityTest {

    /** Opens ana's router diagnosis and its tutorial action. */
    private static DiagDetailTutorialActivity open() throws Exception {
        DiagDetailActivity detail = DiagDetailActivityTest.open(DiagSummaryActivityTest.ANA,
                "Router sin reiniciar desde hace tiempo");
        DiagDetailActivityTest.actionRow(detail, "Cómo reiniciar el router paso a paso")
                .findViewById(R.id.listRow12_button).performClick();
        return AppRun.next(detail, DiagDetailTutorialActivity.class);
    }

    /**
     * Returns the HTML last loaded into the tutorial WebView, URL-decoded so plain step labels can
     * be searched.
     */
    private static String page(DiagDetailTutorialActivity tutorial) throws Exception {
        WebView web = (WebView) tutorial.findViewById(R.id.diagnosisActivity_tutorialWebview);
        return URLDecoder.decode(shadowOf(web).getLastLoadData().data.replace(" ", "+"), "UTF-8");
    }

    private static Button button(DiagDetailTutorialActivity tutorial, int id) {
        return (Button) tutorial.findViewById(id);
    }

    @Test
    public void tutorialOpensOnPageOneAndItsButtonsMoveAndClose() throws Exception {
        DiagDetailTutorialActivity tutorial = open();
        // Uses find rather than received, because the request must already be recorded by the time
        // the tutorial activity is returned.
        Map<String, String> sent = DiagSummaryActivityTest.find(AppRun.online().executedActions(), "actId",
                "tuto_reinicio_router", "00A0C5112233");
        assertEquals("tutorial", sent.get("actType"));
        assertEquals("troubleshoot", sent.get("actSrc"));
        assertEquals("Cómo reiniciar el router paso a paso",
                ((TextView) tutorial.findViewById(R.id.headerText)).getText().toString());

        // On page 1 of 3 there is no neutral button; positive moves on and negative calls.
        assertTrue(page(tutorial).contains("Paso 1 de 3"));
        Button positive = button(tutorial, R.id.diagnosisActivity_tutorialBotoneraPositive);
        assertEquals("Siguiente", positive.getText().toString());
        assertEquals("Llamar", button(tutorial, R.id.diagnosisActivity_tutorialBotoneraNegative).getText().toString());
        assertEquals(View.INVISIBLE, button(tutorial, R.id.diagnosisActivity_tutorialBotoneraNeutral).getVisibility());

        positive.performClick();
        assertTrue(page(tutorial).contains("Paso 2 de 3"));
        assertEquals("Anterior", button(tutorial, R.id.diagnosisActivity_tutorialBotoneraNegative).getText().toString());
        positive.performClick();
        assertTrue(page(tutorial).contains("Paso 3 de 3"));
        // On the last page the positive button hides, and the neutral one appears to close the
        // screen.
        assertEquals(View.INVISIBLE, positive.getVisibility());

        Button exit = button(tutorial, R.id.diagnosisActivity_tutorialBotoneraNeutral);
        assertEquals("Salir", exit.getText().toString());
        exit.performClick();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void callAndMailButtonsAndTheRewind() throws Exception {
        DiagDetailTutorialActivity tutorial = open();
        Button negative = button(tutorial, R.id.diagnosisActivity_tutorialBotoneraNegative);

        // No CALL_PHONE: a toast
        negative.performClick();
        // Without CALL_PHONE granted, the call is refused with a toast and no intent.
        assertEquals("La aplicación no tiene permiso para hacer llamadas.", ShadowToast.getTextOfLatestToast());
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        negative.performClick();
        Intent call = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:900000000", call.getDataString());

        // Two moves reach page 3, where the negative button opens a mail chooser instead of a
        // call.
        button(tutorial, R.id.diagnosisActivity_tutorialBotoneraPositive).performClick();
        button(tutorial, R.id.diagnosisActivity_tutorialBotoneraPositive).performClick();
        negative.performClick();
        Intent chooser = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SENDTO intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:soporte@operador.example", mail.getDataString());

        // headerRefresh resets the page and its buttons to page 1.
        tutorial.findViewById(R.id.headerRefresh).performClick();
        assertTrue(page(tutorial).contains("Paso 1 de 3"));
        assertEquals("Siguiente", button(tutorial, R.id.diagnosisActivity_tutorialBotoneraPositive).getText().toString());
    }
}
