/*
 * Checks BatteryUtils, the manifest receiver for power connect and disconnect broadcasts. It
 * records a BatteryCycle from the battery state kept in the sticky ACTION_BATTERY_CHANGED intent.
 * Each test first sets that sticky state with battery() and then delivers a power broadcast.
 * Connecting starts a cycle with the load and charge method; disconnecting sets its end and end
 * load. getLastCycle reads the latest cycle back, and the test screen shows it.
 */
package es.talvera.android.oneclick.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.talvera.android.oneclick.AppRun;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.phonetools.test.TestActivity;
import es.talvera.android.oneclick.activity.phonetools.test.TestActivityTest;
import es.talvera.android.oneclick.enums.battery.BatteryChargeMethod;
import es.talvera.android.oneclick.pojo.battery.BatteryCycle;

@RunWith(RobolectricTestRunner.class)
public class BatteryUtilsTest {

    /**
     * Matches a timestamp as day/month/year hours:minutes:seconds with a fraction of a second.
     */
    private static final String DATE = "\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d\\.\\d+";

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void closeLeftActivities() {
        AppRun.closeStarted();
    }

    @Test
    public void plugAndUnplugAreRecordedByTheManifestReceiverAndShownOnTheTestScreen() throws Exception {
        for (String action : new String[] {Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED}) {
            // Each power action must resolve to exactly one receiver, BatteryUtils, taken from the
            // manifest.
            List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(new Intent(action), 0);
            assertEquals(1, receivers.size());
            assertEquals(BatteryUtils.class.getName(), receivers.get(0).activityInfo.name);
        }
        battery(40, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        TestActivity test = TestActivityTest.openTestScreen();
        final TextView batteryText = (TextView) test.findViewById(R.id.ptTestActivity_batterytext);

        // Plugged into USB at 40%, so the cycle starts with loadStart 40% and method USB.
        battery(40, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Lets the receiver run before the sticky state moves to 85%; without this the start could
        // be read at 85%.
        AppRun.idleFor(200);
        battery(85, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        AppRun.idleUntil("the cycle on the test screen", new Callable<Boolean>() {
            public Boolean call() {
                return batteryText.getText().toString().contains("loadEnd=85%");
            }
        });

        // The charge method line is empty because the battery is now unplugged, while the cycle
        // keeps USB from when it was plugged.
        assertTrue(batteryText.getText().toString(), batteryText.getText().toString().matches(
                "Carga de batería: 85%\nEstá cargando\\?: No\nMétodo de carga: \n"
                        + "BatteryCycle\\{start=" + DATE + ", end=" + DATE + ", loadStart=40%, loadEnd=85%, chargeMethod=USB\\}"));
    }

    @Test
    public void anUnplugWithoutAPlugIsIgnoredAndAPlugClearsTheLastEnd() {
        battery(60, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        // An unplug with no plug before it leaves the cycle without an end.
        system(Intent.ACTION_POWER_DISCONNECTED);
        assertNull(BatteryUtils.getLastCycle(app).getEnd());

        // Full status on AC is expected to count as a plug, so the unplug that follows sets an
        // end.
        battery(60, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC);
        system(Intent.ACTION_POWER_CONNECTED);
        system(Intent.ACTION_POWER_DISCONNECTED);
        assertNotNull(BatteryUtils.getLastCycle(app).getEnd());

        battery(70, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_WIRELESS);
        // A new plug opens a fresh cycle. The end values are cleared, and a wireless plug leaves
        // the charge method null.
        system(Intent.ACTION_POWER_CONNECTED);
        BatteryCycle cycle = BatteryUtils.getLastCycle(app);
        assertNotNull(cycle.getStart());
        assertNull(cycle.getEnd());
        assertEquals(Integer.valueOf(70), cycle.getLoadStart());
        assertNull(cycle.getLoadEnd());
        assertNull(cycle.getChargeMethod());
    }

    @Test
    public void aFullBatteryOnACountsAsChargingAndAnUnknownLevelIsNotStored() {
        // Level 199 out of scale 200 gives 199 * 100 / 200 = 99.5, which is truncated to 99.
        battery(199, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC, 200);
        assertEquals(Integer.valueOf(99), BatteryUtils.getLoad(app));
        assertEquals(BatteryChargeMethod.AC, BatteryUtils.getChargingMethod(app));

        // No level or scale extras, so the level is unknown and loadStart stays null while the USB
        // method is still stored.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        system(Intent.ACTION_POWER_CONNECTED);
        BatteryCycle cycle = BatteryUtils.getLastCycle(app);
        assertNull(cycle.getLoadStart());
        assertEquals(BatteryChargeMethod.USB, cycle.getChargeMethod());
    }

    /** The battery state the system keeps in its sticky ACTION_BATTERY_CHANGED intent. */
    private void battery(int level, int status, int plugged) {
        // A scale of 100 makes level a direct percentage.
        battery(level, status, plugged, 100);
    }

    private void battery(int level, int status, int plugged, int scale) {
        // Sticky, so the values can still be read after the broadcast; each call replaces the
        // previous state.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    /** A broadcast as the system sends it, delivered to the receivers the app has. */
    private void system(String action) {
        app.sendBroadcast(new Intent(action));
        // Runs the main looper so the receiver has handled the broadcast before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
