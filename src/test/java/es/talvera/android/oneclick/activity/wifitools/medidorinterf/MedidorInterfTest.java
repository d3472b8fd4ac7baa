/*
 * Robolectric tests for the interference meter flow. The first screen (MedidorInterfFragment1)
 * checks the scans against the customer's networks. It then moves either to a network chooser
 * (fragment 2) or to a tutorial (fragment 3), whose button starts MedidorInterfActivity4V2 with
 * one MedidorInterfFragment4 page per band. device() sets the Wi-Fi state and scan results that
 * every screen reads, while follow() and start() build each next screen from the intent the
 * previous one started. The meter activity opened by a test is kept in the static field opened,
 * and @After closes it and then waits for the timer threads it left behind. The older
 * MedidorInterfActivity4 is driven directly through intent extras.
 */
package es.talvera.android.oneclick.activity.wifitools.medidorinterf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;

import es.talvera.android.oneclick.AppRun;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.OneFragmentActivity;
import es.talvera.android.oneclick.activity.wifitools.confwifi.ConfWifiAdvancedActivityTest;
import es.talvera.android.oneclick.activity.wifitools.fragment.WifiToolsFragmentTest;
import es.talvera.android.oneclick.activity.wifitools.medidorinterf.fragment.MedidorInterfFragment1;
import es.talvera.android.oneclick.activity.wifitools.medidorinterf.fragment.MedidorInterfFragment2;
import es.talvera.android.oneclick.activity.wifitools.medidorinterf.fragment.MedidorInterfFragment3;
import es.talvera.android.oneclick.activity.wifitools.medidorinterf.fragment.MedidorInterfFragment4;
import es.talvera.android.oneclick.fragment.ConfWifiMainFragmentTest;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.util.LoginUtils;
import es.talvera.android.oneclick.ws.exception.WSMigrationException;

/**
 * The device sees ana's two networks (wifi.xml BSSIDs, 2.4 GHz on channel 6, 5 GHz on 36) and
 * neighbours on channels 1, 6, 11 and 36.
 */
@RunWith(RobolectricTestRunner.class)
public class MedidorInterfTest {

    /**
     * Frequencies are in MHz: 2437 is the 2.4 GHz channel 6 and 5180 is the 5 GHz channel 36 named
     * in the class comment.
     */
    public static final ScanResult HOME = net("MiCasa_2233", "00:a0:c5:11:22:33", 2437, -45);
    public static final ScanResult HOME_5 = net("MiCasa_2233_5G", "00:a0:c5:11:22:35", 5180, -55);
    /**
     * The neighbours sit on 2412, 2437, 2462 and 5180 MHz, so Vecino_6 shares the home 2.4 GHz
     * channel and Vecino_5G shares channel 36.
     */
    public static final ScanResult[] NEIGHBOURS = {
            net("Vecino_1", "a4:b1:c2:d3:e4:01", 2412, -40),
            net("Vecino_6", "a4:b1:c2:d3:e4:06", 2437, -50),
            net("Vecino_11", "a4:b1:c2:d3:e4:0b", 2462, -60),
            net("Vecino_5G", "a4:b1:c2:d3:e4:24", 5180, -70)};

    /** The measurement screen a test opened; closed after it, as it stays on the app's bus while resumed. */
    private static ActivityController<?> opened;

    /**
     * Snapshot of the threads alive when the test instance is built, so that awaitTimers waits
     * only for the threads started during the test.
     */
    private final Set<Thread> before = AppRun.threads();

    @After
    public void closeTheMeasurement() throws InterruptedException {
        // The lifecycle steps run in order only while the meter is alive, since a test may already
        // have finished it. The field is cleared afterwards so that a later test without a meter
        // does not touch a stale controller.
        if (opened != null && !opened.get().isDestroyed()) {
            opened.pause().stop().destroy();
        }
        opened = null;
        AppRun.awaitTimers(before);
    }

