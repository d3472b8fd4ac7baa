/*
 * Robolectric tests for the device test screen. They set the emulated battery, SIM, memory,
 * airplane mode and telephony state, open the screen either through the main app flow or directly
 * with a controller, and compare each text block it shows. A shadow of the platform tethering
 * manager reports nothing tethered, so the tethering block can be filled. Before and after each
 * test, screens started through the app and screens opened directly are closed, and the hook then
 * waits for the threads started since the instance was built. Phone state events are delivered by
 * calling the screen's registered listener directly.
 */
package es.talvera.android.oneclick.activity.phonetools.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import es.talvera.android.oneclick.AppRun;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestActivityTest.ShadowTetheringManager.class)
public class TestActivityTest {

    /** The device's tethering service, with nothing tethered; the host has none and would block. */
    @Implements(className = "android.net.TetheringManager", isInAndroidSdk = false)
    public static class ShadowTetheringManager {
        /**
         * An empty array means no interface is tethered; the device-state test expects Wifi and
         * USB sharing to read false.
         */
        @Implementation
        protected String[] getTetheredIfaces() {
            return new String[0];
        }

        @Implementation
        protected String[] getTetherableUsbRegexs() {
            // A single USB tether pattern, so a USB check has a pattern to compare against even
            // though nothing is tethered.
            return new String[] {"rndis\\d"};
        }
    }

    /**
     * Bytes in a megabyte, used to build memory sizes that the screen prints back in MB.
     */
    private static final long MB = 1024L * 1024L;

    /** Test screens this class opened itself; their CPU timers stop when they close. */
    private final List<ActivityController<TestActivity>> opened = new ArrayList<ActivityController<TestActivity>>();

    /**
     * Snapshot of the live threads, taken when JUnit builds this instance, so awaitTimers can tell
     * which threads the test started.
     */
    private final Set<Thread> before = AppRun.threads();

    @Before
    @After
    public void closeLeftActivities() throws InterruptedException {
        AppRun.closeStarted();
        for (ActivityController<TestActivity> controller : opened) {
            controller.close();
        }
        opened.clear();
        // Waits last, after every screen is closed, because their timer threads only stop once the
        // screens close.
        AppRun.awaitTimers(before);
    }

    @Test
    public void showsTheDeviceStateFromThePhoneTab() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Level 45 on a scale of 50 is 90%, and charging on AC shows "Sí" and "AC" in the battery
        // text.
        app.sendStickyBroadcast(battery(45, 50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 512 MB free of 2048 MB, which the RAM line below must read back.
        memory.availMem = 512 * MB;
        memory.totalMem = 2048 * MB;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        final TestActivity test = openTestScreen();
        // No real telephony events arrive under Robolectric, so the listener is called directly
        // with a connected LTE state.
        listener(test).onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);

        assertEquals("Datos móviles conectados: Sí\nTipo de red (calidad datos móviles): LTE", text(test, R.id.ptTestActivity_networktext));
        // Bluetooth sharing is matched with a wildcard because this test sets no Bluetooth state.
        assertTrue(text(test, R.id.ptTestActivity_tetheringtext).matches(
                "Compartiendo conexión via Wifi: false\nCompartiendo conexión via BT: .*\nCompartiendo conexión via USB: false"));
        assertEquals("Carga de batería: 90%\nEstá cargando?: Sí\nMétodo de carga: AC\n"
                + "BatteryCycle{start=null, end=null, loadStart=null, loadEnd=null, chargeMethod=null}",
                text(test, R.id.ptTestActivity_batterytext));
        assertEquals("Estado de la SIM: OK", text(test, R.id.ptTestActivity_simtext));
        // Storage sizes depend on the host, so only the format is checked; (?s) lets the trailing
        // .* run across line breaks.
        assertTrue(text(test, R.id.ptTestActivity_storagetext).matches("Almacenamiento interno: \\d+ MB libres de \\d+ MB(?s).*"));
        assertEquals("RAM: 512 MB libres de 2048 MB\nMemoria baja: No", text(test, R.id.ptTestActivity_ramtext));
        assertEquals("Modo avión activo: No", text(test, R.id.ptTestActivity_airplanetext));
        // The CPU text is filled later by a timer, so this polls until it has a percentage, a time
        // stamp and at least one cpu entry.
        AppRun.idleUntil("the CPU use", new Callable<Boolean>() {
            public Boolean call() {
                return text(test, R.id.ptTestActivity_cputext).matches("Uso de CPU: \\d+% \\(\\d\\d:\\d\\d:\\d\\d\\.\\d+\\)\n\\[\nCPU\\{nombre='cpu(?s).*");
            }
        });

        // The header back button must finish the screen.
        test.findViewById(R.id.headerBackButton).performClick();
        assertTrue(test.isFinishing());
    }

