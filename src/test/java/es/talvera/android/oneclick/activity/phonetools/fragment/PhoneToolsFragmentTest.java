/*
 * Robolectric tests for the phone tools tab of the main screen. Each test stores a session, starts
 * the main activity, taps the Móvil menu entry and waits until the tools list has four rows before
 * it reads them. One test checks the row labels and that the fourth row opens the device test
 * screen. The other checks that the first three rows only show a toast and start nothing.
 */
package es.talvera.android.oneclick.activity.phonetools.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import es.talvera.android.oneclick.AppRun;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.MainActivity;
import es.talvera.android.oneclick.activity.phonetools.test.TestActivity;

@RunWith(RobolectricTestRunner.class)
public class PhoneToolsFragmentTest {

    /**
     * Runs both before and after each test, so screens left by an earlier test class and by this
     * test are both closed.
     */
    @Before
    @After
    public void closeLeftActivities() {
        AppRun.closeStarted();
    }

    @Test
    public void phoneTabListsFourToolsAndTestOpensTheTestScreen() throws Exception {
        AppRun.storeSession();
        MainActivity main = AppRun.startMain();
        openPhoneTab(main);

        ListView list = (ListView) main.findViewById(R.id.wifiToolsActivity_list);
        assertEquals(Arrays.asList("Configuración básica", "Calidad de datos", "Uso de datos", "Test del dispositivo"),
                rowTexts(list));

        // Rows are zero-based, so position 3 is the fourth row, the device test.
        click(list, 3);
        TestActivity test = AppRun.next(main, TestActivity.class);
        assertEquals("Test del dispositivo", ((TextView) test.findViewById(R.id.headerText)).getText().toString());
    }

    @Test
    public void theOtherThreeToolsArePendingIntegration() throws Exception {
        AppRun.storeSession();
        MainActivity main = AppRun.startMain();
        openPhoneTab(main);
        ListView list = (ListView) main.findViewById(R.id.wifiToolsActivity_list);

        for (int i = 0; i < 3; i++) {
            // Reset before every click, so the latest toast can only be the one this click
            // produced.
            ShadowToast.reset();
            click(list, i);
            assertEquals("Pendiente de integración", ShadowToast.getTextOfLatestToast());
        }
        // None of the three clicks may have queued an activity start.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static void openPhoneTab(final MainActivity main) throws Exception {
        AppRun.tapMenu(main, "Móvil");
        // The list fills in only once the looper runs, so this polls until the view exists and has
        // laid out all four rows; reading it earlier would find no children.
        AppRun.idleUntil("the phone tools list", new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) main.findViewById(R.id.wifiToolsActivity_list);
                return list != null && list.getChildCount() == 4;
            }
        });
    }

    private static List<String> rowTexts(ListView list) {
        List<String> texts = new ArrayList<String>();
        // Reads only laid-out child views, so a row scrolled off screen would be missing; with
        // four rows all of them are expected to be on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.listRow3_text)).getText().toString());
        }
        return texts;
    }

    private static void click(ListView list, int position) {
        // Passes the position as both the position and the id the item click listener receives.
        list.performItemClick(list.getChildAt(position), position, position);
    }
}
