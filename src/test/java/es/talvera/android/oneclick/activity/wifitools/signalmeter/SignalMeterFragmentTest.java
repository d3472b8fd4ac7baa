/*
 * Robolectric tests for the signal meter screen, hosted in OneFragmentActivity. connected() sets
 * up a Wi-Fi connection, with scans, connection info, connectivity state and sticky state
 * broadcasts. Because those broadcasts are sticky, the screen's receivers get them as soon as it
 * registers. Each test then sends further broadcasts and checks the rows the screen rewrites after
 * a short idle.
 */
package es.talvera.android.oneclick.activity.wifitools.signalmeter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import es.talvera.android.oneclick.AppRun;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.OneFragmentActivity;
import es.talvera.android.oneclick.activity.wifitools.fragment.WifiToolsFragmentTest;
import es.talvera.android.oneclick.activity.wifitools.medidorinterf.MedidorInterfTest;

/** The device is connected to ana's 2.4 GHz network (wifi.xml BSSID, channel 6). */
@RunWith(RobolectricTestRunner.class)
public class SignalMeterFragmentTest {

    @Test
    public void showsTheConnectedNetworkAndFollowsItsSignal() throws Exception {
        // The connection is set up before the screen opens, so the sticky broadcasts are already
        // waiting when it registers.
        connected();
        OneFragmentActivity meter = WifiToolsFragmentTest.openTool("Medidor de señal", OneFragmentActivity.class).get();
        AppRun.idleFor(100);
        assertEquals("\"MiCasa_2233\"", text(meter, R.id.signalMeter_ssid));
        assertEquals("Estado: Conectada", text(meter, R.id.signalMeter_state));
        assertEquals("Frecuencia: 2,4 GHz", text(meter, R.id.signalMeter_frequency));
        assertEquals("Canal: 6", text(meter, R.id.signalMeter_channel));
        assertEquals("Seguridad: Alta", text(meter, R.id.signalMeter_sectype));
        // The level shown is -45, the home network's scan level, not the -47 set on the connection
        // info.
        assertEquals("Señal (dBm): -45", text(meter, R.id.signalMeter_rssi));

        // An RSSI change broadcast rewrites only the signal row, here to -72.
        app().sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -72));
        AppRun.idleFor(100);
        assertEquals("Señal (dBm): -72", text(meter, R.id.signalMeter_rssi));
    }

    @Test
    public void wifiTurnedOffIsShownAsSuch() throws Exception {
        connected();
        // The screen is started directly with its fragment class in ARG_CLASS, without going
        // through the tools tab.
        Intent intent = new Intent(app(), OneFragmentActivity.class).putExtra(OneFragmentActivity.ARG_CLASS, SignalMeterFragment.class);
        OneFragmentActivity meter = Robolectric.buildActivity(OneFragmentActivity.class, intent).setup().get();
        AppRun.idleFor(100);
        assertEquals("Estado: Conectada", text(meter, R.id.signalMeter_state));

        // Wi-Fi is turned off and the scan list emptied before the broadcasts announce it.
        MedidorInterfTest.device(false);
        // Both the disconnected network state and the disabled Wi-Fi state are sent, and the
        // screen ends up showing no connection with Wi-Fi off.
        app().sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.DISCONNECTED)));
        app().sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        AppRun.idleFor(100);
        assertEquals("Sin conexión WiFi", text(meter, R.id.signalMeter_ssid));
        assertEquals("Estado: Apagada", text(meter, R.id.signalMeter_state));
        // The channel and signal rows keep their labels with empty values.
        assertEquals("Canal: ", text(meter, R.id.signalMeter_channel));
        assertEquals("Señal (dBm): ", text(meter, R.id.signalMeter_rssi));
    }

    /** Wi-Fi on and connected to ana's network, with the sticky broadcasts the system keeps. */
    public static void connected() {
        // The home network and the channel 1 neighbour are the visible scans.
        MedidorInterfTest.device(true, MedidorInterfTest.HOME, MedidorInterfTest.NEIGHBOURS[0]);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("MiCasa_2233");
        shadowOf(info).setBSSID("00:a0:c5:11:22:33");
        // This level differs from the scan's -45 on purpose, so a test can tell which of the two
        // values the screen reads.
        shadowOf(info).setRssi(-47);
        shadowOf(MedidorInterfTest.wifi()).setConnectionInfo(info);
        // Sent sticky, so receivers registered later still get the current Wi-Fi and network state
        // at registration.
        app().sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        app().sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String text(OneFragmentActivity meter, int id) {
        return ((TextView) meter.findViewById(id)).getText().toString();
    }
}
