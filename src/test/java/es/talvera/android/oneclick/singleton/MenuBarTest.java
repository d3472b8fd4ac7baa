/*
 * Checks the MenuBar singleton. It builds a menu from JSON, writes it to menubar.json with its
 * icons under the files directory, reads it back, and filters which options are shown. The helpers
 * build menu JSON whose icon and link URLs point at the server from AppRun.online(). forgetMenu
 * uses reflection to clear the singleton's loaded menu, as at process start. The @After method
 * reloads the default menu, so every test begins with the default loaded; its version is 1.
 */
package es.talvera.android.oneclick.singleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.talvera.android.oneclick.AppRun;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.pojo.menu.MenuOption;

@RunWith(RobolectricTestRunner.class)
public class MenuBarTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void backToTheDefaultMenu() {
        // The error message is cleared first; otherwise a message left by one test would still be
        // set in the next.
        MenuBar.getInstance().setLoadErrorMsg(null);
        MenuBar.getInstance().loadAndStoreDefault(app);
    }

    @Test
    public void downloadedMenuIsStoredAndReadBackToTheSameOptions() throws Exception {
        String base = AppRun.online().getHttpBase();
        MenuBar menuBar = MenuBar.getInstance();
        // Both the stored copy and the in-memory menu are cleared, so only the download can supply
        // the options.
        menuBar.clearMenu(app);
        forgetMenu();

        menuBar.loadAndStore(app, fetch(base + "/menu.json"));
        String downloaded = describe(menuBar.getMenu().getMenuItems());
        // Icons point at the files just written
        assertTrue(downloaded, downloaded.startsWith("[diag icon=diag.png text=Diagnóstico position=1 enabled=true "
                + "type=native_in login=true link=diagnosis platforms=[] screens=[] params={}"));
        // The icon must have been downloaded into the files directory and be non-empty.
        assertTrue(new File(app.getFilesDir(), "icons/mas_32x32_sel.png").length() > 0);

        forgetMenu();
        // Reads the stored file back. An identical description shows that storing loses no field,
        // params included.
        menuBar.loadMenuStored(app);
        assertEquals(downloaded, describe(menuBar.getMenu().getMenuItems()));
        assertTrue(downloaded, downloaded.contains("params={ac=true, loginerrurl=[login-error], toolbar=false}"));
    }

    @Test
    public void optionsAreShownOnlyWhenEnabledAndMeantForAndroidAndThisScreen() throws Exception {
        String base = AppRun.online().getHttpBase();
        forgetMenu();

        MenuBar.getInstance().loadAndStore(app, menu(1, base,
                option("todos", "", "", 1, ""), option("android", "ios;android", "", 1, ""),
                option("ios", "ios", "", 1, ""), option("tableta", "", "tablet", 1, ""),
                option("movil", "", "tablet;handset", 1, ""), option("apagada", "", "", 0, ""),
                option("sub", "", "", 1, "todos")));

        List<String> shown = new ArrayList<String>();
        for (MenuOption option : MenuBar.getInstance().getMenu().getMenuItemsToShow()) {
            shown.add(option.getId() + option.getSubmenuOptionsToShow().size());
        }
        assertEquals("[todos1, android0, movil0]", shown.toString());
    }

    @Test
    public void downloadedMenuReplacesTheCurrentOneOnlyWhenFlaggedAndComplete() throws Exception {
        String base = AppRun.online().getHttpBase();
        MenuBar menuBar = MenuBar.getInstance();
        menuBar.loadAndStoreDefault(app);
        // Keeps the stored default file, to show later that a rejected download leaves it byte for
        // byte.
        String stored = IOUtils.toString(new File(app.getFilesDir(), "menubar.json").toURI(), "UTF-8");

        // "update": 0 keeps the current menu
        menuBar.loadAndStore(app, menu(0, base, option("nueva", "", "", 1, "")));
        // Version 1 is the default's; a downloaded menu would carry 9. Seeing 1 therefore means
        // the current menu was kept.
        assertEquals(Integer.valueOf(1), menuBar.getMenu().getVersion());
        assertNull(menuBar.getLoadErrorMsg());

        // An icon the server does not have keeps the menu and its files, with the error message
        menuBar.loadAndStore(app, menu(1, base, option("nueva", "", "", 1, ""))
                .replace("/icons/nueva.png", "/icons/falta/nueva.png"));
        assertEquals(Integer.valueOf(1), menuBar.getMenu().getVersion());
        assertEquals(app.getString(R.string.menuDownloadIconError), menuBar.getLoadErrorMsg());
        assertEquals(stored, IOUtils.toString(new File(app.getFilesDir(), "menubar.json").toURI(), "UTF-8"));
        assertTrue(new File(app.getFilesDir(), "icons/diag_32x32.png").exists());

        // A menu with nothing to open (only links out) is not taken either
        menuBar.setLoadErrorMsg(null);
        // With the only option changed to web_out nothing opens inside the app, and the menu is
        // rejected.
        menuBar.loadAndStore(app, menu(1, base, option("nueva", "", "", 1, "").replace("web_in", "web_out")));
        assertEquals(Integer.valueOf(1), menuBar.getMenu().getVersion());
        // The rejected menu's icon must not be left in the files directory.
        assertFalse(new File(app.getFilesDir(), "icons/nueva_32x32.png").exists());
    }

    @Test
    public void aDownloadThatFailsToBuildWithNoMenuLoadedFallsBackToTheDefault() throws Exception {
        forgetMenu();
        // With no menu loaded and an option holding only an id, building fails; a menu must still
        // be there afterwards.
        MenuBar.getInstance().loadAndStore(app, menu(1, "", "{\"id\":\"rota\"}"));
        assertNotNull(MenuBar.getInstance().getMenu());
    }

    @Test
    public void anOptionWithUnsetNumbersIsWrittenAsJsonThatParses() throws Exception {
        MenuOption option = new MenuOption(null);
        option.setId("nueva");
        // An option whose position was never set must write position as JSON null, so the output
        // still parses.
        assertTrue(new JSONObject(option.toJSONString(false, null)).isNull("position"));
    }

    /** As at a process start, before the splash loads a menu. */
    private static void forgetMenu() throws Exception {
        // The field is private, so reflection is the only way to clear it.
        java.lang.reflect.Field menu = MenuBar.class.getDeclaredField("menu");
        menu.setAccessible(true);
        menu.set(MenuBar.getInstance(), null);
    }

    private static String menu(int update, String base, String... options) {
        StringBuilder elements = new StringBuilder();
        for (String option : options) {
            // Joins the options with commas and fills in the server address; for two options the
            // array becomes "{a},{b}".
            elements.append(elements.length() == 0 ? "" : ",").append(option.replace("${base}", base));
        }
        // The version is always 9, so callers tell a taken download from the kept default by the
        // version number.
        return "{\"nombre\":\"prueba\",\"version\":9,\"update\":" + update + ",\"elements\":[" + elements + "]}";
    }

    private static String option(String id, String platforms, String screens, int enabled, String parent) {
        // Every option is web_in with login 0 and position 1, and its icon and link lie under the
        // server base. Platforms and screens are semicolon-separated lists, and an empty parent
        // marks a top-level option.
        return "{\"id\":\"" + id + "\",\"icon\":\"${base}/icons/" + id + ".png\",\"text\":\"" + id
                + "\",\"position\":1,\"enabled\":" + enabled + ",\"type\":\"web_in\",\"login\":0,"
                + "\"link\":\"${base}/" + id + "\",\"platforms\":\"" + platforms + "\",\"screens\":\"" + screens
                + "\",\"menu\":\"" + parent + "\"}";
    }

    private static String fetch(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static String describe(List<MenuOption> options) {
        List<String> described = new ArrayList<String>();
        for (MenuOption o : options) {
            // Params go through a TreeMap so their order is sorted and two descriptions compare as
            // strings. Submenus are described recursively.
            described.add(o.getId() + " icon=" + o.getIcon() + " text=" + o.getText() + " position=" + o.getPosition()
                    + " enabled=" + o.getEnabled() + " type=" + o.getType() + " login=" + o.getNeedLogin()
                    + " link=" + o.getLink() + " platforms=" + o.getPlatforms() + " screens=" + o.getScreens()
                    + " params=" + new TreeMap<String, Object>(o.getParams())
                    + (o.getSubmenuOptions().isEmpty() ? "" : " menu=" + describe(o.getSubmenuOptions())));
        }
        return described.toString();
    }
}