    @Test
    public void airplaneButtonsSwitchTheModeAndShowOnlyTheOpposite() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Airplane mode is on before the screen opens, so only the button that turns it off may be
        // visible.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        TestActivity test = open().get();
        assertEquals("Modo avión activo: Sí", text(test, R.id.ptTestActivity_airplanetext));
        assertEquals(View.GONE, test.findViewById(R.id.ptTestActivity_airplaneButtonOn).getVisibility());

        test.findViewById(R.id.ptTestActivity_airplaneButtonOff).performClick();
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON));
        assertEquals("Modo avión activo: No", text(test, R.id.ptTestActivity_airplanetext));
        assertEquals(View.GONE, test.findViewById(R.id.ptTestActivity_airplaneButtonOff).getVisibility());

        test.findViewById(R.id.ptTestActivity_airplaneButtonOn).performClick();
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON));
        assertEquals("Modo avión activo: Sí", text(test, R.id.ptTestActivity_airplanetext));
        // The last broadcast sent must announce the airplane change with state true, matching the
        // mode just turned on.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent changed = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, changed.getAction());
        assertTrue(changed.getBooleanExtra("state", false));
    }

    @Test
    public void everyPlatformNetworkTypeIsNamedAndNoDataSaysNotConnected() throws Exception {
        TestActivity test = open().get();
        PhoneStateListener listener = listener(test);

        // A disconnected state overrides the network type: LTE is passed, yet the text says the
        // network is not connected.
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("Datos móviles conectados: No\nTipo de red (calidad datos móviles): Red no conectada",
                text(test, R.id.ptTestActivity_networktext));

        // Every public int constant named NETWORK_TYPE_ on the platform class must come out as its
        // name without the prefix, so a platform type the screen cannot name fails here.
        for (Field field : TelephonyManager.class.getFields()) {
            if (field.getName().startsWith("NETWORK_TYPE_") && field.getType() == int.class) {
                listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, field.getInt(null));
                // The one name that differs: NETWORK_TYPE_1xRTT gives "1xRTT", which the text must
                // show as RTT_1X.
                String name = field.getName().substring("NETWORK_TYPE_".length()).replace("1xRTT", "RTT_1X");
                assertTrue(text(test, R.id.ptTestActivity_networktext).endsWith("): " + name));
            }
        }
    }

    @Test
    public void simStatesWithoutAConstantShowNull() throws Exception {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // An absent SIM has a named state and shows AUSENTE.
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        ActivityController<TestActivity> controller = open();
        assertEquals("Estado de la SIM: AUSENTE", text(controller.get(), R.id.ptTestActivity_simtext));

        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_UNKNOWN);
        // Pausing and resuming makes the screen read the SIM state again; the unknown state has no
        // matching constant and prints null.
        controller.pause().resume();
        assertEquals("Estado de la SIM: null", text(controller.get(), R.id.ptTestActivity_simtext));
    }

    @Test
    public void phoneStateIsListenedToOnlyWhileTheScreenIsShown() throws Exception {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        ActivityController<TestActivity> controller = open();

        // While the screen is paused, no phone state event may stay registered.
        controller.pause();
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(tm).getEventFlags());
        controller.resume();
        // On resume, both the data connection and the service state events are registered again.
        assertEquals(PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SERVICE_STATE,
                shadowOf(tm).getEventFlags());
    }

    private ActivityController<TestActivity> open() {
        // setup drives the screen through create, start and resume, and makes it visible, so its
        // views are ready to read.
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        opened.add(controller);
        return controller;
    }

    /** With ana's session stored, starts the app and opens the test screen from the Móvil tab. */
    public static TestActivity openTestScreen() throws Exception {
        AppRun.storeSession();
        MainActivity main = AppRun.startMain();
        AppRun.tapMenu(main, "Móvil");
        // A fixed wait instead of polling: the tools list must have its rows by then, or
        // getChildAt(3) returns null.
        AppRun.idleFor(500);
        ListView tools = (ListView) main.findViewById(R.id.wifiToolsActivity_list);
        // Row 3 is the device test entry.
        tools.performItemClick(tools.getChildAt(3), 3, 3);
        return AppRun.next(main, TestActivity.class);
    }

    private static Intent battery(int level, int scale, int status, int plugged) {
        // The screen reads this as the sticky battery broadcast; it carries only level, scale,
        // status and plug type.
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    private static PhoneStateListener listener(TestActivity test) {
        // The listener the screen registered with the shadow telephony manager; calling it stands
        // in for real phone state events.
        return shadowOf((TelephonyManager) test.getSystemService(Context.TELEPHONY_SERVICE)).getListener();
    }

    private static String text(TestActivity test, int id) {
        return ((TextView) test.findViewById(id)).getText().toString();
    }
}
