/*
 * Tests the side panel's address list for a user with two services. startAsLuis stores a session
 * on the SEVILLA address, starts the app and taps the option. Picking the other entry must switch
 * the stored address, the MAC and the web-service token. Cancelling must leave the token on the
 * stored MAC for the next diagnosis. A stored password the server refuses must lead back to the
 * login screen.
 */
package es.talvera.android.oneclick.action.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import es.talvera.android.oneclick.AppRun;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.MainActivity;
import es.talvera.android.oneclick.activity.diagnosis.DiagSummaryActivity;
import es.talvera.android.oneclick.enums.schamanws.IdentifierType;
import es.talvera.android.oneclick.pojo.schamanws.Token;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.util.LoginUtils;

@RunWith(RobolectricTestRunner.class)
public class SlideOptDireccionesTest {

    /** No MainActivity of another test is left on the event bus, before or after this one. */
    @Before
    @After
    public void closeLeftActivities() {
        AppRun.closeStarted();
    }

    /**
     * The two addresses the list offers; startAsLuis stores SEVILLA as the current one.
     */
    private static final String SEVILLA = "Avenida de la Constitución 22, 41004 Sevilla";
    private static final String ZARAGOZA = "Plaza del Pilar 3, 50003 Zaragoza";

    /**
     * Only taps the option; callers wait for the list with AppRun.panel. The dialog reset before
     * the tap ensures that any later dialog was caused by the tap.
     */
    private static MainActivity startAsLuis(String password) throws Exception {
        LoginUtils.loginUser(RuntimeEnvironment.getApplication(), "luis", password, SEVILLA, "00A0C5445566");
        MainActivity main = AppRun.startMain();
        AppRun.openSidePanel(main);
        ShadowAlertDialog.reset();
        AppRun.findText(main.findViewById(R.id.slice), "Mis direcciones").performClick();
        return main;
    }

    @Test
    public void choosingAnotherAddressSwitchesTheServiceAndGoesToTheFirstOption() throws Exception {
        final MainActivity main = startAsLuis("luis12345");
        AlertDialog choice = AppRun.panel(null);
        ListView list = (ListView) choice.findViewById(R.id.dialogradiolist_options);
        // Two entries: the stored address first and checked, the other unchecked.
        assertEquals(2, list.getAdapter().getCount());
        CheckedTextView first = (CheckedTextView) list.getAdapter().getView(0, null, list);
        assertEquals(SEVILLA, first.getText().toString());
        assertTrue(first.isChecked());
        assertFalse(((CheckedTextView) list.getAdapter().getView(1, null, list)).isChecked());

        // Selects the second entry before confirming; the wait below ends when the app is back on
        // its first menu option.
        shadowOf(list).performItemClick(1);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil("the first option", new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.diagnosisActivityMain_startbutton) != null;
            }
        });

        assertEquals(ZARAGOZA, LoginUtils.getUserLogged(main).getAddress());
        assertEquals("00A0C5778899", LoginUtils.getUserLogged(main).getMac());
        // The session token must now be of mac type and carry the new service's MAC, and the panel
        // header must show the new address.
        Token token = Session.getInstance().getSchamanWsToken();
        assertNotNull(token.getValue());
        assertEquals(IdentifierType.mac, token.getIdType());
        assertEquals("00A0C5778899", token.getIdValue());
        assertEquals(ZARAGOZA, ((TextView) main.findViewById(R.id.slideHeaderAddress)).getText().toString());
    }

    @Test
    public void cancellingTheListKeepsTheSessionForTheNextDiagnosis() throws Exception {
        final MainActivity main = AppRun.startMain();
        AppRun.idleUntil("the login screen", new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.loginActivity_entrar) != null;
            }
        });
        // Reset before logging in, so the next panel found is the login's choice of service.
        ShadowAlertDialog.reset();
        ((EditText) main.findViewById(R.id.loginActivity_user)).setText("luis");
        ((EditText) main.findViewById(R.id.loginActivity_passwd)).setText("luis12345");
        main.findViewById(R.id.loginActivity_entrar).performClick();
        AlertDialog login = AppRun.panel(null);
        // The login offers the services as a radio list too; the first one is chosen, then
        // confirmed.
        shadowOf((ListView) login.findViewById(R.id.dialogradiolist_options)).performItemClick(0);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.untilDiagnosisTab(main);

        AppRun.openSidePanel(main);
        AppRun.findText(main.findViewById(R.id.slice), "Mis direcciones").performClick();
        // The login dialog is passed as before, so the wait skips it even while it is still the
        // latest alert.
        cancelThenDiagnoseAsSevilla(main, login);
    }

    @Test
    public void cancellingTheListOnAStartWithAStoredSessionKeepsTheNextDiagnosis() throws Exception {
        final MainActivity main = startAsLuis("luis12345");
        AppRun.untilDiagnosisTab(main);
        // null is enough here, since startAsLuis reset the dialogs before its tap.
        cancelThenDiagnoseAsSevilla(main, null);
    }

    private static void cancelThenDiagnoseAsSevilla(MainActivity main, AlertDialog before) throws Exception {
        // Dismisses the address list with its negative button.
        AppRun.panel(before).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cleared so the wait below can only end on a troubleshoot started by this tap.
        Session.getInstance().setCurrentTroubleShoot(null);
        main.findViewById(R.id.diagnosisActivityMain_startbutton).performClick();
        // Fails unless the start button opened DiagSummaryActivity; that intent is consumed.
        AppRun.next(main, DiagSummaryActivity.class);
        AppRun.idleUntil("the started diagnosis", new Callable<Boolean>() {
            public Boolean call() {
                return Session.getInstance().getCurrentTroubleShoot() != null;
            }
        });
        // After the cancel, the token must still identify by mac with the MAC that startAsLuis
        // stored for SEVILLA.
        Token token = Session.getInstance().getSchamanWsToken();
        assertEquals(IdentifierType.mac, token.getIdType());
        assertEquals("00A0C5445566", token.getIdValue());
    }

    @Test
    public void aStoredPasswordTheServerRefusesLeadsToTheLoginScreen() throws Exception {
        // The stored password is one the server refuses, so the app must fall back to the login
        // screen.
        final MainActivity main = startAsLuis("caducada");
        AppRun.idleUntil("the login screen", new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.loginActivity_entrar) != null;
            }
        });
        // The dialog opened by the option tap must not be left showing over the login screen.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
