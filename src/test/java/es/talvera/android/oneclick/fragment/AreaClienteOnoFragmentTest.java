/*
 * Robolectric tests for the client-area web screen (AreaClienteOnoFragment) opened from the main
 * screen's menubar. Its WebView is shadowed by PostingWebView, which records the URL and form data
 * of each post. The MainActivity controller is kept in main: startMain creates it through
 * SplashActivity, next builds the activity main started for a result and stops main behind it, and
 * back returns that activity's result code to main and brings main forward. Tests then read the
 * chosen tab with currentTab, so each test calls startMain first and pairs next with back.
 */
package es.talvera.android.oneclick.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabHost;

import java.io.InputStream;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import es.talvera.android.oneclick.AppRun;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.MainActivity;
import es.talvera.android.oneclick.activity.MainActivityTest;
import es.talvera.android.oneclick.activity.OneFragmentActivity;
import es.talvera.android.oneclick.activity.SplashActivity;
import es.talvera.android.oneclick.singleton.MenuBar;
import es.talvera.android.oneclick.util.LoginUtils;

/**
 * The shadow replaces every WebView, so the area's page can be read back from its recorded post.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PostingWebView.class)
public class AreaClienteOnoFragmentTest {

    /**
     * Set by startMain and used by the helpers that tap, open, return and read tabs.
     */
    private ActivityController<MainActivity> main;

    @Test
    public void clientAreaLogsInSilentlyAndPostsTheCredentials() throws Exception {
        AppRun.storeSession();
        startMain();

        OneFragmentActivity area = openClientArea();

        final MainActivityTest.PostingWebView web = webView(area);
        // The post happens only after the silent login completes, so the test waits for a recorded
        // URL.
        AppRun.idleUntil("the page posted after the silent login", new Callable<Boolean>() {
            public Boolean call() {
                return web.postedUrl != null;
            }
        });
        assertEquals("https://www.operator.example/areacliente", web.postedUrl);
        assertEquals("u=ana&p=ana12345", web.postedData);
    }

    @Test
    public void areaWithoutSilentLoginPostsTheCredentialsFormEncoded() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The password holds characters that form encoding must escape.
        LoginUtils.loginUser(app, "ana", "ana+12&34=5%6 7", "Calle Mayor 10, 2º B, 28013 Madrid", "00A0C5112233");
        // A stored menu whose client area asks for no login, so no login is checked before the post
        InputStream in = app.getAssets().open("menu/default.json");
        // The stored menu's client-area entry has its login flag switched from 1 to 0.
        AppRun.storeMenu(IOUtils.toString(in, "UTF-8").replace("\"web_in\", \"login\": 1", "\"web_in\", \"login\": 0"));
        in.close();
        try {
            startMain();
            // Each special character is percent-encoded: '+' becomes %2B, '&' %26, '=' %3D, '%'
            // %25 and the space %20.
            assertEquals("u=ana&p=ana%2B12%2634%3D5%256%207", posted(openClientArea()).postedData);
        } finally {
            // The default menu is restored, so later tests again see a client area that requires
            // login.
            MenuBar.getInstance().loadAndStoreDefault(app);
        }
    }

    @Test
    public void reattachedAreaShowsItsViewAgain() throws Exception {
        AppRun.storeSession();
        startMain();
        OneFragmentActivity area = openClientArea();
        Fragment fragment = area.getSupportFragmentManager().findFragmentById(R.id.container);

        // After a detach and attach, the fragment's view must go back into the activity's
        // container.
        area.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        area.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        assertSame(area.findViewById(R.id.container), fragment.getView().getParent());
    }

    @Test
    public void toolbarReloadsGoesBackAndForwardAndClosesBackToTheLastTab() throws Exception {
        AppRun.storeSession();
        startMain();
        // The WiFi tab is made current first, so closing the area can be checked to return to it.
        tap("WiFi");
        OneFragmentActivity area = openClientArea();
        MainActivityTest.PostingWebView web = posted(area);

        // The user follows two links inside the area
        web.pushEntryToHistory("https://www.operator.example/areacliente/facturas");
        web.pushEntryToHistory("https://www.operator.example/areacliente/consumo");
        // The toolbar updates its buttons only after the page-start and page-finish callbacks run.
        pageLoaded(web);
        assertTrue(area.findViewById(R.id.toolbar_previous).isEnabled());
        area.findViewById(R.id.toolbar_previous).performClick();
        assertEquals(1, web.getGoBackInvocations());
        pageLoaded(web);
        assertTrue(area.findViewById(R.id.toolbar_next).isEnabled());
        area.findViewById(R.id.toolbar_next).performClick();
        assertEquals(1, web.getGoForwardInvocations());

        // Reload starts again on a new WebView: silent login, then the page
        area.findViewById(R.id.toolbar_reload).performClick();
        MainActivityTest.PostingWebView reloaded = posted(area);
        // Reload replaces the WebView, so the new shadow is a different object that posts the
        // credentials again.
        assertTrue(reloaded != web);
        assertEquals("u=ana&p=ana12345", reloaded.postedData);

        // Close stays disabled until the reloaded page reports that it has loaded.
        assertFalse(area.findViewById(R.id.toolbar_close).isEnabled());
        pageLoaded(reloaded);
        assertTrue(area.findViewById(R.id.toolbar_close).isEnabled());
        area.findViewById(R.id.toolbar_close).performClick();
        assertTrue(area.isFinishing());
        back(area);
        // Main comes back on tag "1", the WiFi tab tapped before the area opened.
        assertEquals("1", currentTab());
    }

    @Test
    public void resultCodesNavigateTheMainScreen() throws Exception {
        AppRun.storeSession();
        startMain();

        // A page naming a login-error URL logs out and shows the login tab
        OneFragmentActivity area = openClientArea();
        WebView page = (WebView) posted(area).realView;
        // True means the fragment handled the login-error URL itself instead of loading it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "https://www.operator.example/login-error?motivo=sesion"));
        assertEquals(AreaClienteOnoFragment.AC_ONO_RESULT_URLERROR, shadowOf(area).getResultCode());
        back(area);
        assertEquals("LOGIN_TAG", currentTab());
        assertFalse(LoginUtils.isUserLogged(main.get()));

        // No connection: the no-connection tab
        AppRun.storeSession();
        // With no connection, the area closes on its own with the not-connected result.
        AppRun.offline();
        tap("Área cliente");
        area = next();
        AppRun.idleUntil("the area closing", finishing(area));
        assertEquals(AreaClienteOnoFragment.AC_ONO_RESULT_NOTCONNERROR, shadowOf(area).getResultCode());
        back(area);
        assertEquals("NO_CONNECTIVITY_TAG", currentTab());
    }

    @Test
    public void refusedSilentLoginShowsTheErrorAndLogsOut() throws Exception {
        LoginUtils.loginUser(RuntimeEnvironment.getApplication(), "ana", "caducada",
                "Calle Mayor 10, 2º B, 28013 Madrid", "00A0C5112233");
        startMain();

        OneFragmentActivity area = openClientArea();
        // Here the silent login is refused, so the panel shows the credentials error, and its
        // negative button closes the area.
        AlertDialog dialog = AppRun.panel(null);
        assertNotNull(AppRun.findText(dialog.getWindow().getDecorView(), "El usuario o la contraseña no son correctos."));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        assertTrue(area.isFinishing());
        assertNull(LoginUtils.getUserLogged(area));
        // No page was posted, because the login failed before the post.
        assertNull(webView(area).postedUrl);
        back(area);
        assertEquals("LOGIN_TAG", currentTab());
    }

    // ---- helpers ----

    /** Starts the app behind the expiry check, keeping MainActivity's controller. */
    private void startMain() throws Exception {
        // Offline while the splash runs and back online only once MainActivity is built; the wait
        // then ends when the menubar shows its WiFi entry.
        AppRun.offline();
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppRun.idleUntil("MainActivity", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(splash).peekNextStartedActivity() != null;
            }
        });
        // MainActivity is built from the intent the splash started, so it receives the same
        // extras.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        AppRun.online();
        AppRun.idleUntil("the menubar", new Callable<Boolean>() {
            public Boolean call() {
                return AppRun.findText(main.get().findViewById(R.id.menubar), "WiFi") != null;
            }
        });
    }

    private OneFragmentActivity openClientArea() throws Exception {
        tap("Área cliente");
        OneFragmentActivity area = next();
        assertTrue(area.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AreaClienteOnoFragment);
        return area;
    }

    /** The activity MainActivity started, created while MainActivity stops behind it. */
    private OneFragmentActivity next() throws Exception {
        // This only peeks, so back can later take the same request when it returns the result.
        Intent intent = shadowOf(main.get()).peekNextStartedActivityForResult().intent;
        assertEquals(OneFragmentActivity.class.getName(), intent.getComponent().getClassName());
        // Main is paused and stopped before the next activity is created, in the order the system
        // would use.
        main.pause().stop();
        return Robolectric.buildActivity(OneFragmentActivity.class, intent).setup().get();
    }

    /** Hands the finished activity's result to MainActivity, which comes back to the front. */
    private void back(OneFragmentActivity area) throws Exception {
        Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // The area's result code reaches main's onActivityResult with no data intent, and main
        // then restarts and resumes.
        shadowOf(main.get()).receiveResult(request, shadowOf(area).getResultCode(), null);
        main.restart().start().resume();
        // The idle gives main time to switch tabs after the result.
        AppRun.idleFor(1000);
    }

    private void tap(String text) throws Exception {
        AppRun.tapMenu(main.get(), text);
        AppRun.idleFor(200);
    }

    private String currentTab() {
        return ((TabHost) main.get().findViewById(R.id.tabhost)).getCurrentTabTag();
    }

    /** The area's WebView: the first child of its layout, also once reload has replaced it. */
    private static MainActivityTest.PostingWebView webView(OneFragmentActivity area) {
        ViewGroup root = (ViewGroup) area.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        // The shadow is extracted from the container's current first child, so after a reload it
        // is the new WebView's.
        return (MainActivityTest.PostingWebView) Shadow.extract(root.getChildAt(0));
    }

    private static MainActivityTest.PostingWebView posted(final OneFragmentActivity area) throws Exception {
        AppRun.idleUntil("the page posted", new Callable<Boolean>() {
            public Boolean call() {
                return webView(area).postedUrl != null;
            }
        });
        return webView(area);
    }

    /** What the WebView reports when it has loaded a page. */
    private static void pageLoaded(MainActivityTest.PostingWebView web) {
        // The page-start and page-finish callbacks are both sent with the current URL, as a real
        // load would.
        web.getWebViewClient().onPageStarted(web.realView, web.realView.getUrl(), null);
        web.getWebViewClient().onPageFinished(web.realView, web.realView.getUrl());
    }

    private static Callable<Boolean> finishing(final OneFragmentActivity area) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return area.isFinishing();
            }
        };
    }
}
