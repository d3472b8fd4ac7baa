/*
 * Drives the app-rating prompt in two ways. One test goes through the real diagnosis flow, where
 * finishing a diagnosis and answering the survey shows the prompt. The other tests call
 * ValoracionFactory directly with channel-change events on a bare activity, tracing how Later,
 * Never and Rate change the stored state and counters. Dialogs are found through ShadowDialog's
 * latest dialog, and every test starts and ends by closing the screens AppRun started.
 */
package es.talvera.android.oneclick.util.valoracion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import es.talvera.android.oneclick.AppRun;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.MainActivity;
import es.talvera.android.oneclick.activity.diagnosis.DiagSummaryActivity;
import es.talvera.android.oneclick.enums.valoracionapp.ValoracionAppFrom;
import es.talvera.android.oneclick.singleton.Session;

@RunWith(RobolectricTestRunner.class)
public class ValoracionTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Running before and after each test means a test that failed midway still leaves no started
     * screen behind for the next one.
     */
    @Before
    @After
    public void closeLeftActivities() {
        AppRun.closeStarted();
    }

    @Test
    public void thirdSolvedDiagnosisAsksForARatingAndRateOpensTheStore() throws Exception {
        // The counter already stands at 2, so the diagnosis finished in this test is the third
        // qualifying event, the one that brings up the prompt.
        prefs.edit().putInt("valoracionapp_counter_sec", 2).commit();
        AppRun.storeSession();
        final MainActivity main = AppRun.startMain();
        AppRun.tapMenu(main, "Diagnóstico");
        AppRun.untilDiagnosisTab(main);
        main.findViewById(R.id.diagnosisActivityMain_startbutton).performClick();
        final DiagSummaryActivity summary = AppRun.next(main, DiagSummaryActivity.class);
        // Waits for a complete troubleshoot in the session and a hidden progress header, so the
        // back press happens on a finished diagnosis.
        AppRun.idleUntil("a complete diagnosis", new Callable<Boolean>() {
            public Boolean call() {
                return Session.getInstance().getCurrentTroubleShoot() != null
                        && Boolean.TRUE.equals(Session.getInstance().getCurrentTroubleShoot().getComplete())
                        && summary.findViewById(R.id.headerProgress).getVisibility() != View.VISIBLE;
            }
        });

        // Leaving the summary brings up the survey dialog, and its first button leads on to the
        // rating dialog.
        summary.onBackPressed();
        untilDialogWith(R.id.diagnosisActivitySurvey_button1).findViewById(R.id.diagnosisActivitySurvey_button1).performClick();
        Dialog rating = untilDialogWith(R.id.valoracionAppDialog_button1);
        assertNotNull(AppRun.findText(rating.getWindow().getDecorView(), "¿Te gusta la aplicación? Valórala en la tienda."));
        rating.findViewById(R.id.valoracionAppDialog_button1).performClick();

        // Rate closes the dialog, stores DONE, starts a VIEW intent on the store page for the
        // app's package, and finishes the summary screen.
        assertFalse(rating.isShowing());
        assertEquals("DONE", prefs.getString("valoracionapp_state", null));
        Intent store = shadowOf(summary).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=es.talvera.android.oneclick", store.getDataString());
        assertTrue(summary.isFinishing());
    }

    @Test
    public void laterAsksAgainAtTheEighthThenTheSixteenthAndNeverStopsForGood() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The first prompt comes at the third event. After Later, the next prompts come 8 and then
        // 16 events after the previous one, since eventsUntilPrompt restarts its count at 1 on
        // each call.
        assertEquals(3, eventsUntilPrompt(activity, 40));
        tap(R.id.valoracionAppDialog_button2);
        assertEquals("FUTURE", prefs.getString("valoracionapp_state", null));
        assertEquals(8, eventsUntilPrompt(activity, 40));
        tap(R.id.valoracionAppDialog_button2);
        assertEquals(16, eventsUntilPrompt(activity, 40));
        tap(R.id.valoracionAppDialog_button2);
        // Three Laters leave the future counter at 3, and the gap stays at 16 instead of growing
        // further.
        assertEquals(3, prefs.getInt("valoracionapp_counter_future", 0));
        assertEquals(16, eventsUntilPrompt(activity, 40));
        tap(R.id.valoracionAppDialog_button3);

        assertEquals("NEVER", prefs.getString("valoracionapp_state", null));
        // Never ends the prompts: 40 more events show nothing, and no store intent is started.
        assertEquals(-1, eventsUntilPrompt(activity, 40));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rateFromAScreenThatDoesNotListenOpensTheStoreItselfAndStopsThePrompts() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A limit of 3 events is enough because the first prompt always comes at the third event.
        assertEquals(3, eventsUntilPrompt(activity, 3));
        tap(R.id.valoracionAppDialog_button1);

        assertEquals("DONE", prefs.getString("valoracionapp_state", null));
        // The plain activity has no rating listener, so Rate starts the store intent from that
        // activity itself.
        assertEquals("market://details?id=es.talvera.android.oneclick",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(-1, eventsUntilPrompt(activity, 20));
    }

    /**
     * Runs qualifying events as a screen runs them after a channel change, until the rating prompt
     * shows; the number of the event that showed it, or -1 if none did within max events.
     */
    private static int eventsUntilPrompt(Activity activity, int max) {
        for (int event = 1; event <= max; event++) {
            Dialog before = ShadowDialog.getLatestDialog();
            ValoracionFactory.getInstance(activity, ValoracionAppFrom.CHANGE_CHANNEL).execute();
            Dialog latest = ShadowDialog.getLatestDialog();
            // Comparing identity with the dialog seen before the call keeps an earlier prompt that
            // is still the latest dialog from counting again.
            if (latest != before && latest.isShowing()) {
                return event;
            }
        }
        return -1;
    }

    /**
     * Clicks a button on the latest dialog and also requires that the click dismissed it.
     */
    private static void tap(int button) {
        Dialog rating = ShadowDialog.getLatestDialog();
        rating.findViewById(button).performClick();
        assertFalse(rating.isShowing());
    }

    /**
     * Waits through AppRun.idleUntil until the latest dialog is showing and holds the given button
     * id, then returns it. The survey and the rating dialog are told apart only by their button
     * ids.
     */
    private static Dialog untilDialogWith(final int id) throws Exception {
        AppRun.idleUntil("a dialog with its buttons", new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null;
            }
        });
        return ShadowDialog.getLatestDialog();
    }
}
