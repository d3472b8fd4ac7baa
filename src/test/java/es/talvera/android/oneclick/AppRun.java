/*
 * Lets Robolectric tests drive the whole app. online and offline rewrite the oneclick.* system
 * properties, pointing them either at a started test server or at a closed local port. The idle
 * helpers advance the paused main looper 50 ms at a time while real time passes, so background
 * threads and looper tasks move together. next builds each activity the app starts and keeps its
 * controller in a static list that closeStarted destroys; startMain chains these steps. The
 * remaining helpers find views by their shown text, tap menubar options, and wait for dialogs or
 * the side panel.
 */
package es.talvera.android.oneclick;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import es.talvera.android.oneclick.activity.MainActivity;
import es.talvera.android.oneclick.activity.SplashActivity;
import es.talvera.android.oneclick.util.LoginUtils;
import es.talvera.android.oneclick.view.MenuBarItemView;
import standin.StandInServer;

/**
 * Test support: the stand-in server, the app's settings pointing at it, and the main looper
 * run until the app gets where a test waits for it.
 */
public final class AppRun {

    /**
     * Created on the first online call and kept for the rest of the JVM, so every later test
     * reuses the same server and its ports.
     */
    private static StandInServer server;

    /**
     * Controllers built by next, in start order. The list is static, so entries outlive the test
     * that added them until closeStarted empties it.
     */
    private static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    private AppRun() {
    }

    /** The stand-in server (one per test run), with the app's settings pointing at it. */
    public static StandInServer online() throws Exception {
        if (server == null) {
            server = StandInServer.start(0, 0);
        }
        // Set on every call, not only the first, so these values replace any offline settings
        // written since.
        System.setProperty("oneclick.ws.url", server.getSoapUrl());
        System.setProperty("oneclick.probe.host", "127.0.0.1");
        System.setProperty("oneclick.probe.port", String.valueOf(server.getHttpPort()));
        System.setProperty("oneclick.probe.url", server.getHttpBase());
        return server;
    }

