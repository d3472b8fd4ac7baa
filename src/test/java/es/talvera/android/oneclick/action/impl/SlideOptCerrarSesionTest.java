/*
 * Checks the side panel's log-out option with a stored session. Tapping it asks for confirmation.
 * Confirming must clear the stored session and the page cookie and show the login screen with the
 * user name kept. Cancelling must leave the session and the diagnosis tab in place. askLogout runs
 * the steps both tests share through AppRun.
 */
package es.talvera.android.oneclick.action.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import es.talvera.android.oneclick.AppRun;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.MainActivity;
import es.talvera.android.oneclick.util.LoginUtils;

@RunWith(RobolectricTestRunner.class)
public class SlideOptCerrarSesionTest {

    /** No MainActivity of another test is left on the event bus, before or after this one. */
    @Before
    @After
    public void closeLeftActivities() {
        AppRun.closeStarted();
    }

    /**
     * Used only as the cookie URL the test sets and checks; no page is loaded from it.
     */
    private static final String PAGE = "https://www.operator.example/areacliente";

    /** Starts ana's session, opens the side panel and taps "Cerrar sesión"; returns the confirm dialog. */
    private static AlertDialog askLogout(MainActivity main) throws Exception {
        AppRun.openSidePanel(main);
        // Reset so the latest dialog read below can only be the one this tap opens; the click
        // shows it at once.
        ShadowAlertDialog.reset();
        AppRun.findText(main.findViewById(R.id.slice), "Cerrar sesión").performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Seguro que quieres cerrar la sesión?",
                ((TextView) confirm.findViewById(R.id.dialogmessage_text)).getText().toString());
        return confirm;
    }

    @Test
    public void confirmedLogoutForgetsTheSessionButKeepsTheUserName() throws Exception {
        AppRun.storeSession();
        final MainActivity main = AppRun.startMain();
        CookieManager.getInstance().setCookie(PAGE, "sesion=abc");
        // Proves the cookie was stored first, so the null read after log-out shows the log-out
        // removed it.
        assertNotNull(CookieManager.getInstance().getCookie(PAGE));

        askLogout(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil("the login screen", new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.loginActivity_user) != null;
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // None of the preference keys b, c or d may remain after log-out.
        assertFalse(prefs.contains("b") || prefs.contains("c") || prefs.contains("d"));
        assertNull(CookieManager.getInstance().getCookie(PAGE));
        // The login screen's user field must still hold the name stored by storeSession.
        assertEquals("ana", ((EditText) main.findViewById(R.id.loginActivity_user)).getText().toString());
        assertEquals("No has iniciado sesión",
                ((TextView) main.findViewById(R.id.slideHeaderUser)).getText().toString());
    }

    @Test
    public void cancelledLogoutKeepsTheSession() throws Exception {
        AppRun.storeSession();
        MainActivity main = AppRun.startMain();

        askLogout(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Gives posted work 300 ms to run, so a log-out triggered despite the cancel would show in
        // the checks below.
        AppRun.idleFor(300);

        assertTrue(LoginUtils.isUserLogged(main));
        assertEquals("00A0C5112233", LoginUtils.getUserLogged(main).getMac());
        assertNotNull(main.findViewById(R.id.diagnosisActivityMain_startbutton));
    }
}
