/*
 * Checks the suggestion form opened from the side panel. The form sends the typed text to the
 * server together with the stored user and service, and thanks the user with a toast. Blank text
 * and a missing connection are instead answered with a message dialog. Both tests start from a
 * stored session, and every started activity is closed before and after each test so no
 * MainActivity is left over.
 */
package es.talvera.android.oneclick.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import es.talvera.android.oneclick.AppRun;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.MainActivity;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SuggestFragmentTest {

    /** No MainActivity of another test is left on the event bus, before or after this one. */
    @Before
    @After
    public void closeLeftActivities() {
        AppRun.closeStarted();
    }

    /** Starts ana's session and opens "Sugerencias" from the side panel. */
    private static MainActivity openSuggestions() throws Exception {
        AppRun.storeSession();
        final MainActivity main = AppRun.startMain();
        AppRun.openSidePanel(main);
        AppRun.findText(main.findViewById(R.id.slice), "Sugerencias").performClick();
        AppRun.idleUntil("the suggestion form", new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.suggestActivity_button) != null;
            }
        });
        return main;
    }

    private static String send(MainActivity main, String text) throws Exception {
        // Clears the recorded dialogs so the message read afterwards belongs to this send and not
        // to an earlier one.
        ShadowAlertDialog.reset();
        ((EditText) main.findViewById(R.id.suggestActivity_textarea)).setText(text);
        main.findViewById(R.id.suggestActivity_button).performClick();
        return ((TextView) AppRun.panel(null).findViewById(R.id.dialogmessage_text))
                .getText().toString();
    }

    @Test
    public void aSuggestionReachesTheServerAndIsThanked() throws Exception {
        final MainActivity main = openSuggestions();
        final StandInServer server = AppRun.online();
        // nanoTime makes the text unique, so the search below finds this test's suggestion among
        // any the server already holds.
        final String text = "Estaría bien ver el consumo de datos " + System.nanoTime();

        ((EditText) main.findViewById(R.id.suggestActivity_textarea)).setText(text);
        main.findViewById(R.id.suggestActivity_button).performClick();
        AppRun.idleUntil("the thank-you toast", new Callable<Boolean>() {
            public Boolean call() {
                return "Sugerencia enviada, gracias.".equals(ShadowToast.getTextOfLatestToast());
            }
        });

        Map<String, String> received = null;
        // Scans every received suggestion for the unique text; if it appears twice, the last match
        // wins.
        for (Map<String, String> suggestion : server.suggestions()) {
            if (text.equals(suggestion.get("message"))) {
                received = suggestion;
            }
        }
        assertNotNull(received);
        assertEquals("ana", received.get("user"));
        // The stored session's service identifier has to travel with the suggestion.
        assertEquals("00A0C5112233", received.get("mac"));
        // Once the suggestion is sent, the app leaves the form for its first option, the diagnosis
        // screen.
        AppRun.idleUntil("the first option", new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.diagnosisActivityMain_startbutton) != null;
            }
        });
    }

    @Test
    public void anEmptyTextOrNoConnectionSendsNothing() throws Exception {
        MainActivity main = openSuggestions();
        // Counts what the server holds before sending, so the final equality proves neither
        // attempt reached it.
        int before = AppRun.online().suggestions().size();

        // Whitespace alone counts as empty text.
        assertEquals("Escribe tu sugerencia.", send(main, "  "));
        AppRun.offline();
        assertEquals("No hay conexión a Internet. Comprueba tu conexión e inténtalo de nuevo.",
                send(main, "Sin red"));

        assertEquals(before, AppRun.online().suggestions().size());
        // After both refusals the form is still on screen.
        assertNotNull(main.findViewById(R.id.suggestActivity_button));
    }
}
