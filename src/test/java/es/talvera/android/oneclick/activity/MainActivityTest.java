/*
 * Drives MainActivity under Robolectric through its menubar, submenus, side panel and WebView
 * pages. The tests check which fragment the TabHost shows, which intents leave the activity and
 * what the WebView posts. Each test starts the activity through AppRun, taps menubar or popup-list
 * entries, then idles the main looper until a condition holds before asserting. PostingWebView
 * captures postUrl calls instead of sending them, so tests can read the target and the decoded
 * body. The After hook restores the default menu, since tests store other menus that would
 * otherwise be what the next test starts with.
 */
package es.talvera.android.oneclick.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ListPopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import androidx.test.platform.app.InstrumentationRegistry;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowWebView;

import es.talvera.android.oneclick.AppRun;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.phonetools.fragment.PhoneToolsFragment;
import es.talvera.android.oneclick.activity.wifitools.fragment.WifiToolsFragment;
import es.talvera.android.oneclick.fragment.DiagMainFragment;
import es.talvera.android.oneclick.fragment.HomeDemoFragment;
import es.talvera.android.oneclick.fragment.LoginFragment;
import es.talvera.android.oneclick.fragment.NoConnectionFragment;
import es.talvera.android.oneclick.fragment.WebInFragment;
import es.talvera.android.oneclick.singleton.MenuBar;
import es.talvera.android.oneclick.util.LoginUtils;