    /** Points the connectivity probe at a closed port, so the app finds no connection. */
    public static void offline() throws Exception {
        // Binding port 0 lets the OS pick a free port. Closing it at once leaves a port nothing
        // listens on, so connections there are refused.
        ServerSocket socket = new ServerSocket(0);
        int closed = socket.getLocalPort();
        socket.close();
        System.setProperty("oneclick.probe.host", "127.0.0.1");
        System.setProperty("oneclick.probe.port", String.valueOf(closed));
        System.setProperty("oneclick.probe.url", "http://127.0.0.1:" + closed);
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds; fails after 30 s. */
    public static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked after each step and before the deadline test, so a condition
        // that becomes true in the last round still passes.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            step();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // A real sleep of the same 50 ms the looper clock moves per step, so timers on other
            // threads and looper time advance at about the same rate.
            Thread.sleep(50);
        }
    }

    /** The threads alive now, to tell a test's own timers from the others. */
    public static Set<Thread> threads() {
        // Copied into a HashSet so awaitTimers can later test each live thread against this
        // snapshot.
        return new HashSet<Thread>(Thread.getAllStackTraces().keySet());
    }

    /**
     * Waits for the timers started since that snapshot to end. A cancelled Timer ends once the
     * task it runs has posted its update, which would otherwise run in the next test's set-up.
     */
    public static void awaitTimers(Set<Thread> before) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Timer-N is the default thread name java.util.Timer uses, and threads already in the
            // snapshot are skipped. Each join is capped at 5 s, so a timer that never ends delays
            // the test but does not hang it.
            if (thread.getName().startsWith("Timer-") && !before.contains(thread)) {
                thread.join(5000);
            }
        }
    }

    /** Waits until the diagnosis tab shows its start button. */
    public static void untilDiagnosisTab(final MainActivity main) throws Exception {
        idleUntil("the diagnosis tab", new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.diagnosisActivityMain_startbutton) != null;
            }
        });
    }

    /** Runs the main looper for the given time. */
    public static void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Unlike idleUntil there is no condition, so this always runs about millis of wall time in
        // 50 ms rounds; zero or negative millis runs no step.
        while (System.currentTimeMillis() < end) {
            step();
            Thread.sleep(50);
        }
    }

    private static void step() {
        // Advances the main looper's clock by 50 ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Waits until the activity starts another one, then creates and resumes it. */
    public static <T extends Activity> T next(final Activity from, Class<T> type) throws Exception {
        idleUntil("an activity started from " + from.getClass().getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the intent queued; the get call below removes it, so a second next
                // on the same activity waits for a new start.
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Compared by the class name in the intent's component; any other started activity fails
        // the test instead of being built.
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        // setup takes the new activity through create, start and resume with the same intent. The
        // controller is kept so closeStarted can destroy it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /**
     * Destroys the activities next() started that are still alive. A MainActivity left resumed by an
     * earlier test stays registered on the app's static event bus and would handle the next test's events.
     */
    public static void closeStarted() {
        for (ActivityController<?> controller : started) {
            try {
                controller.close();
            } catch (RuntimeException stale) {
                // One left by an earlier test is paused (off the bus) before its destroy fails
            }
        }
        // Cleared even when a close threw, so each controller is closed at most once.
        started.clear();
    }

    /**
     * Starts the app offline, so that behind the expiry check the splash's own offline path
     * loads the stored or default menu and opens MainActivity; then points the app at the
     * stand-in server.
     */
    public static MainActivity startMain() throws Exception {
        // Closed first, so no earlier MainActivity receives the events of this start.
        closeStarted();
        offline();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MainActivity main = next(splash, MainActivity.class);
        // Only after MainActivity exists, so the splash never reaches the server, while the main
        // screen's later requests do.
        online();
        // Lets tasks posted during start-up run before the test acts.
        idleFor(300);
        return main;
    }

    /** Stores this menu as the one downloaded before, by this version of the app. */
    public static void storeMenu(String json) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        // Written as UTF-8 to menubar.json in the app's files dir. commit stores the version code
        // synchronously, so both are on disk before the app starts.
        FileUtils.writeStringToFile(new File(app.getFilesDir(), "menubar.json"), json, "UTF-8");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("CURRENT_VERSION_CODE", 1).commit();
    }

    /** Stores the session the login screen stores for the stand-in's user ana (one service). */
    public static void storeSession() {
        LoginUtils.loginUser(RuntimeEnvironment.getApplication(), "ana", "ana12345",
                "Calle Mayor 10, 2º B, 28013 Madrid", "00A0C5112233");
    }

    /** The menubar option (its whole icon) showing this text. */
    public static MenuBarItemView menuItem(Activity activity, String text) {
        View item = findText(activity.findViewById(R.id.menubar), text);
        // Climbs from the matched TextView through its parents up to the enclosing
        // MenuBarItemView.
        while (!(item instanceof MenuBarItemView)) {
            item = (View) item.getParent();
        }
        return (MenuBarItemView) item;
    }

    /** Taps the menubar option showing this text (its whole icon, as a finger does). */
    public static void tapMenu(Activity activity, String text) {
        menuItem(activity, text).performClick();
    }

    /** Waits until an alert dialog that is not a progress one (nor before, if given) is showing, and returns it. */
    public static AlertDialog panel(final AlertDialog before) throws Exception {
        idleUntil("a panel", new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // before is compared by identity, so passing a dialog that is still the latest
                // keeps the wait going until a newer one shows. ProgressDialog extends
                // AlertDialog, which is why it is excluded here.
                return dialog != null && dialog != before && dialog.isShowing() && !(dialog instanceof ProgressDialog);
            }
        });
        // Reads the latest dialog again; idleUntil returns right after a passing check, so this is
        // the dialog that passed it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the menubar's left icon and waits until the side panel is open. */
    public static void openSidePanel(final MainActivity main) throws Exception {
        main.findViewById(R.id.viewMenubarLeftIcon).performClick();
        untilSidePanelOpen(main);
    }

    /** Draws the window until the side panel is open and its options take taps. */
    public static void untilSidePanelOpen(final MainActivity main) throws Exception {
        final View decor = main.getWindow().getDecorView();
        idleUntil("the side panel open", new Callable<Boolean>() {
            public Boolean call() {
                // The panel slides in computeScroll, which only a draw calls
                decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
                // Open alone is not enough: the check on slideOptFaq waits until the panel's
                // options accept clicks.
                return main.isSlideOpen() && main.findViewById(R.id.slideOptFaq).isClickable();
            }
        });
    }

    /** The first visible view under root showing exactly this text, or null. */
    public static TextView findText(View root, String text) {
        // Invisible and gone subtrees are skipped whole, so hidden copies of the text are never
        // returned.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // An exact, case-sensitive match on the shown text. The search is depth-first in child
        // order, so the first match in layout order wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