    @Test
    public void wifiOffIsTurnedOnAndTheCustomersNetworksAreMeasured() throws Exception {
        // Wi-Fi starts off so the test can show that the first screen turns it on.
        device(false, HOME, HOME_5, NEIGHBOURS[0], NEIGHBOURS[1], NEIGHBOURS[2], NEIGHBOURS[3]);
        OneFragmentActivity check = WifiToolsFragmentTest.openTool("Medidor de interferencias", OneFragmentActivity.class).get();
        assertEquals(View.VISIBLE, check.findViewById(R.id.wtMedidor1Activity_panel).getVisibility());

        // The tap on the panel's button leads to the tutorial, and the assertion after it shows
        // that Wi-Fi is now enabled.
        check.findViewById(R.id.wtMedidor1Activity_panelButton).performClick();
        OneFragmentActivity tutorial = follow(check, MedidorInterfFragment3.class);
        assertTrue(wifi().isWifiEnabled());
        assertNotNull(((ImageView) tutorial.findViewById(R.id.wtMedidor3Activity_gif)).getDrawable());

        MedidorInterfActivity4V2 meter = start(tutorial).get();
        Intent intent = meter.getIntent();
        assertEquals(Arrays.asList("MiCasa_2233"), intent.getStringArrayListExtra("ssid_2_4"));
        // The customer's BSSID arrives upper-case with the colons removed ("00:a0:c5:11:22:33"
        // becomes "00A0C5112233"), while a chosen neighbour's keeps lower case (see the chooser
        // test).
        assertEquals(Arrays.asList("00A0C5112233"), intent.getStringArrayListExtra("bssid_2_4"));
        assertEquals("6", intent.getStringExtra("channel_2_4"));
        assertEquals(Arrays.asList("MiCasa_2233_5G"), intent.getStringArrayListExtra("ssid_5"));
        assertEquals("36", intent.getStringExtra("channel_5"));
        // For the 2.4 GHz band only channel 14 is marked invalid; the 5 GHz list has 15 entries
        // here, but it is empty when a neighbour was chosen.
        assertEquals(Arrays.asList(14), intent.getIntegerArrayListExtra("invalid_channels_2_4"));
        assertEquals(15, intent.getIntegerArrayListExtra("invalid_channels_5").size());

        View page = page(meter, "2.4");
        // The wait ends when the signal row shows the home network's -45 dBm from the scan; text()
        // returns null until that row exists.
        AppRun.idleUntil("the first measure", () -> text(page, R.id.listRowInterf4V2SignalLevel_dmb) != null
                && "-45".equals(text(page, R.id.listRowInterf4V2SignalLevel_dmb)));
        assertEquals("Red: \nMiCasa_2233", text(page, R.id.listRowInterf4V2SignalLevel_NivelSsid));
        assertEquals("Canal: 6", text(page, R.id.listRowInterf4V2SignalLevel_NivelCanal));
    }

    @Test
    public void withNoneOfTheCustomersNetworksInSightTheUserChoosesOne() throws Exception {
        // Only neighbours are seen, so no scan matches the customer's networks and the first
        // screen moves to the chooser.
        device(true, NEIGHBOURS);
        // Online, the router configuration loads and the chooser says none of the networks is in
        // sight; offline (below) it says the configuration could not be obtained.
        AppRun.online();
        OneFragmentActivity choose = follow(check().get(), MedidorInterfFragment2.class);
        assertEquals("No se ve ninguna de tus redes. Elige la red que quieres analizar.", text(choose.getWindow().getDecorView(), R.id.wtMedidor2Activity_text));
        ListView list = (ListView) choose.findViewById(R.id.wtMedidor2Activity_list);
        // The list has one row per scan result, four neighbours here.
        assertEquals(4, list.getCount());
        // Continuing with nothing selected shows a dialog instead of moving on.
        choose.findViewById(R.id.wtMedidor2Activity_button).performClick();
        assertEquals("Debes seleccionar una opción.", dialogMessage());
        // The dialog is dismissed, so dialogMessage returns null for it from now on.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        View row = AppRun.findText(list, "Vecino_6");
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        // The row is chosen by its position; the id argument is just 0.
        list.performItemClick(row, list.getPositionForView(row), 0);
        choose.findViewById(R.id.wtMedidor2Activity_button).performClick();
        Intent intent = start(follow(choose, MedidorInterfFragment3.class)).get().getIntent();
        // The default is true, so the assertion also fails if the extra is missing.
        assertEquals(false, intent.getBooleanExtra("is_customer_wifi", true));
        assertEquals(Arrays.asList("a4b1c2d3e406"), intent.getStringArrayListExtra("bssid_2_4"));
        assertEquals("6", intent.getStringExtra("channel_2_4"));
        assertEquals(Arrays.asList(14), intent.getIntegerArrayListExtra("invalid_channels_2_4"));
        assertTrue(intent.getIntegerArrayListExtra("invalid_channels_5").isEmpty());

        // The offline run of the first screen still ends on the chooser, but with the other
        // message.
        AppRun.offline();
        choose = follow(check().get(), MedidorInterfFragment2.class);
        assertEquals("No se ha podido obtener la configuración de tu red. Elige la red que quieres analizar.",
                text(choose.getWindow().getDecorView(), R.id.wtMedidor2Activity_text));
    }