/**
 * Registering PostingWebView for every WebView in this class is what lets webView() cast the
 * extracted shadow to PostingWebView; with the stock ShadowWebView that cast would throw
 * ClassCastException.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PostingWebView.class)
public class MainActivityTest {

    /** The WebView shadow, also recording postUrl. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        @RealObject
        public WebView realView;
        /**
         * Both stay null until the page posts; postedClientArea polls postedUrl for non-null to
         * know the post has happened.
         */
        public String postedUrl;
        public String postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = new String(postData, StandardCharsets.UTF_8);
        }
    }

    /**
     * The Robolectric application of the running test, used for the package manager, the layout
     * inflater and restoring the default menu.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void backToTheDefaultMenu() {
        // Puts the default menu back into the MenuBar instance, so a menu a test stored is not the
        // one the next test starts with.
        MenuBar.getInstance().loadAndStoreDefault(app);
    }

    /**
     * With a session stored, each menubar tap opens its fragment in its own tab. Back retraces the
     * taps in reverse, reselecting the matching menubar icon, and finishes the activity only once
     * it is back on the first option.
     */
    @Test
    public void menubarOptionsAreTabsAndBackWalksThem() throws Exception {
        // The session is needed here: without one, Diagnóstico and WiFi show LoginFragment instead
        // of their own fragments.
        AppRun.storeSession();
        MainActivity main = started();
        assertTrue(shown(main) instanceof DiagMainFragment);

        tap(main, "WiFi");
        assertTrue(shown(main) instanceof WifiToolsFragment);
        assertTrue(AppRun.menuItem(main, "WiFi").isSelected());
        tap(main, "Móvil");
        assertTrue(shown(main) instanceof PhoneToolsFragment);

        // Back moves to the previous tab, not the previous activity: Móvil goes to WiFi, WiFi goes
        // to Diagnóstico, and only a third Back finishes.
        main.onBackPressed();
        assertTrue(shown(main) instanceof WifiToolsFragment);
        assertTrue(AppRun.menuItem(main, "WiFi").isSelected());
        main.onBackPressed();
        assertTrue(shown(main) instanceof DiagMainFragment);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * The right arrow scrolls the menubar by one full page, and pressing it on the last page
     * scrolls back to the start with the arrow still shown.
     */
    @Test
    public void rightArrowPagesTheMenubarAndWrapsAround() throws Exception {
        MainActivity main = started();
        final HorizontalScrollView scroll = (HorizontalScrollView) main.findViewById(R.id.viewMenubarScroll);

        main.findViewById(R.id.viewMenubarRightIcon).performClick();
        AppRun.idleUntil("the second page", new Callable<Boolean>() {
            public Boolean call() {
                // One page is exactly the scroll view's width, so a view 480 pixels wide must
                // reach scrollX 480 after one click.
                return scroll.getScrollX() == scroll.getWidth();
            }
        });
        tap(main, "Novedades");
        assertTrue(shown(main) instanceof WebInFragment);
        final PostingWebView web = webView(main);
        // The Novedades page is loaded with loadUrl rather than posted, so the shadow's last
        // loaded URL is polled instead of postedUrl.
        AppRun.idleUntil("the page", new Callable<Boolean>() {
            public Boolean call() {
                return web.getLastLoadedUrl() != null;
            }
        });
        assertEquals("https://www.operator.example/app/novedades.html", web.getLastLoadedUrl());

        // Past the last page the menubar starts again
        final View arrow = main.findViewById(R.id.viewMenubarRightIcon);
        arrow.performClick();
        AppRun.idleUntil("the first page again", new Callable<Boolean>() {
            public Boolean call() {
                // isShown also checks that the arrow was not hidden once the menubar returned to
                // its first page.
                return scroll.getScrollX() == 0 && arrow.isShown();
            }
        });
    }

    /**
     * A browser option in the Más submenu does not change tabs. It fires an ACTION_VIEW intent
     * carrying the page URL, which Robolectric records instead of launching anything.
     */
    @Test
    public void menuOptionOpensItsSubmenuAndWebOutOpensTheBrowser() throws Exception {
        MainActivity main = started();

        tap(main, "Más");
        tapSubmenu("Tienda");

        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.operator.example/tienda", browser.getDataString());
    }

    @Test
    public void loginAfterAnOutsideOptionLandsOnTheFirstOption() throws Exception {
        final MainActivity main = started();
        tap(main, "Más");
        tapSubmenu("Tienda");
        // Takes the browser intent off the queue. Only then is the login form filled in on the
        // LoginFragment the main screen shows without a session.
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());

        ((EditText) main.findViewById(R.id.loginActivity_user)).setText("ana");
        ((EditText) main.findViewById(R.id.loginActivity_passwd)).setText("ana12345");
        main.findViewById(R.id.loginActivity_entrar).performClick();
        // The tab switch after the login click is waited for rather than asserted right after the
        // click. After login the first option, Diagnóstico, is shown and selected, not the outside
        // option tapped before.
        AppRun.idleUntil("the first option", new Callable<Boolean>() {
            public Boolean call() {
                return shown(main) instanceof DiagMainFragment;
            }
        });
        assertTrue(AppRun.menuItem(main, "Diagnóstico").isSelected());
    }

    /**
     * The Mi cuenta option starts another app's activity by explicit component. When that activity
     * cannot be resolved, the same option falls back to the store's details page for that package.
     */
    @Test
    public void nativeOutStartsTheAppOrItsStorePage() throws Exception {
        MainActivity main = started();

        tap(main, "Más");
        tapSubmenu("Mi cuenta");
        Intent other = shadowOf(main).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.myaccount", "com.example.myaccount.MainActivity"),
                other.getComponent());

        // Not installed: the store opens on its page
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.myaccount"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "com.example.store";
        storeApp.activityInfo.name = "Store";
        // Registering a store activity for exactly this market URI lets the fallback start;
        // without it the market intent would fail to resolve as well.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        tap(main, "Más");
        tapSubmenu("Mi cuenta");
        assertEquals("market://details?id=com.example.myaccount",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    /**
     * Without a session, options marked for login open LoginFragment in their own tab, while
     * Novedades still opens its page.
     */
    @Test
    public void optionsNeedingLoginAndEveryNativeInOneLeadToTheLoginTab() throws Exception {
        MainActivity main = started();
        // The first option, Diagnóstico, needs login
        assertTrue(shown(main) instanceof LoginFragment);

        tap(main, "Novedades");
        assertTrue(shown(main) instanceof WebInFragment);
        tap(main, "WiFi");
        assertTrue(shown(main) instanceof LoginFragment);

        // The stand-in's menu has a native_in option that does not ask for login
        main = startedWithStandInMenu();
        tap(main, "Móvil");
        assertTrue(shown(main) instanceof LoginFragment);
    }

    @Test
    public void webInWithParamsPostsTheStoredCredentials() throws Exception {
        AppRun.storeSession();
        MainActivity main = startedWithStandInMenu();

        PostingWebView web = postedClientArea(main);
        assertTrue(shown(main) instanceof WebInFragment);
        assertEquals(AppRun.online().getHttpBase() + "/areacliente", web.postedUrl);
        assertEquals("u=ana&p=ana12345", web.postedData);
    }

    @Test
    public void sidePanelShowsTheSessionAndTheVersion() throws Exception {
        MainActivity main = started();

        // Opening by gesture, not by AppRun.openSidePanel, exercises the layout's drag handling;
        // untilSidePanelOpen then waits until the panel reports open.
        swipeRight(main.findViewById(R.id.layout));
        AppRun.untilSidePanelOpen(main);
        assertEquals("No has iniciado sesión", text(main, R.id.slideHeaderUser));
        assertEquals("OneClick v-1.0", text(main, R.id.slideVersion));
        assertFalse(main.findViewById(R.id.slideOptDirecciones).isEnabled());
        assertFalse(main.findViewById(R.id.slideOptSugerencias).isEnabled());
        assertTrue(main.findViewById(R.id.slideOptAbrirSesion).isShown());
        assertTrue(main.findViewById(R.id.slideOptAbrirSesion).isClickable());

        AppRun.storeSession();
        // A new activity is started so that its panel is filled with the session already stored.
        main = started();
        AppRun.openSidePanel(main);
        assertEquals("ana", text(main, R.id.slideHeaderUser));
        assertEquals("Calle Mayor 10, 2º B, 28013 Madrid", text(main, R.id.slideHeaderAddress));
        assertTrue(main.findViewById(R.id.slideOptDirecciones).isEnabled());
        assertTrue(main.findViewById(R.id.slideOptCerrarSesion).isShown());
        assertFalse(main.findViewById(R.id.slideOptAbrirSesion).isShown());
    }

    /**
     * The credentials are percent-encoded before posting: + becomes %2B, & becomes %26, = becomes
     * %3D, % becomes %25 and a space becomes %20. So ana+12&34=5%6 7 posts as
     * p=ana%2B12%2634%3D5%256%207 and cannot split or add form fields.
     */
    @Test
    public void webInPostsTheStoredCredentialsFormEncoded() throws Exception {
        LoginUtils.loginUser(app, "ana", "ana+12&34=5%6 7", "Calle Mayor 10, 2º B, 28013 Madrid", "00A0C5112233");
        MainActivity main = startedWithStandInMenu();

        assertEquals("u=ana&p=ana%2B12%2634%3D5%256%207", postedClientArea(main).postedData);
    }

    @Test
    public void autologinPageWithoutAQueryIsPostedWhole() throws Exception {
        AppRun.storeSession();
        // The menu text is edited so the link loses its ##usr## and ##pwd## query. The page is
        // still posted, to the bare URL with an empty body, rather than loaded.
        MainActivity main = startedWithStandInMenu("/areacliente?u=##usr##&p=##pwd##", "/areacliente");

        PostingWebView web = postedClientArea(main);
        assertEquals(AppRun.online().getHttpBase() + "/areacliente", web.postedUrl);
        assertEquals("", web.postedData);
    }

    /**
     * Pausing and resuming with the side panel open must leave it open and its entries clickable.
     * While the panel is open, the tab host is disabled so that taps go to the panel.
     */
    @Test
    public void sidePanelLeftOpenTakesTapsWhenTheScreenComesBack() throws Exception {
        MainActivity main = started();
        AppRun.openSidePanel(main);
        assertFalse(main.findViewById(R.id.tabhost).isEnabled());

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // Lets work posted during onResume run before the panel state is checked.
        AppRun.idleFor(200);
        assertTrue(main.isSlideOpen());
        assertTrue(main.findViewById(R.id.slideOptFaq).isClickable());
    }

    @Test
    public void webPageWithoutConnectionShowsTheNoConnectionScreen() throws Exception {
        MainActivity main = started();
        AppRun.offline();

        tap(main, "Novedades");
        // The anonymous Callable can only capture a final variable, and main is not declared
        // final.
        final MainActivity shown = main;
        AppRun.idleUntil("the no-connection screen", new Callable<Boolean>() {
            public Boolean call() {
                return shown(shown) instanceof NoConnectionFragment;
            }
        });
        assertNotNull(AppRun.findText(shown(main).getView(), "No hay conexión a Internet."));
    }

    @Test
    public void homeDemoOptionShowsItsPage() throws Exception {
        // The session lets the Demo hogar submenu entry open its own HomeDemoFragment tab; the
        // label checks that its layout was inflated.
        AppRun.storeSession();
        MainActivity main = started();

        tap(main, "Más");
        tapSubmenu("Demo hogar");
        assertTrue(shown(main) instanceof HomeDemoFragment);
        assertNotNull(AppRun.findText(shown(main).getView(), "Hogar conectado"));
    }

    @Test
    public void aStoredMenuWithNothingToShowGivesAnEmptyMenubar() throws Exception {
        AppRun.storeMenu("{\"nombre\":\"vacio\",\"version\":1,\"update\":1,\"elements\":[]}");
        // started() cannot be used here: it waits for a WiFi label that an empty menu never shows,
        // so a fixed idle is used instead.
        MainActivity main = AppRun.startMain();
        AppRun.idleFor(500);
        // With no items there is nothing to page through, so the right arrow is GONE.
        assertEquals(View.GONE, main.findViewById(R.id.viewMenubarRightIcon).getVisibility());
    }

    @Test
    public void aMenubarLabelWithMoreLineBreaksThanItsLinesStillMeasures() {
        // The menubar item layout is inflated against the application context alone, so no
        // activity is needed. A three-line label measured at an exact 200-pixel width must report
        // three lines without throwing.
        TextView label = (TextView) View.inflate(app, R.layout.view_menubar_item, null).findViewById(R.id.viewMenubarItemlabel);
        label.setText("Mi\nzona\ncliente");
        label.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertEquals(3, label.getLineCount());
    }

    // ---- helpers ----

    private static MainActivity started() throws Exception {
        // Idles until any view shows WiFi, which means the menubar has been built. Menus without a
        // WiFi option would time out here.
        final MainActivity main = AppRun.startMain();
        AppRun.idleUntil("the menubar", new Callable<Boolean>() {
            public Boolean call() {
                return AppRun.findText(main.getWindow().getDecorView(), "WiFi") != null;
            }
        });
        return main;
    }

    /** Starts with the stand-in's menu stored, as after an earlier download. */
    private MainActivity startedWithStandInMenu() throws Exception {
        return startedWithStandInMenu("", "");
    }

    /** Starts with the stand-in's menu stored, this text of it replaced. */
    private MainActivity startedWithStandInMenu(String text, String replacement) throws Exception {
        // Reads the menu.json that the HTTP server base from AppRun.online() serves, as UTF-8
        // text. The text is edited and stored before the activity starts.
        InputStream in = new URL(AppRun.online().getHttpBase() + "/menu.json").openStream();
        AppRun.storeMenu(IOUtils.toString(in, "UTF-8").replace(text, replacement));
        in.close();
        return started();
    }

    static Fragment shown(MainActivity main) {
        TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
        // Relies on each tab's tag equalling the tag of the fragment it shows. The current tab tag
        // then finds that fragment in the support FragmentManager.
        return main.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag());
    }

    static PostingWebView webView(MainActivity main) {
        // Expects the shown fragment to hold webinActivity_webview, as WebInFragment does.
        return (PostingWebView) org.robolectric.shadow.api.Shadow.extract(
                shown(main).getView().findViewById(R.id.webinActivity_webview));
    }

    /** Opens the stand-in menu's Área cliente page and waits until it is posted. */
    private static PostingWebView postedClientArea(MainActivity main) throws Exception {
        tap(main, "Más");
        tapSubmenu("Área cliente");
        final PostingWebView web = webView(main);
        // The post runs after the tap's fixed idle, so postedUrl is polled until the fragment's
        // WebView has called postUrl.
        AppRun.idleUntil("the post", new Callable<Boolean>() {
            public Boolean call() {
                return web.postedUrl != null;
            }
        });
        return web;
    }

    /** Taps a menubar icon, then lets the app act on it. */
    private static void tap(Activity activity, String text) throws Exception {
        AppRun.tapMenu(activity, text);
        // The fixed 200 ms lets the work the click posts run. Callers needing more, such as a page
        // load, wait further with idleUntil.
        AppRun.idleFor(200);
    }

    /** Taps an entry of the submenu drop-down the app shows. */
    private static void tapSubmenu(final String text) throws Exception {
        AppRun.idleUntil("the submenu", new Callable<Boolean>() {
            public Boolean call() {
                // ListPopupWindow.getListView is null until the popup is shown, hence the checks
                // before searching its rows for the text.
                ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
                return popup != null && popup.isShowing() && popup.getListView() != null
                        && AppRun.findText(popup.getListView(), text) != null;
            }
        });
        View row = AppRun.findText(ShadowListPopupWindow.getLatestListPopupWindow().getListView(), text);
        // findText returns the view holding the text, which may be a label inside the row.
        // Climbing to the nearest ancestor with a click listener reaches the view whose
        // performClick selects the entry.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        AppRun.idleFor(200);
    }

    /** A finger dragged from the left part of the view to its right. */
    private static void swipeRight(View view) throws Exception {
        // All events share the same down time, as one gesture requires. Down at x=10 a third of
        // the way down, then moves every 20 pixels from x=30 up to width−20 with 20 ms between,
        // then up at width−20. On a 480-pixel view that is 22 moves, x = 30, 50 … 450.
        long down = SystemClock.uptimeMillis();
        int y = view.getHeight() / 3;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int x = 30; x <= view.getWidth() - 20; x += 20) {
            AppRun.idleFor(20);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                view.getWidth() - 20, y, 0));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
