/*
 * Robolectric tests for the Wi-Fi tools tab of the main screen. Each test starts the app with a
 * stored session and reaches the tab through the menubar, or through a deep link. It then checks
 * the intent that each list row starts. openTab and openTool are public so that other test classes
 * can reuse them to reach a tool screen. click finds a row by its visible text, performs the item
 * click and takes the started intent from the shadow activity. That call consumes the intent, so
 * each click must be followed by reading exactly its own result.
 */
package es.talvera.android.oneclick.activity.wifitools.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import es.talvera.android.oneclick.AppRun;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.MainActivity;
import es.talvera.android.oneclick.activity.OneFragmentActivity;
import es.talvera.android.oneclick.activity.wifitools.confwifi.ConfWifiMainActivity;
import es.talvera.android.oneclick.activity.wifitools.medidorinterf.fragment.MedidorInterfFragment1;
import es.talvera.android.oneclick.activity.wifitools.signalmeter.SignalMeterFragment;
import es.talvera.android.oneclick.singleton.DeepLink;

@RunWith(RobolectricTestRunner.class)
public class WifiToolsFragmentTest {

    @Test
    public void wifiTabListsTheThreeToolsEachOpeningItsScreen() throws Exception {
        // The list is read only after openTab has waited for the last tool's text, so the count of
        // 3 comes from a filled adapter.
        MainActivity main = openTab();
        ListView list = (ListView) main.findViewById(R.id.wifiToolsActivity_list);
        assertEquals(3, list.getCount());

        // Each click takes its intent off the shadow's queue of started activities, so the three
        // tools are checked in order, one intent each.
        Intent conf = click(main, list, "Configurar WiFi");
        assertEquals(ConfWifiMainActivity.class.getName(), conf.getComponent().getClassName());
        Intent signal = click(main, list, "Medidor de señal");
        assertEquals(OneFragmentActivity.class.getName(), signal.getComponent().getClassName());
        // The signal and interference tools both open OneFragmentActivity; only the fragment class
        // sent in ARG_CLASS tells them apart.
        assertEquals(SignalMeterFragment.class, signal.getSerializableExtra(OneFragmentActivity.ARG_CLASS));
        Intent interf = click(main, list, "Medidor de interferencias");
        assertEquals(MedidorInterfFragment1.class, interf.getSerializableExtra(OneFragmentActivity.ARG_CLASS));
    }

    @Test
    public void aDeepLinkOpensItsToolAndIsUsedOnce() throws Exception {
        // The link is put on the singleton before MainActivity starts, so it is handled at startup
        // without any tap.
        AppRun.storeSession();
        DeepLink.getInstance().setQueryDeepLink("option=wifi&url=interferences");
        MainActivity main = AppRun.startMain();
        // peekNextStartedActivity waits without consuming the intent, so the
        // getNextStartedActivity call below still finds it.
        AppRun.idleUntil("the linked tool", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent interf = shadowOf(main).getNextStartedActivity();
        assertEquals(MedidorInterfFragment1.class, interf.getSerializableExtra(OneFragmentActivity.ARG_CLASS));
        // Once handled, the singleton is emptied and marked as processed, so a later start does
        // not open the tool again.
        assertNull(DeepLink.getInstance().getUrlDest());
        assertFalse(DeepLink.getInstance().getHasToProcess());
    }

    /** With ana's session stored, starts the app and taps the WiFi tab of the menubar. */
    public static MainActivity openTab() throws Exception {
        AppRun.storeSession();
        MainActivity main = AppRun.startMain();
        AppRun.tapMenu(main, "WiFi");
        // The tab fills its list only after the looper runs, so the test waits for the last tool's
        // text to appear.
        AppRun.idleUntil("the Wi-Fi tools list",
                () -> AppRun.findText(main.getWindow().getDecorView(), "Medidor de interferencias") != null);
        return main;
    }

    /** Opens the Wi-Fi tools tab, taps the tool with this text and starts the screen it opens. */
    public static <T extends Activity> ActivityController<T> openTool(String text, Class<T> type) throws Exception {
        MainActivity main = openTab();
        // click asserts that the row exists, so a missing tool fails with its text as the message.
        Intent intent = click(main, (ListView) main.findViewById(R.id.wifiToolsActivity_list), text);
        // setup drives create, start and resume on an activity built from the row's intent, so the
        // caller gets a running screen.
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static Intent click(MainActivity main, ListView list, String text) {
        // findText may return a view nested inside the row's layout, not the row itself.
        View row = AppRun.findText(list, text);
        assertNotNull(text, row);
        // The walk up ends at the list's direct child, which is the only view getPositionForView
        // and performItemClick accept as a row.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        // This returns null if the click started no activity.
        return shadowOf(main).getNextStartedActivity();
    }
}