    @Test
    public void theMeasureChartsEachBandAndRecommendsTheQuietestChannels() throws Exception {
        MedidorInterfActivity4V2 meter = measure().get();
        View page = page(meter, "2.4");
        View page5 = page(meter, "5");
        // Both pages draw their charts asynchronously, and bars() returns an empty map until a
        // chart exists.
        AppRun.idleUntil("the charts", () -> !bars(page).isEmpty() && !bars(page5).isEmpty());
        // Levels come from bar heights: a bar 85 px high gives (85-5)/10 = 8, as for channel 1.
        assertEquals("{1=8, 2=4, 3=2, 4=2, 5=3, 6=6, 7=3, 8=2, 9=1, 10=3, 11=5, 12=3, 13=1}", bars(page).toString());
        assertEquals("{36=4, 40=2, 44=0, 48=0}", bars(page5).toString());

        // The recommendation text appears only after Detener is tapped.
        stop(meter);
        // The recommended channels are the lowest bars in each chart: 9 and 13 at level 1 on 2.4
        // GHz, and 44 and 48 at level 0 on 5 GHz.
        assertEquals("Hay interferencias. Canales recomendados: 9,13", text(page(meter, "2.4"), R.id.listRowInterf4V2Interf_text));
        assertEquals("Hay interferencias. Canales recomendados: 44,48", text(page(meter, "5"), R.id.listRowInterf4V2Interf_text));
        assertEquals("La señal es buena en los puntos medidos.", text(page(meter, "2.4"), R.id.listRowInterf4V2SignalLevel_conclusion));
        assertEquals(View.VISIBLE, page(meter, "2.4").findViewById(R.id.listRowInterf4V2Interf_buttonChange).getVisibility());
    }

    @Test
    public void cambiarChangesTheRouterChannelAndChecksItByRescanning() throws Exception {
        MedidorInterfActivity4V2 meter = measure().get();
        stop(meter);
        // The finally block puts the router back on channel 6, so later tests see the channel that
        // the wifi.xml setup describes.
        try {
            AlertDialog channels = change(meter);
            ListView options = (ListView) channels.findViewById(R.id.dialogradiolist_options);
            // The dialog offers as many channels as the 2.4 GHz chart has, 1 to 13.
            assertEquals(13, options.getCount());
            // The recommended channel's row carries a "(recomendado)" suffix, so it is picked by
            // that label.
            ConfWifiAdvancedActivityTest.choose(channels, "9 (recomendado)");
            // The count of router actions is taken before the change, so the wait detects the one
            // new action.
            int before = AppRun.online().executedActions().size();
            AppRun.idleUntil("the channel change", () -> AppRun.online().executedActions().size() > before);
            assertEquals("wifi_setchannel", ConfWifiMainFragmentTest.last().get("actId"));
            // The channel goes to the router as the input "#chnl#9#" of the wifi_setchannel
            // action.
            assertEquals("#chnl#9#", ConfWifiMainFragmentTest.last().get("actIpt"));
            // The next scans see the home network on 2452 MHz, which is channel 9, so the meter's
            // check of the change succeeds.
            device(true, net("MiCasa_2233", "00:a0:c5:11:22:33", 2452, -45), HOME_5);
            AppRun.idleUntil("the new channel seen", () -> "Canal: 9".equals(text(page(meter, "2.4"), R.id.listRowInterf4V2SignalLevel_NivelCanal)));

            // The scans still show channel 9, so asking for channel 1 fails the check, and the
            // error dialog's OK button closes the meter.
            ConfWifiAdvancedActivityTest.choose(change(meter), "1");
            AppRun.idleUntil("the failed check", () -> dialogMessage() != null && dialogMessage().equals("No se ha podido cambiar el canal."));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(meter.isFinishing());
        } finally {
            ConfWifiMainFragmentTest.router("wifi_setchannel", "#chnl#6#");
        }
    }

