/*
 * Checks how ScreenUtils classifies the device from Robolectric screen qualifiers, both in its
 * static state and in preference key f, and how many menu icons it picks from the screen width.
 */
package es.talvera.android.oneclick.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import es.talvera.android.oneclick.AppRun;

/** The tablet test runs first: the decision is kept in a static field, and the handset test leaves it as later tests expect. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreenUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    @Config(qualifiers = "sw600dp-w600dp-h960dp")
    public void aTabletStartIsTakenForATablet() throws Exception {
        // Main startup under tablet qualifiers is what records the type; the test calls no
        // ScreenUtils setter before checking it.
        AppRun.startMain();

        assertEquals("tablet", ScreenUtils.getDeviceTypeToString());
        assertEquals("tablet", PreferenceManager.getDefaultSharedPreferences(context).getString("f", null));
        assertEquals(5, ScreenUtils.getMenuNumberIcons(context));
    }

    @Test
    public void handsetAndIconCountFollowTheScreenWidth() {
        RuntimeEnvironment.setQualifiers("sw359dp-w359dp-h640dp");
        // The icon count steps at 360dp: 359dp gives 4 icons and 360dp gives 5.
        assertEquals(4, ScreenUtils.getMenuNumberIcons(context));
        RuntimeEnvironment.setQualifiers("sw360dp-w360dp-h640dp");
        assertEquals(5, ScreenUtils.getMenuNumberIcons(context));
        // Classifying again at 360dp replaces the tablet type that the first test left in the
        // static field.
        ScreenUtils.setDeviceType(context);
        assertEquals("handset", ScreenUtils.getDeviceTypeToString());
    }
}
