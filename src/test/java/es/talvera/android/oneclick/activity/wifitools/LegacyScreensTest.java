/*
 * Opens, one by one, each wifi tools screen that no menu in the app starts, gives each the intent
 * extras it expects, and checks that they all show the same router and connection. The device is
 * marked as connected first. The configuration main screen is then started so the router data is
 * loaded. A screen reached from another one is opened with the intent that screen queued. Every
 * controller is collected, so after the test each one is paused and the test waits for the threads
 * started meanwhile.
 */
package es.talvera.android.oneclick.activity.wifitools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import es.talvera.android.oneclick.AppRun;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.wifitools.confwifi.ConfWifiAdvancedActivity;
import es.talvera.android.oneclick.activity.wifitools.confwifi.ConfWifiBasicActivity;
import es.talvera.android.oneclick.activity.wifitools.medidorinterf.MedidorInterfActivity1;
import es.talvera.android.oneclick.activity.wifitools.medidorinterf.MedidorInterfActivity2;
import es.talvera.android.oneclick.activity.wifitools.medidorinterf.MedidorInterfActivity3;
import es.talvera.android.oneclick.activity.wifitools.medidorinterf.MedidorInterfActivity4;
import es.talvera.android.oneclick.activity.wifitools.medidorsenyal.MedidorSenyalActivity;
import es.talvera.android.oneclick.activity.wifitools.sendpass.SendPasswdActivity;
import es.talvera.android.oneclick.activity.wifitools.signalmeter.SignalMeterFragmentTest;
import es.talvera.android.oneclick.fragment.ConfWifiMainFragmentTest;

/**
 * The screens nothing in the UI starts, each started as its old starter did, on ana's router
 * (loaded by the configuration screen) and a device connected to it.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyScreensTest {

    /**
     * Every controller the test opens, including the configuration screen, so that pauseThem can
     * stop all of them.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    private final Set<Thread> before = AppRun.threads();

    @After
    public void pauseThem() throws InterruptedException {
        // Their timers and receivers stop on pause.
        for (ActivityController<?> controller : opened) {
            controller.pause();
        }
        // After the pauses, waits for the threads started since this instance was built.
        AppRun.awaitTimers(before);
    }

    @Test
    public void eachLegacyScreenOpensOnTheSameData() throws Exception {
        // Connects the device first, so screens that read the connection see it.
        SignalMeterFragmentTest.connected();
        // Kept open so the router data it loads stays available to the screens below.
        opened.add(ConfWifiMainFragmentTest.start());

        // Position 0 selects the first network, whose name heads the basic screen.
        Activity basic = open(ConfWifiBasicActivity.class, new Intent().putExtra("confwifi_ssid_position_extra", 0));
        assertEquals("MiCasa_2233", text(basic, R.id.headerText));
        ListView rows = (ListView) basic.findViewById(R.id.wtConfWifiBasicActivity_list);
        // Row 3 of the basic screen queues the advanced screen, whose intent is then used to open
        // it.
        rows.performItemClick(null, 3, 3);
        Activity advanced = open(ConfWifiAdvancedActivity.class, shadowOf(basic).getNextStartedActivity());
        assertEquals("MiCasa_2233", text(advanced, R.id.headerText));

        Activity send = open(SendPasswdActivity.class, new Intent());
        // The network choice button gets its label only after posted work runs, so this polls for
        // it.
        AppRun.idleUntil("the network choice", () -> "Selecciona una red".equals(text(send, R.id.wtSendPasswdActivity_ButtonSelect)));

        Activity senyal = open(MedidorSenyalActivity.class, new Intent());
        // The signal meter shows the SSID wrapped in quotes.
        assertEquals("\"MiCasa_2233\"", text(senyal, R.id.wtMedidorSenyalActivity_ssid));

        Activity check = open(MedidorInterfActivity1.class, new Intent());
        // The first interference screen starts the next one itself once it sees the router, so
        // this polls until it has queued an intent.
        AppRun.idleUntil("the visible router", () -> shadowOf(check).peekNextStartedActivity() != null);
        Activity tutorial = open(MedidorInterfActivity3.class, shadowOf(check).getNextStartedActivity());
        tutorial.findViewById(R.id.wtMedidor3Activity_button).performClick();
        Activity meter = open(MedidorInterfActivity4.class, shadowOf(tutorial).getNextStartedActivity());
        // Polls until the meter shows the router's channel.
        AppRun.idleUntil("the router's channel", () -> "Canal del router: 6".equals(text(meter, R.id.wtMedidor4Activity_panelNivelP1SubpanelText2)));

        // With the connectivity extra set and none of the user's networks in view, the chooser
        // shows its prompt to pick a network.
        Activity choose = open(MedidorInterfActivity2.class, new Intent().putExtra("medidor_connectivity_extra", true));
        assertEquals("No se ve ninguna de tus redes. Elige la red que quieres analizar.", text(choose, R.id.wtMedidor2Activity_text));
    }

    private Activity open(Class<? extends Activity> type, Intent intent) throws Exception {
        // setClass overrides the target of any queued intent, so that intent only supplies extras;
        // the screen built is always the given type.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type,
                intent.setClass(RuntimeEnvironment.getApplication(), type)).setup();
        opened.add(controller);
        // A short idle lets posted work run before the caller reads views.
        AppRun.idleFor(100);
        return controller.get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