    @Test
    public void detenerOnTheOldMeterShowsTheRecommendedChannelsWhileItMeasures() throws Exception {
        MedidorInterfActivity4 meter = oldMeter(true, HOME, NEIGHBOURS[0], NEIGHBOURS[1], NEIGHBOURS[2]).get();
        ViewGroup bars = (ViewGroup) meter.findViewById(R.id.wtMedidor4Activity_panelInterfBars);
        AppRun.idleUntil("the first measure", () -> bars.getChildCount() > 0);
        // Into the scans that follow, one every 5 s
        AppRun.idleFor(6000);
        // The recommendation matches the new meter's, even though this meter is still in the
        // middle of its scans.
        assertEquals("Hay interferencias. Canales recomendados: 9,13", detener(meter));
    }

    @Test
    public void theOldMeterLeavesOutA5GhzNeighbour() throws Exception {
        // The 5 GHz neighbour is among the scans, yet the result is unchanged, so the old 2.4 GHz
        // meter ignores it.
        MedidorInterfActivity4 meter = oldMeter(true, HOME, NEIGHBOURS[0], NEIGHBOURS[1], NEIGHBOURS[2], NEIGHBOURS[3]).get();
        AppRun.idleUntil("the first measure", () -> ((ViewGroup) meter.findViewById(R.id.wtMedidor4Activity_panelInterfBars)).getChildCount() > 0);
        assertEquals("Hay interferencias. Canales recomendados: 9,13", detener(meter));
    }

    @Test
    public void detenerOnTheOldMeterWithWifiOffRecommendsNoChannel() throws Exception {
        // With Wi-Fi off there are no scans, so the text ends right after its prefix.
        assertEquals("Hay interferencias. Canales recomendados: ", detener(oldMeter(false).get()));
    }

    @Test
    public void detenerWithWifiOffRecommendsNoChannel() throws Exception {
        device(true, HOME, HOME_5);
        AppRun.online();
        // Passing false turns Wi-Fi off right after Comenzar is tapped, before the meter activity
        // is built.
        MedidorInterfActivity4V2 meter = start(follow(check().get(), MedidorInterfFragment3.class), false).get();
        stop(meter);
        assertEquals("Hay interferencias. Canales recomendados: ", text(page(meter, "2.4"), R.id.listRowInterf4V2Interf_text));
    }

    @Test
    public void aMigrationAnswerAfterTheCheckClosedStillLogsOut() throws Exception {
        device(false);
        ActivityController<OneFragmentActivity> check = check();
        Fragment fragment = check.get().getSupportFragmentManager().findFragmentById(R.id.container);
        // The check screen is destroyed before the error is delivered, to show that a late
        // migration answer still logs the user out.
        check.pause().stop().destroy();
        ((MedidorInterfFragment1) fragment).onRequestError(null, new WSMigrationException("ERRMIG", "Cuenta migrada", "Vuelve a identificarte."));
        assertFalse(LoginUtils.isUserLogged(RuntimeEnvironment.getApplication()));
    }

