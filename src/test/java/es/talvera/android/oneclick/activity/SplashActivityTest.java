/*
 * Checks SplashActivity's start-up decisions. From the platform-version reply it closes the app,
 * offers or requires an update, or moves on to MainActivity, and it downloads, keeps or wipes the
 * stored menu and its icons. Most tests let an offline start reach MainActivity first, then go
 * online and pass onRequestDone a reply built locally by platformVersion. This tests each status
 * and component line without the web service. The files menubar.json and icons, the default
 * preferences and the MenuBar instance persist between starts; newProcess clears the instance so
 * the next start reads from disk.
 */
package es.talvera.android.oneclick.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import es.talvera.android.oneclick.AppRun;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.pojo.menu.MenuOption;
import es.talvera.android.oneclick.singleton.MenuBar;
import es.talvera.android.oneclick.util.ConnectivityUtils;
import es.talvera.android.oneclick.util.LoginUtils;
import es.talvera.android.oneclick.ws.response.GetPlatformVersionResponse;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void backToTheDefaultMenu() {
        // Later tests start offline with whatever menu MenuBar holds: leave the default one
        MenuBar.getInstance().loadAndStoreDefault(app);
    }

    /**
     * Offline, the splash goes straight through to MainActivity with the default menu, whose first
     * option is Diagnóstico.
     */
    @Test
    public void offlineStartOpensTheDefaultMenu() throws Exception {
        MainActivity main = AppRun.startMain();

        assertNotNull(AppRun.findText(main.getWindow().getDecorView(), "Diagnóstico"));
        // Back from the main screen leaves the app: the splash keeps no place under it
        ActivityInfo splash = app.getPackageManager().getActivityInfo(new ComponentName(app, SplashActivity.class), 0);
        // The flag is read back from the package manager, so the test fails if noHistory is
        // dropped from the splash's declaration.
        assertTrue((splash.flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
    }

    @Test
    public void expiredLicenceClosesTheAppAlsoOfflineLater() throws Exception {
        // Online, the reply reports an expired licence; the panel's positive button finishes the
        // splash.
        AppRun.online();
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppRun.idleUntil("the expiry panel", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(splash.isFinishing());

        AppRun.offline();
        // Forgets earlier dialogs, so the wait below passes only for a panel shown by the second,
        // offline splash. That shows the expiry is remembered across starts.
        ShadowAlertDialog.reset();
        final SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppRun.idleUntil("the expiry panel offline", new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing();
            }
        });
    }

    /**
     * A stored menu survives restarts while the version code kept in preferences matches the
     * app's. A lower stored code makes the next start delete menubar.json and the icons, show the
     * default menu and store the current code, 1.
     */
    @Test
    public void storedMenuIsKeptUntilANewVersionCode() throws Exception {
        File icons = new File(app.getFilesDir(), "icons");
        icons.mkdirs();
        // Writes an icon file next to the menu so its deletion on upgrade can be checked.
        write(new File(icons, "promo_32x32.png"), "png");
        AppRun.storeMenu("{\"nombre\":\"botonera\",\"version\":7,\"update\":1,"
                + "\"elements\":[{\"id\":\"promo\",\"icon\":\"promo.png\",\"text\":\"Promoción\",\"position\":1,"
                + "\"enabled\":1,\"type\":\"web_in\",\"login\":0,\"link\":\"http://127.0.0.1/promo\","
                + "\"platforms\":\"\",\"screens\":\"\",\"menu\":\"\"}]}");

        // Clears the MenuBar instance so that the next start shows what is stored on disk, not
        // what is still in memory.
        newProcess();
        MainActivity main = offlineStart();
        waitForText(main, "Promoción");

        // An upgrade (versionCode 1 over a stored 0) wipes the menu and its icons
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("CURRENT_VERSION_CODE", 0).commit();
        newProcess();
        main = offlineStart();
        waitForText(main, "Diagnóstico");
        assertNull(AppRun.findText(main.getWindow().getDecorView(), "Promoción"));
        assertFalse(new File(icons, "promo_32x32.png").exists());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("CURRENT_VERSION_CODE", 0));
    }

    @Test
    public void notValidPanelClosesTheApp() throws Exception {
        SplashActivity splash = splashBehindOfflineStart();

        // Calling onRequestDone directly takes the place of the web service call; the notvalid
        // status shows appnotvalidmsg, and its button finishes the splash.
        splash.onRequestDone(platformVersion("notvalid", "1", "/menu.json"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(AppRun.findText(dialog.getWindow().getDecorView(), app.getString(R.string.appnotvalidmsg)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void availableUpdateMayBeSkippedButARequiredOneOnlyDownloaded() throws Exception {
        SplashActivity splash = splashBehindOfflineStart();
        // updateavailable offers Descargar, and its negative button lets the user skip it.
        splash.onRequestDone(platformVersion("updateavailable", "1", "/menu.json"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(AppRun.findText(dialog.getWindow().getDecorView(), app.getString(R.string.appupdateavailablemsg)));
        assertEquals("Descargar", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel continues with the menu check: the stored menu is as new as the component
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertFalse(splash.isFinishing());

        splash = splashBehindOfflineStart();
        splash.onRequestDone(platformVersion("updaterequired", "1", "/menu.json"));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(AppRun.findText(dialog.getWindow().getDecorView(), app.getString(R.string.appupdaterequiredmsg)));
        // A required update shows no negative button, so the only way on is the download. That
        // opens the store page for the app's own package and finishes the splash.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent market = shadowOf(splash).getNextStartedActivity();
        assertEquals("market://details?id=es.talvera.android.oneclick", market.getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void newerMenuIsDownloadedStoredAndLoadedAtTheNextStart() throws Exception {
        SplashActivity splash = splashBehindOfflineStart();

        // The stand-in's menu is version 2, the default one 1
        splash.onRequestDone(platformVersion("ok", "2", "/menu.json"));
        // A reply with menu version 2 against the stored 1 makes the splash download menu.json and
        // its icons, store them, then start MainActivity.
        MainActivity main = AppRun.next(splash, MainActivity.class);

        waitForText(main, "Más");
        assertNull(AppRun.findText(main.getWindow().getDecorView(), "Novedades"));
        // Each icon is saved under a name with a size suffix, such as diag.png as diag_32x32.png.
        // length > 0 shows that bytes were written, not just an empty file created.
        assertTrue(new File(app.getFilesDir(), "icons/diag_32x32.png").length() > 0);
        assertTrue(new File(app.getFilesDir(), "icons/web_32x32_sel.png").length() > 0);
        String stored = read(new File(app.getFilesDir(), "menubar.json"));
        // The stored JSON keeps the icon's name as the server gave it, not the local file name.
        assertTrue(stored, stored.contains("\"icon\":\"diag.png\""));

        newProcess();
        main = offlineStart();
        assertEquals(Integer.valueOf(2), MenuBar.getInstance().getMenu().getVersion());
        // The restart proves the downloaded menu is loaded from menubar.json: the version and the
        // whole option tree match, with mas holding ac and web.
        assertEquals("[diag, wifi, movil, mas[ac, web]]", ids(MenuBar.getInstance().getMenu().getMenuItems()));
        waitForText(main, "Más");
        assertNull(AppRun.findText(main.getWindow().getDecorView(), "Novedades"));
    }

    @Test
    public void menuNotNewerIsKeptAndAFailedDownloadFallsBackWithTheErrorToast() throws Exception {
        SplashActivity splash = splashBehindOfflineStart();
        // The file's modification time shows whether the menu was rewritten.
        long stored = new File(app.getFilesDir(), "menubar.json").lastModified();

        // Version 1 is not newer than the stored menu, so nothing is downloaded and the file time
        // stays unchanged.
        splash.onRequestDone(platformVersion("ok", "1", "/menu.json"));
        AppRun.next(splash, MainActivity.class);
        assertEquals(Integer.valueOf(1), MenuBar.getInstance().getMenu().getVersion());
        assertEquals(stored, new File(app.getFilesDir(), "menubar.json").lastModified());

        // The stand-in answers 404 here
        splash.onRequestDone(platformVersion("ok", "2", "/icons/menu.json"));
        AppRun.next(splash, MainActivity.class);
        assertEquals(app.getString(R.string.menuDownloadIconError), ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(1), MenuBar.getInstance().getMenu().getVersion());
    }

    @Test
    public void menuIsKeptWithoutItsComponentOrOffWifiForAWifiOnlyDownload() throws Exception {
        SplashActivity splash = splashBehindOfflineStart();
        long stored = new File(app.getFilesDir(), "menubar.json").lastModified();

        // An empty components element gives the componentBotoneraNotFound toast and starts
        // MainActivity anyway.
        splash.onRequestDone(platformVersion("ok", ""));
        AppRun.next(splash, MainActivity.class);
        assertEquals(app.getString(R.string.componentBotoneraNotFound), ShadowToast.getTextOfLatestToast());

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        // A component marked download=wifi is not fetched while WiFi is off, so the version and
        // the file time stay as they were.
        splash.onRequestDone(platformVersion("ok", "<component id=\"Botonera\" version=\"2\" url=\""
                + AppRun.online().getHttpBase() + "/menu.json\" download=\"wifi\"/>"));
        AppRun.next(splash, MainActivity.class);
        assertEquals(Integer.valueOf(1), MenuBar.getInstance().getMenu().getVersion());
        assertEquals(stored, new File(app.getFilesDir(), "menubar.json").lastModified());
    }

    /**
     * A connectivity probe hanging on an unresponsive port must not use up the wait of a probe
     * started later. The first probe is left blocked in a background thread; the second, pointed
     * at the open HTTP port, must still report connectivity.
     */
    @Test
    public void aProbeOutlastingItsWaitLeavesTheNextCheckItsOwnTime() throws Exception {
        int open = AppRun.online().getHttpPort();
        // A port whose backlog is full takes no more connections, and one that never answers
        ServerSocket full = new ServerSocket(0, 1);
        ServerSocket silent = new ServerSocket(0);
        List<Socket> queued = new ArrayList<Socket>();
        // Three connects with a 200 ms timeout are meant to fill a backlog of 1. Connects that
        // time out throw, and the exception is ignored because only the full queue matters.
        for (int i = 0; i < 3; i++) {
            queued.add(new Socket());
            try {
                queued.get(i).connect(new InetSocketAddress("127.0.0.1", full.getLocalPort()), 200);
            } catch (IOException backlogFull) {
            }
        }
        System.setProperty("oneclick.probe.port", String.valueOf(full.getLocalPort()));
        System.setProperty("oneclick.probe.url", "http://127.0.0.1:" + silent.getLocalPort());
        try {
            new Thread() {
                public void run() {
                    ConnectivityUtils.isThereConnectivity();
                }
            }.start();
            // Gives the first probe time to start and block before the port property changes; the
            // second probe reads the new value.
            Thread.sleep(500);
            System.setProperty("oneclick.probe.port", String.valueOf(open));
            assertTrue(ConnectivityUtils.isThereConnectivity());
        } finally {
            // Runs even when the assert fails, so AppRun is back online and both ports are freed
            // for the tests after it.
            AppRun.online();
            full.close();
            silent.close();
        }
    }

    /**
     * An unreachable web service makes the splash fall back to MainActivity with the
     * componentsdDownloadError toast. If the stored expiration date has passed, the same failure
     * shows the expiry panel and starts nothing.
     */
    @Test
    public void failedPlatformCallFallsBackToTheMenuUnlessTheStoredDateHasPassed() throws Exception {
        AppRun.online();
        ServerSocket socket = new ServerSocket(0);
        // Binding to port 0 picks a free port; closing it at once leaves a port with nothing
        // listening, so the HTTPS call is refused.
        socket.close();
        System.setProperty("oneclick.ws.url", "https://127.0.0.1:" + socket.getLocalPort() + "/OneClickWs/OneClickWs");
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            AppRun.next(splash, MainActivity.class);
            assertEquals(app.getString(R.string.componentsdDownloadError), ShadowToast.getTextOfLatestToast());

            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            LoginUtils.setExpirationDate(app, yesterday.getTime());
            ShadowAlertDialog.reset();
            final SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
            AppRun.idleUntil("the expiry panel", new Callable<Boolean>() {
                public Boolean call() {
                    return ShadowAlertDialog.getLatestAlertDialog() != null;
                }
            });
            assertNotNull(AppRun.findText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
                    app.getString(R.string.expirationdatemsg)));
            // A null next intent shows the splash did not go on to MainActivity.
            assertNull(shadowOf(again).getNextStartedActivity());
        } finally {
            AppRun.online();
        }
    }

    /** A splash whose offline start already went to MainActivity, then pointed at the stand-in. */
    private SplashActivity splashBehindOfflineStart() throws Exception {
        AppRun.offline();
        // Offline, the splash skips the platform call and starts MainActivity. Going online
        // afterwards lets downloads reach the HTTP server once onRequestDone is called by hand.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppRun.next(splash, MainActivity.class);
        AppRun.online();
        return splash;
    }

    private MainActivity offlineStart() throws Exception {
        AppRun.offline();
        // Returns the MainActivity this offline start leads to, after the splash has loaded the
        // stored or default menu.
        return AppRun.next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
    }

    /** The platform-version reply of server.md §3.1, dated tomorrow, with the stand-in's menu path. */
    private static GetPlatformVersionResponse platformVersion(String status, String menuVersion, String menuPath)
            throws Exception {
        // download="always" asks for the download on any network, unlike the wifi value used in
        // the WiFi test.
        return platformVersion(status, "<component id=\"botonera\" version=\"" + menuVersion + "\" url=\""
                + AppRun.online().getHttpBase() + menuPath + "\" download=\"always\"/>");
    }

    private static GetPlatformVersionResponse platformVersion(String status, String components) throws Exception {
        // The expiration date is always tomorrow, in dd-MM-yyyy, so no reply built here trips the
        // expiry check. The inner XML is Base64-encoded inside the envelope and parsed by the
        // response's own deserialize.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        String inner = "<platformversion><components>" + components + "</components>"
                + "<samsungkey>none</samsungkey><expirationdate>"
                + new SimpleDateFormat("dd-MM-yyyy").format(tomorrow.getTime()) + "</expirationdate>"
                + "<appstatus>" + status + "</appstatus></platformversion>";
        String envelope = "<Envelope><Body><getPlatformVersionResponse><return>"
                + Base64.getEncoder().encodeToString(inner.getBytes(StandardCharsets.UTF_8))
                + "</return></getPlatformVersionResponse></Body></Envelope>";
        GetPlatformVersionResponse response = new GetPlatformVersionResponse();
        response.deserialize(new ByteArrayInputStream(envelope.getBytes(StandardCharsets.UTF_8)));
        return response;
    }

    /** As at a process start: MenuBar holds no menu until the splash loads one. */
    private static void newProcess() throws Exception {
        // Reflection is used because MenuBar offers no public way to clear its private menu field.
        Field menu = MenuBar.class.getDeclaredField("menu");
        menu.setAccessible(true);
        menu.set(MenuBar.getInstance(), null);
    }

    private static void waitForText(final MainActivity main, final String text) throws Exception {
        AppRun.idleUntil("the menubar showing " + text, new Callable<Boolean>() {
            public Boolean call() {
                return AppRun.findText(main.getWindow().getDecorView(), text) != null;
            }
        });
    }

    private static String ids(List<MenuOption> options) {
        List<String> ids = new ArrayList<String>();
        for (MenuOption option : options) {
            // Appends each option's submenu ids in brackets after its own id, recursing for deeper
            // levels, so that a tree compares as a single string.
            ids.add(option.getId() + (option.getSubmenuOptions().isEmpty() ? "" : ids(option.getSubmenuOptions())));
        }
        return ids.toString();
    }

    private static void write(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    private static String read(File file) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
