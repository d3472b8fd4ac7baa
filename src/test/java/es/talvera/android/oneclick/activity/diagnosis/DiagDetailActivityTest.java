/*
 * Drives the diagnosis detail screen end to end through Robolectric, against the StandInServer
 * that AppRun.online() returns. The open helper walks from a started summary into a detail, and
 * actionRow finds one action's row. Each test then clicks that row's listRow12_button and checks
 * the dialogs, the requests the server recorded and the row's done mark. Rows are found by their
 * visible text, so a changed label breaks the lookup itself. Requests are matched by action id and
 * service id through DiagSummaryActivityTest.find and received, so a test that expects nothing
 * sent must use an action and service that no other test executes.
 */
package es.talvera.android.oneclick.activity.diagnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import es.talvera.android.oneclick.AppRun;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.pojo.schamanws.Action;
import es.talvera.android.oneclick.pojo.schamanws.Diagnosis;
import es.talvera.android.oneclick.singleton.Session;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DiagDetailActivityTest {

    /**
     * Row texts of the two diagnoses the tests open; they must match the shown text exactly, since
     * rows are located by text.
     */
    private static final String LINE = "Velocidad de línea por debajo de lo contratado";
    private static final String ROUTER = "Router sin reiniciar desde hace tiempo";

    /** Starts a diagnosis for the user and opens the detail of the row showing this text. */
    static DiagDetailActivity open(String[] user, String row) throws Exception {
        // tapRow waits for the started diagnosis and the shown row before tapping, so the detail
        // is only opened once that row exists.
        DiagSummaryActivity summary = DiagSummaryActivityTest.start(user);
        DiagSummaryActivityTest.tapRow(summary, row);
        return AppRun.next(summary, DiagDetailActivity.class);
    }

    /** The action row of the detail showing this description, once shown. */
    static View actionRow(DiagDetailActivity detail, String description) throws Exception {
        // Waiting first matters: the action rows may not be drawn yet, and findText would return
        // null, making getParent throw.
        DiagSummaryActivityTest.untilShown(detail, description);
        // The parent of the description's text view is the whole row, which holds the
        // listRow12_button and listRow12_icon the tests use.
        return (View) AppRun.findText(detail.getWindow().getDecorView(), description).getParent();
    }

    /**
     * Runs the looper until the row's listRow12_icon becomes visible, which the tests read as the
     * action being marked done.
     */
    private static void untilDone(final View row) throws Exception {
        AppRun.idleUntil("the done mark", new Callable<Boolean>() {
            public Boolean call() {
                return row.findViewById(R.id.listRow12_icon).getVisibility() == View.VISIBLE;
            }
        });
    }

    /**
     * An action with a warning: cancelling the warning must send nothing, while confirming sends a
     * button request and marks the row done only after the reply's wait has passed.
     */
    @Test
    public void buttonActionRunsAfterItsWarningAndIsMarkedDone() throws Exception {
        DiagDetailActivity detail = open(DiagSummaryActivityTest.LUIS_SEVILLA, LINE);
        assertNotNull(AppRun.findText(detail.getWindow().getDecorView(),
                "Su línea se ha sincronizado a una velocidad inferior a la contratada."));
        assertNotNull(AppRun.findText(detail.getWindow().getDecorView(), "Recomendaciones"));
        assertNotNull(AppRun.findText(detail.getWindow().getDecorView(), "Se ha detectado ruido en la línea."));
        View row = actionRow(detail, "Resincronizar la línea");
        StandInServer server = AppRun.online();

        // Cancel sends nothing
        row.findViewById(R.id.listRow12_button).performClick();
        // Null here means there is no earlier dialog to pass; the warning text checked below comes
        // with the action.
        AlertDialog warning = AppRun.panel(null);
        assertEquals("La conexión a Internet se cortará durante unos segundos. ¿Desea continuar?",
                ((TextView) warning.findViewById(R.id.dialogmessage_text)).getText().toString());
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Half a second of looper time gives a wrongly sent request the chance to reach the server
        // before the absence check.
        AppRun.idleFor(500);
        assertNull(DiagSummaryActivityTest.find(server.executedActions(), "actId", "linea_resincronizar", "00A0C5445566"));

        row.findViewById(R.id.listRow12_button).performClick();
        AppRun.panel(warning).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Taken right after the confirming click, so the wait below is measured from the click,
        // not from the request's arrival.
        long confirmed = System.currentTimeMillis();
        Map<String, String> sent = DiagSummaryActivityTest.received(server.executedActions(), "actId",
                "linea_resincronizar", "00A0C5445566");
        assertEquals("button", sent.get("actType"));
        assertEquals("troubleshoot", sent.get("actSrc"));
        // Right after sending, the button is still shown, so the done state cannot come from the
        // send alone.
        assertEquals(View.VISIBLE, row.findViewById(R.id.listRow12_button).getVisibility());

        // <wait>5</wait>
        untilDone(row);
        // The reply asks for five seconds of waiting; 4500 ms leaves half a second of slack for
        // clock and looper timing.
        assertTrue(System.currentTimeMillis() - confirmed > 4500);
        assertEquals(View.GONE, row.findViewById(R.id.listRow12_button).getVisibility());
    }

    /**
     * Without a warning, the click must go straight to a ProgressDialog, and that dialog is
     * dismissed once the row is marked done.
     */
    @Test
    public void buttonWithoutWarningRunsAtOnce() throws Exception {
        DiagDetailActivity detail = open(DiagSummaryActivityTest.LUIS_SEVILLA, ROUTER);
        View row = actionRow(detail, "Reiniciar el router");

        row.findViewById(R.id.listRow12_button).performClick();
        // The cast fails if the latest dialog is a warning panel instead of the progress dialog.
        ProgressDialog running = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(running.isShowing());
        assertEquals("Ejecutando la acción…", shadowOf(running).getMessage().toString());
        DiagSummaryActivityTest.received(AppRun.online().executedActions(), "actId", "router_reiniciar", "00A0C5445566");
        untilDone(row);
        assertFalse(running.isShowing());
    }

    /**
     * Points the app at a closed port. The tutorial then shows an error panel and opens nothing,
     * while the button action is still marked done although no request reached the StandInServer.
     */
    @Test
    public void unreachableServerFakesTheButtonsSuccessButNotTheTutorials() throws Exception {
        DiagDetailActivity detail = open(DiagSummaryActivityTest.ANA, ROUTER);
        View button = actionRow(detail, "Reiniciar el router");
        View tutorial = actionRow(detail, "Cómo reiniciar el router paso a paso");
        // Port 0 lets the system pick a free port; closing the socket right after leaves that port
        // with no listener, so connections to it are refused.
        ServerSocket socket = new ServerSocket(0);
        System.setProperty("oneclick.ws.url", "https://127.0.0.1:" + socket.getLocalPort() + "/OneClickWs/OneClickWs");
        socket.close();
        try {
            tutorial.findViewById(R.id.listRow12_button).performClick();
            AlertDialog panel = AppRun.panel(null);
            assertEquals("No se ha podido completar la operación. Inténtalo de nuevo más tarde.",
                    ((TextView) panel.findViewById(R.id.dialogmessage_text)).getText().toString());
            panel.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertNull(shadowOf(detail).getNextStartedActivity());

            button.findViewById(R.id.listRow12_button).performClick();
            untilDone(button);
        } finally {
            // Sitting in finally, this call runs even when an assertion inside the try fails.
            AppRun.online();
        }
        // The done mark came without the server: no router_reiniciar request for this service was
        // ever recorded.
        assertNull(DiagSummaryActivityTest.find(AppRun.online().executedActions(), "actId", "router_reiniciar",
                "00A0C5112233"));
    }

    /**
     * After forgetTokens, the tutorial must still open and Session must hold a different token, so
     * the action path has to log in again and resend rather than fail.
     */
    @Test
    public void expiredTokenOnAnActionLogsInAgainAndResendsIt() throws Exception {
        DiagDetailActivity detail = open(DiagSummaryActivityTest.ANA, ROUTER);
        View tutorial = actionRow(detail, "Cómo reiniciar el router paso a paso");
        // Read before forgetTokens, so the later comparison shows that the session token was
        // replaced.
        String token = Session.getInstance().getSchamanWsToken().getValue();
        AppRun.online().forgetTokens();

        tutorial.findViewById(R.id.listRow12_button).performClick();
        AppRun.next(detail, DiagDetailTutorialActivity.class);
        assertFalse(token.equals(Session.getInstance().getSchamanWsToken().getValue()));
    }

    /**
     * A deeplink action opens its URL with ACTION_VIEW and records a SINRESPUESTA survey with an
     * empty message, but no executed action.
     */
    @Test
    public void deeplinkActionRegistersNoAnswerAndOpensItsUrl() throws Exception {
        DiagDetailActivity detail = open(DiagSummaryActivityTest.ANA, LINE);
        View row = actionRow(detail, "Más información sobre la velocidad de su línea");
        StandInServer server = AppRun.online();

        row.findViewById(R.id.listRow12_button).performClick();
        Intent page = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(server.getHttpBase() + "/ayuda", page.getDataString());
        Map<String, String> survey = DiagSummaryActivityTest.received(server.surveys(), "result", "SINRESPUESTA",
                "00A0C5112233");
        assertEquals("", survey.get("message"));
        // The deeplink goes through surveys only, so executedActions never gets linea_ayuda.
        assertNull(DiagSummaryActivityTest.find(server.executedActions(), "actId", "linea_ayuda", "00A0C5112233"));
    }

    /**
     * Confirming a deeplink's warning must end with no dialog still showing, so no progress
     * spinner is left open after the URL is opened.
     */
    @Test
    public void deeplinkActionAfterItsWarningLeavesNoSpinner() throws Exception {
        DiagDetailActivity detail = open(DiagSummaryActivityTest.ANA, LINE);
        View row = actionRow(detail, "Más información sobre la velocidad de su línea");
        // The stand-in's deeplink action has no warning: this one gets one
        for (List<Diagnosis> diagnoses : Session.getInstance().getCurrentTroubleShoot().getDiagnosesWithResult().values()) {
            // Edits the Action objects held in the session's current troubleshoot, which the
            // detail reads on the click; every linea_ayuda action across all results gets the
            // warning.
            for (Diagnosis diagnosis : diagnoses) {
                for (Action action : diagnosis.getActions()) {
                    if ("linea_ayuda".equals(action.getId())) {
                        action.setWarningMsg("Se abrirá una página web.");
                    }
                }
            }
        }

        row.findViewById(R.id.listRow12_button).performClick();
        AppRun.panel(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(detail).getNextStartedActivity().getAction());
        DiagSummaryActivityTest.received(AppRun.online().surveys(), "result", "SINRESPUESTA", "00A0C5112233");
        // The latest dialog is the warning or anything shown after it, and it must be dismissed.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /**
     * A config action's result may reach a detail instance rebuilt after a configuration change;
     * the recreated activity must accept it without finishing.
     */
    @Test
    public void configDoneReachesADetailRecreatedMeanwhile() throws Exception {
        DiagSummaryActivity summary = DiagSummaryActivityTest.start(DiagSummaryActivityTest.LUIS_SEVILLA);
        DiagSummaryActivityTest.tapRow(summary, "Seguridad WiFi débil");
        // Building the activity from the intent the summary started yields a controller, so the
        // activity can be recreated as on rotation.
        ActivityController<DiagDetailActivity> controller = Robolectric.buildActivity(DiagDetailActivity.class,
                shadowOf(summary).getNextStartedActivity()).setup();
        actionRow(controller.get(), "Cambiar la seguridad de la red").findViewById(R.id.listRow12_button).performClick();

        // The device turns while the config screen is open, which then returns its action done
        DiagDetailActivity recreated = controller.recreate().get();
        // Result code 0 is the one the config screen finishes with after success, as
        // DiagDetailConfigActivityTest checks.
        recreated.onActivityResult(0, 0, null);
        assertFalse(recreated.isFinishing());
        // Closing the controller takes the recreated activity through its teardown.
        controller.close();
    }

    /**
     * The header back button only finishes the detail.
     */
    @Test
    public void headerBackButtonClosesTheDetail() throws Exception {
        DiagDetailActivity detail = open(DiagSummaryActivityTest.ANA, ROUTER);

        detail.findViewById(R.id.headerBackButton).performClick();
        assertTrue(detail.isFinishing());
    }

    /**
     * Refresh must finish both the detail and the summary that opened it, and start from the
     * detail a new summary that shows the same diagnosis row again.
     */
    @Test
    public void headerRefreshStartsANewSummary() throws Exception {
        DiagSummaryActivity summary = DiagSummaryActivityTest.start(DiagSummaryActivityTest.ANA);
        DiagSummaryActivityTest.tapRow(summary, ROUTER);
        DiagDetailActivity detail = AppRun.next(summary, DiagDetailActivity.class);

        detail.findViewById(R.id.headerRefresh).performClick();
        assertTrue(detail.isFinishing());
        assertTrue(summary.isFinishing());
        DiagSummaryActivity again = AppRun.next(detail, DiagSummaryActivity.class);
        DiagSummaryActivityTest.untilShown(again, ROUTER);
    }
}