    /** The first screen of the meter, started with ana's session and nothing cached. */
    static ActivityController<OneFragmentActivity> check() throws Exception {
        AppRun.storeSession();
        // The cache is cleared so the first screen fetches the router configuration again, and the
        // dialog shadow is reset so dialogMessage cannot see a dialog from an earlier test.
        Session.getInstance().clearCache();
        ShadowAlertDialog.reset();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneFragmentActivity.class)
                .putExtra(OneFragmentActivity.ARG_CLASS, MedidorInterfFragment1.class);
        return Robolectric.buildActivity(OneFragmentActivity.class, intent).setup();
    }

    /** The measurement of ana's two networks among the neighbours, from the meter's first screen. */
    static ActivityController<MedidorInterfActivity4V2> measure() throws Exception {
        device(true, HOME, HOME_5, NEIGHBOURS[0], NEIGHBOURS[1], NEIGHBOURS[2], NEIGHBOURS[3]);
        AppRun.online();
        return start(follow(check().get(), MedidorInterfFragment3.class));
    }

    /** The old meter on ana's 2.4 GHz network (her router loaded, as its first screen did), the device's Wi-Fi on or off. */
    static ActivityController<MedidorInterfActivity4> oldMeter(boolean on, ScanResult... results) throws Exception {
        // The router configuration screen is started for the data it loads and then paused, so the
        // old meter finds that data as if its own first screen had loaded it.
        ConfWifiMainFragmentTest.start().pause();
        device(on, results);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MedidorInterfActivity4.class)
                .putExtra("medidor_modem_channel_extra", "6")
                .putExtra("medidor_modem_bssid_extra", "00a0c5112233")
                .putExtra("medidor_check_bssid_extra", "00a0c5112233")
                .putExtra("medidor_check_ssid_extra", "MiCasa_2233")
                .putExtra("medidor_modem_invalid_channels_extra", "14");
        ActivityController<MedidorInterfActivity4> controller = Robolectric.buildActivity(MedidorInterfActivity4.class, intent).setup();
        // The controller is stored so that @After closes it.
        opened = controller;
        return controller;
    }

    /** Taps "Detener" on the old meter; returns the recommendation it then shows. */
    static String detener(MedidorInterfActivity4 meter) throws Exception {
        meter.findViewById(R.id.wtMedidor4Activity_panelInterfButtonDetener).performClick();
        // The recommendation view becomes shown only after the stop, so the text is read only once
        // the wait ends.
        AppRun.idleUntil("the recommended channels", () -> meter.findViewById(R.id.wtMedidor4Activity_panelInterfText2).isShown());
        return text(meter.getWindow().getDecorView(), R.id.wtMedidor4Activity_panelInterfText2);
    }

    /** Taps "Detener" and waits for the recommended channels. */
    static void stop(MedidorInterfActivity4V2 meter) throws Exception {
        // The stop button shows on the 2.4 GHz page only once the measuring has begun.
        AppRun.idleUntil("the stop button", () -> page(meter, "2.4").findViewById(R.id.listRowInterf4V2Interf_buttonStop) != null
                && page(meter, "2.4").findViewById(R.id.listRowInterf4V2Interf_buttonStop).getVisibility() == View.VISIBLE);
        page(meter, "2.4").findViewById(R.id.listRowInterf4V2Interf_buttonStop).performClick();
        // One tap on the 2.4 GHz page's button also stops the 5 GHz page, and the wait is on that
        // page's text.
        AppRun.idleUntil("the recommended channels", () -> text(page(meter, "5"), R.id.listRowInterf4V2Interf_text) != null
                && page(meter, "5").findViewById(R.id.listRowInterf4V2Interf_text).getVisibility() == View.VISIBLE);
    }

    /** Taps "Cambiar" on the 2.4 GHz page; returns the channel list it shows. */
    static AlertDialog change(MedidorInterfActivity4V2 meter) throws Exception {
        page(meter, "2.4").findViewById(R.id.listRowInterf4V2Interf_buttonChange).performClick();
        // The short idle lets the channel dialog be built before it is fetched as the latest
        // dialog.
        AppRun.idleFor(100);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The bars of a page's interference chart: channel label to level (0-10), as drawn. */
    static Map<String, Integer> bars(View page) {
        Map<String, Integer> bars = new LinkedHashMap<String, Integer>();
        ViewGroup chart = (ViewGroup) page.findViewById(R.id.listRowInterf4V2Interf_chart);
        // A missing chart gives an empty map, which the wait in the chart test treats as not yet
        // drawn.
        for (int i = 0; chart != null && i < chart.getChildCount(); i++) {
            ViewGroup bar = (ViewGroup) chart.getChildAt(i);
            // In each bar group, child 0 is the bar and child 2 its label; the level is
            // (height-5)/10, so a height of 5 gives level 0.
            int height = bar.getChildAt(0).getLayoutParams().height;
            bars.put(((TextView) bar.getChildAt(2)).getText().toString(), (height - 5) / 10);
        }
        return bars;
    }

    /** The message of the latest dialog, or null. */
    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // This returns null when there is no dialog or it is no longer showing, so a dismissed
        // dialog does not count.
        return dialog == null || !dialog.isShowing() ? null : text(dialog.getWindow().getDecorView(), R.id.dialogmessage_text);
    }

    public static ScanResult net(String ssid, String bssid, int frequency, int level) {
        // ShadowScanResult.newInstance takes the level before the frequency, the reverse of net's
        // parameters; every network gets the same WPA2 capabilities.
        return ShadowScanResult.newInstance(ssid, bssid, "[WPA2-PSK-CCMP][ESS]", level, frequency);
    }

    public static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** Sets the device's Wi-Fi state and what its scans find. */
    public static void device(boolean on, ScanResult... results) {
        wifi().setWifiEnabled(on);
        // The scans are copied into a new list, so later calls can replace them without touching
        // the array.
        shadowOf(wifi()).setScanResults(new ArrayList<ScanResult>(Arrays.asList(results)));
    }

    /** Waits until the screen starts the next fragment screen, checks its fragment and starts it. */
    static OneFragmentActivity follow(OneFragmentActivity from, Class<? extends Fragment> fragment) throws Exception {
        OneFragmentActivity next = AppRun.next(from, OneFragmentActivity.class);
        // This fails at once if the flow took the other branch, for example the chooser instead of
        // the tutorial.
        assertEquals(fragment, next.getIntent().getSerializableExtra(OneFragmentActivity.ARG_CLASS));
        AppRun.idleFor(100);
        return next;
    }

    /** Taps "Comenzar" on the tutorial and starts the measurement it opens. */
    static ActivityController<MedidorInterfActivity4V2> start(OneFragmentActivity tutorial) throws Exception {
        return start(tutorial, true);
    }

    /** Taps "Comenzar" on the tutorial, leaves the device's Wi-Fi on or turns it off, and starts the measurement it opens. */
    static ActivityController<MedidorInterfActivity4V2> start(OneFragmentActivity tutorial, boolean wifiOn) throws Exception {
        tutorial.findViewById(R.id.wtMedidor3Activity_button).performClick();
        // The Wi-Fi state is set after the tap but before the meter is built, so the meter sees
        // that state from its first scan.
        wifi().setWifiEnabled(wifiOn);
        Intent intent = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(MedidorInterfActivity4V2.class.getName(), intent.getComponent().getClassName());
        ActivityController<MedidorInterfActivity4V2> meter = Robolectric.buildActivity(MedidorInterfActivity4V2.class, intent).setup();
        opened = meter;
        AppRun.idleFor(100);
        return meter;
    }

    /** The view of the measurement page of this band. */
    static View page(MedidorInterfActivity4V2 meter, String band) {
        for (Fragment fragment : meter.getSupportFragmentManager().getFragments()) {
            // The pages are told apart by their "band" argument, "2.4" or "5".
            if (fragment instanceof MedidorInterfFragment4 && band.equals(fragment.getArguments().getString("band"))) {
                return fragment.getView();
            }
        }
        // The result is null until the pages are attached, which callers guard against in their
        // waits.
        return null;
    }

    /** The text of a view under root, or null when there is none. */
    static String text(View root, int id) {
        View view = root.findViewById(id);
        // A missing view or one that is not a TextView both give null, so waits can poll before
        // the view exists.
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }
}
