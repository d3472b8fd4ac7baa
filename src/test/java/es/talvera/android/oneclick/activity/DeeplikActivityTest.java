/*
 * Tests links of the oneclick scheme. Each link is opened as a browser would, through
 * DeeplikActivity, the splash and MainActivity. The tests check where the app lands: a web page
 * with the link's destination, the wifi tools, a started diagnosis, a posted page with filled
 * parameters, or an error panel over the first option. Each run starts offline, so the splash
 * takes its offline path, and goes online once the main screen exists. After every test the
 * DeepLink singleton is cleared and the default menu is stored again, so no link or menu carries
 * over.
 */
package es.talvera.android.oneclick.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import es.talvera.android.oneclick.AppRun;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.diagnosis.DiagSummaryActivity;
import es.talvera.android.oneclick.activity.wifitools.confwifi.ConfWifiMainActivity;
import es.talvera.android.oneclick.activity.wifitools.medidorinterf.fragment.MedidorInterfFragment1;
import es.talvera.android.oneclick.fragment.LoginFragment;
import es.talvera.android.oneclick.fragment.WebInFragment;
import es.talvera.android.oneclick.singleton.DeepLink;
import es.talvera.android.oneclick.singleton.MenuBar;

/**
 * The PostingWebView shadow from MainActivityTest lets the tests read the URL and data posted by
 * the page's web view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PostingWebView.class)
public class DeeplikActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void forgetTheLink() {
        // Both the parsed link and its destination are reset; reloading the default menu undoes
        // storeMenuWithTheDiagnosisSecond.
        DeepLink.getInstance().clear();
        DeepLink.getInstance().setUrlDest(null);
        MenuBar.getInstance().loadAndStoreDefault(app);
    }

    @Test
    public void linkOpensItsOptionOnItsDestinationAfterTheSplash() throws Exception {
        // The url parameter is percent-encoded. Decoded, it becomes ?seccion=ofertas, which is
        // appended to the option's page address, as the check below expects.
        String link = "oneclick://open?option=novedades&url=%3Fseccion%3Dofertas";
        // Confirms the manifest routes a VIEW intent for this link to DeeplikActivity.
        assertEquals(DeeplikActivity.class.getName(), app.getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), 0).activityInfo.name);

        final MainActivity main = open(link);

        AppRun.idleUntil("the linked page", new Callable<Boolean>() {
            public Boolean call() {
                return MainActivityTest.shown(main) instanceof WebInFragment
                        && MainActivityTest.webView(main).getLastLoadedUrl() != null;
            }
        });
        assertEquals("https://www.operator.example/app/novedades.html?seccion=ofertas",
                MainActivityTest.webView(main).getLastLoadedUrl());
    }

    @Test
    public void linkRestartsTheAppInAClearedTask() throws Exception {
        // Offline, so the splash started here never waits on the server.
        AppRun.offline();
        DeeplikActivity deepLink = Robolectric.buildActivity(DeeplikActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("oneclick://open?option=diag&url=start"))).setup().get();
        // Only the two task flags are masked out, so other flags on the intent do not fail the
        // check.
        int flags = shadowOf(deepLink).getNextStartedActivity().getFlags();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                flags & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Test
    public void linksOpenTheWifiTools() throws Exception {
        AppRun.storeSession();

        MainActivity main = open("oneclick://open?option=wifi&url=confwifi");
        // Each url value chooses a different wifi tool. The interferences one opens the generic
        // OneFragmentActivity, told which fragment to show by the ARG_CLASS extra.
        assertEquals(ConfWifiMainActivity.class.getName(), startedFrom(main).getComponent().getClassName());

        main = open("oneclick://open?option=wifi&url=interferences");
        Intent meter = startedFrom(main);
        assertEquals(OneFragmentActivity.class.getName(), meter.getComponent().getClassName());
        assertEquals(MedidorInterfFragment1.class, meter.getSerializableExtra(OneFragmentActivity.ARG_CLASS));
    }

    @Test
    public void linkStartsTheDiagnosis() throws Exception {
        AppRun.storeSession();
        // The default menu opens on Diagnóstico: the link goes to the tab already on screen
        MainActivity main = open("oneclick://open?option=diag&url=start");
        assertEquals(DiagSummaryActivity.class.getName(), startedFrom(main).getComponent().getClassName());
        // The destination is consumed once the diagnosis starts.
        assertNull(DeepLink.getInstance().getUrlDest());

        // Repeated with the diagnosis as the second tab, so the link must first switch tabs.
        storeMenuWithTheDiagnosisSecond();
        main = open("oneclick://open?option=diag&url=start");
        assertEquals(DiagSummaryActivity.class.getName(), startedFrom(main).getComponent().getClassName());
    }

    @Test
    public void linkDestinationFillsThePageParams() throws Exception {
        AppRun.storeSession();
        // The facturas entry of this menu has the ##usr## and ##dst## placeholders in its link.
        storeMenuWithTheDiagnosisSecond();

        final MainActivity main = open("oneclick://open?option=facturas&url=2024-05");

        AppRun.idleUntil("the page posted", new Callable<Boolean>() {
            public Boolean call() {
                return MainActivityTest.shown(main) instanceof WebInFragment
                        && MainActivityTest.webView(main).postedUrl != null;
            }
        });
        // The query is moved into the POST body. With the stored user's name and the link's url
        // value filled in, the posted URL is the address without its query, and the data carries u
        // and d.
        assertEquals(AppRun.online().getHttpBase() + "/areacliente", MainActivityTest.webView(main).postedUrl);
        assertEquals("u=ana&d=2024-05", MainActivityTest.webView(main).postedData);
    }

    @Test
    public void unknownOptionOrNoOptionShowsTheDeepLinkError() throws Exception {
        // One link names an option not in the menu; the other has no query at all. Both must show
        // the same error.
        for (String link : new String[] {"oneclick://open?option=ofertas&url=hoy", "oneclick://open"}) {
            // Reset each round, so the wait below cannot end on the previous link's panel.
            ShadowAlertDialog.reset();
            final MainActivity main = open(link);
            AppRun.idleUntil("the error panel", new Callable<Boolean>() {
                public Boolean call() {
                    return ShadowAlertDialog.getLatestAlertDialog() != null;
                }
            });
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The link serves as the assertion message, telling which of the two links failed.
            assertNotNull(link, AppRun.findText(dialog.getWindow().getDecorView(),
                    app.getString(R.string.deeplink_optionNotExits)));
            // Behind it, the first option: here the login it asks for
            assertTrue(MainActivityTest.shown(main) instanceof LoginFragment);
        }
    }

    /** A stored menu, as after a download: a page, the diagnosis, and a page taking the link's destination. */
    private void storeMenuWithTheDiagnosisSecond() throws Exception {
        // Calling online here also points the app at the server, whose base address the menu links
        // use.
        String base = AppRun.online().getHttpBase();
        // Three enabled entries at positions 1 to 3: a page without login, the native diagnosis
        // needing login, and the facturas page with placeholders.
        AppRun.storeMenu("{\"nombre\":\"botonera\",\"version\":3,\"update\":1,\"elements\":["
                + "{\"id\":\"novedades\",\"icon\":\"novedades.png\",\"text\":\"Novedades\",\"position\":1,\"enabled\":1,"
                + "\"type\":\"web_in\",\"login\":0,\"link\":\"" + base + "/novedades\",\"platforms\":\"\","
                + "\"screens\":\"\",\"menu\":\"\"},"
                + "{\"id\":\"diag\",\"icon\":\"diag.png\",\"text\":\"Diagnóstico\",\"position\":2,\"enabled\":1,"
                + "\"type\":\"native_in\",\"login\":1,\"link\":\"diagnosis\",\"platforms\":\"\",\"screens\":\"\","
                + "\"menu\":\"\"},"
                + "{\"id\":\"facturas\",\"icon\":\"facturas.png\",\"text\":\"Facturas\",\"position\":3,\"enabled\":1,"
                + "\"type\":\"web_in\",\"login\":1,\"link\":\"" + base + "/areacliente?u=##usr##&d=##dst##\","
                + "\"platforms\":\"\",\"screens\":\"\",\"menu\":\"\"}]}");
    }

    /** A VIEW intent on the link, as a browser sends it: the link screen, the splash, the main screen. */
    private static MainActivity open(String link) throws Exception {
        // Offline for the splash, as in AppRun.startMain, then online once MainActivity exists.
        AppRun.offline();
        DeeplikActivity deepLink = Robolectric.buildActivity(DeeplikActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        SplashActivity splash = AppRun.next(deepLink, SplashActivity.class);
        MainActivity main = AppRun.next(splash, MainActivity.class);
        AppRun.online();
        return main;
    }

    private static Intent startedFrom(final MainActivity main) throws Exception {
        // Waits for any start from main, then takes that intent off the queue, so each call sees a
        // new one.
        AppRun.idleUntil("the linked screen", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(main).getNextStartedActivity();
    }
}
