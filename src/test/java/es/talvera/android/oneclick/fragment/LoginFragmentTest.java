/*
 * Exercises the login screen in MainActivity, reached by tapping a menubar option that needs a
 * logged user. One test logs in a user with two addresses, picks the second and lands on the Wi-Fi
 * tools, then checks the stored preferences are encrypted. Others check the messages for empty
 * fields and a wrong password, and that the three links start view intents with their pages. enter
 * fills both fields, clicks the enter button and returns the dialog that follows.
 */
package es.talvera.android.oneclick.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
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
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.util.PasswordCipher;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    /** No MainActivity of another test is left on the event bus, before or after this one. */
    @Before
    @After
    public void closeLeftActivities() {
        AppRun.closeStarted();
    }

    /** Taps a menubar option by its text and waits for the login screen. */
    private static void openLogin(final MainActivity main, String option) throws Exception {
        AppRun.tapMenu(main, option);
        AppRun.idleUntil("the login screen", new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.loginActivity_entrar) != null;
            }
        });
    }

    private static AlertDialog enter(final MainActivity main, String user, String password) throws Exception {
        // Resetting first makes the returned dialog belong to this click and not to an earlier
        // attempt.
        ShadowAlertDialog.reset();
        ((EditText) main.findViewById(R.id.loginActivity_user)).setText(user);
        ((EditText) main.findViewById(R.id.loginActivity_passwd)).setText(password);
        main.findViewById(R.id.loginActivity_entrar).performClick();
        return AppRun.panel(null);
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void luisLogsInChoosesHisSecondAddressAndReachesTheOption() throws Exception {
        final MainActivity main = AppRun.startMain();
        // Tapping WiFi while logged out shows the login screen first; after a successful login the
        // app goes on to that option.
        openLogin(main, "WiFi");

        AlertDialog choice = enter(main, "luis", "luis12345");
        ListView list = (ListView) choice.findViewById(R.id.dialogradiolist_options);
        // This user has two addresses, so a radio list of two options is shown; index 1 is the
        // second address.
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil("the Wi-Fi tools", new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.wifiToolsActivity_list) != null;
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // The password in key b must not be stored as typed, yet PasswordCipher.decrypt must give
        // it back; keys c and d hold the chosen address and its id the same way.
        assertNotEquals("luis12345", prefs.getString("b", null));
        assertEquals("luis12345", PasswordCipher.decrypt(prefs.getString("b", null)));
        assertEquals("Plaza del Pilar 3, 50003 Zaragoza", PasswordCipher.decrypt(prefs.getString("c", null)));
        assertEquals("00A0C5778899", PasswordCipher.decrypt(prefs.getString("d", null)));
        // The chosen address's id becomes the id of the session's web service token.
        assertEquals("00A0C5778899", Session.getInstance().getSchamanWsToken().getIdValue());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() throws Exception {
        MainActivity main = AppRun.startMain();
        openLogin(main, "Diagnóstico");

        AlertDialog refused = enter(main, "", "");
        // With both fields empty both messages appear, user first, joined by a newline; with only
        // the user filled, just the password message remains.
        assertEquals("Introduce tu usuario.\nIntroduce tu contraseña.", text(refused, R.id.dialogmessage_text));
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Introduce tu contraseña.", text(enter(main, "ana", ""), R.id.dialogmessage_text));

        // A wrong password gets the server's access error, and the login screen stays shown behind
        // it.
        AlertDialog wrong = enter(main, "ana", "wrong");
        assertEquals("Error de acceso", text(wrong, R.id.dialogheader_text));
        assertEquals("El usuario o la contraseña no son correctos.", text(wrong, R.id.dialogmessage_text));
        assertTrue(main.findViewById(R.id.loginActivity_entrar).isShown());
    }

    @Test
    public void linksOpenTheOperatorPages() throws Exception {
        MainActivity main = AppRun.startMain();
        openLogin(main, "Diagnóstico");

        int[] links = {R.id.loginActivity_rememberPasswd, R.id.loginActivity_rememberUser, R.id.loginActivity_alta};
        String[] pages = {"https://www.operator.example/clientes/registro/recordar-password/",
                "https://www.operator.example/clientes/registro/recordar-usuario/",
                "http://www.operator.example/clientes/registro/alta/"};
        // getNextStartedActivity removes the intent it returns, so each pass of the loop sees only
        // the intent of its own link.
        for (int i = 0; i < links.length; i++) {
            main.findViewById(links[i]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(pages[i], intent.getDataString());
        }
    }
}
