/*
 * Covers the hidden debug tools, opened by eight quick taps on the side panel's version label, and
 * the report screen they lead to. The report groups logged connections, menu-building lines and
 * exceptions into sections. The tests check that a failed login appears in it, that empty sections
 * say so, and that sharing warns first and then starts a mail chooser whose text is the report;
 * they also check the header layout and the eight-tap rule. A last test checks that FileCache
 * finds entries only by their whole key.
 */
package es.talvera.android.oneclick.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import es.talvera.android.oneclick.AppRun;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.MainActivity;
import es.talvera.android.oneclick.activity.OneFragmentActivity;
import es.talvera.android.oneclick.util.FileCache;

@RunWith(RobolectricTestRunner.class)
public class SendReportFragmentTest {

    @Before
    @After
    public void closeLeftActivities() {
        // Closes activities left by other tests before and after each test, so none of them
        // affects the ones here.
        AppRun.closeStarted();
    }

    @Test
    public void eightTapsOnTheVersionOpenTheReportOfAFailedLoginAndShareMailsIt() throws Exception {
        final MainActivity main = AppRun.startMain();
        AppRun.idleUntil("the login tab", new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.loginActivity_entrar) != null;
            }
        });
        ((EditText) main.findViewById(R.id.loginActivity_user)).setText("ana");
        ((EditText) main.findViewById(R.id.loginActivity_passwd)).setText("wrong");
        // A wrong password makes the login request fail, which produces the connection and
        // exception entries the report must contain.
        main.findViewById(R.id.loginActivity_entrar).performClick();
        // The error dialog is the sign the failure has been logged; it is dismissed before the
        // side panel opens.
        AppRun.idleUntil("the login error", new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && AppRun.findText(dialog.getWindow().getDecorView(),
                        "El usuario o la contraseña no son correctos.") != null;
            }
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppRun.openSidePanel(main);
        // Eight taps in a row, well within the time window, start the debug tools as a
        // OneFragmentActivity, which AppRun.next hands back.
        for (int i = 0; i < 8; i++) {
            main.findViewById(R.id.slideVersion).performClick();
        }
        OneFragmentActivity debugTools = AppRun.next(main, OneFragmentActivity.class);
        ListView tools = (ListView) debugTools.findViewById(R.id.wifiToolsActivity_list);
        assertNotNull(AppRun.findText(tools, "Enviar informe"));
        // Row 0 of the tools list is the report entry checked just above.
        tools.performItemClick(tools.getChildAt(0), 0, 0);

        OneFragmentActivity sendReport = AppRun.next(debugTools, OneFragmentActivity.class);
        final TextView body = (TextView) sendReport.findViewById(R.id.messageBody);
        // The report text is filled after the screen starts, so the test waits until the body is
        // non-empty.
        AppRun.idleUntil("the report", new Callable<Boolean>() {
            public Boolean call() {
                return body.getText().length() > 0;
            }
        });
        String report = body.getText().toString();
        // (?s) lets .* cross newlines, and [^=]* keeps the match inside the connections section,
        // which must hold a LoginRequest line with its time in ms, ERROR and the server's message.
        assertTrue(report, report.matches("(?s).*== Conexiones ==\n[^=]* LoginRequest - \\d+ ms - ERROR "
                + "es.talvera.android.oneclick.ws.exception.WsResponseException: El usuario o la contraseña no son correctos.\n.*"));
        // The exceptions section holds the request class on a CODE ERRLOG line, then the exception
        // and the start of its stack trace.
        assertTrue(report, report.contains(" CODE ERRLOG es.talvera.android.oneclick.ws.request.LoginRequest\n"
                + "es.talvera.android.oneclick.ws.exception.WsResponseException: El usuario o la contraseña no son correctos.\n\tat "));
        assertTrue(report, report.contains("[INFO] navigateToHome - FIN DEL PROCESO. Menu cargado: "));

        // Share first shows a warning; accepting it starts a chooser that wraps an ACTION_SEND
        // intent with a mail type, the support address and the report as its exact text.
        sendReport.findViewById(R.id.headerShare).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent chooser = shadowOf(sendReport).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"soporte@operator.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(report, mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    @Test
    public void onlyTheEighthTapWithinFiveSecondsOpensTheDebugTools() throws Exception {
        MainActivity main = AppRun.startMain();
        AppRun.openSidePanel(main);
        View version = main.findViewById(R.id.slideVersion);
        // Four taps, then 5.1 s of idling, past the 5 s window, so the count starts again; the
        // seven taps after that are one short.
        for (int i = 0; i < 4; i++) {
            version.performClick();
        }
        AppRun.idleFor(5100);
        for (int i = 0; i < 7; i++) {
            version.performClick();
        }
        assertNull(shadowOf(main).getNextStartedActivity());

        // The eighth tap of the new run starts OneFragmentActivity with DebugToolsFragment as its
        // ARG_CLASS extra.
        version.performClick();
        Intent debugTools = shadowOf(main).getNextStartedActivity();
        assertEquals(DebugToolsFragment.class, debugTools.getSerializableExtra(OneFragmentActivity.ARG_CLASS));
        // A further tap straight after starts nothing, so only the eighth tap of a run opens the
        // tools.
        version.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aReportWithNothingLoggedSaysSoAndCancellingTheWarningSendsNothing() throws Exception {
        // Built directly with ARG_CLASS and no login attempted, so every section of the report is
        // empty.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneFragmentActivity.class)
                .putExtra(OneFragmentActivity.ARG_CLASS, SendReportFragment.class);
        ActivityController<OneFragmentActivity> controller = Robolectric.buildActivity(OneFragmentActivity.class, intent).setup();
        OneFragmentActivity sendReport = controller.get();
        final TextView body = (TextView) sendReport.findViewById(R.id.messageBody);
        AppRun.idleUntil("the report", new Callable<Boolean>() {
            public Boolean call() {
                return body.getText().length() > 0;
            }
        });
        String report = body.getText().toString();
        assertTrue(report, report.contains("== Conexiones ==\n(sin registros)\n"));
        assertTrue(report, report.contains("== Construcción del menú ==\n(sin registros)\n"));
        // The exceptions section is last, hence endsWith instead of contains.
        assertTrue(report, report.endsWith("== Excepciones ==\n(sin registros)\n"));
        // The share icon at the right edge, the back arrow free, the title between them
        View share = sendReport.findViewById(R.id.headerShare);
        TextView title = (TextView) sendReport.findViewById(R.id.headerText);
        View header = (View) share.getParent();
        assertEquals(header.getWidth() - header.getPaddingRight(), share.getRight());
        assertEquals(sendReport.findViewById(R.id.headerBackButton).getRight(), title.getLeft());
        assertEquals(share.getLeft(), title.getRight());
        assertEquals("Enviar informe", title.getText().toString());

        sendReport.findViewById(R.id.headerShare).performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(AppRun.findText(warning.getWindow().getDecorView(),
                "El informe incluye datos técnicos de tu dispositivo y de tu conexión. ¿Quieres continuar?"));
        // Cancelling closes the warning and starts no chooser, so nothing leaves the device.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(warning.isShowing());
        assertNull(shadowOf(sendReport).getNextStartedActivity());
        // The activity was built here rather than started from MainActivity, so the test closes
        // its own controller.
        controller.close();
    }

    @Test
    public void aLogEntryIsReadByItsWholeKey() throws Exception {
        // Saving under "wifi2" must not answer a lookup of its prefix "wifi": the entry is found
        // only by its whole key.
        FileCache cache = new FileCache(new File(RuntimeEnvironment.getApplication().getCacheDir(), "prueba").getPath(), 5);
        cache.save("wifi2", "dos");
        assertNull(cache.get("wifi"));
        assertEquals("dos", cache.get("wifi2"));
    }
}
