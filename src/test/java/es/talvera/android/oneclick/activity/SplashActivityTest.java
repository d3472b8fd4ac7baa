package es.talvera.android.oneclick.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import es.talvera.android.oneclick.AppRun;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void offlineStartOpensTheDefaultMenu() throws Exception {
        MainActivity main = AppRun.startMain();

        assertNotNull(AppRun.findText(main.getWindow().getDecorView(), "Diagnóstico"));
    }

    @Test
    public void expiredLicenceClosesTheAppAlsoOfflineLater() throws Exception {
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
        ShadowAlertDialog.reset();
        final SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppRun.idleUntil("the expiry panel offline", new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing();
            }
        });
    }
}
