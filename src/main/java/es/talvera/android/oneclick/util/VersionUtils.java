package es.talvera.android.oneclick.util;

import android.os.Build;

/**
 * Checks on the running API level.
 */
public abstract class VersionUtils {

	public static boolean isEclairMr1OrHigher() {
		return Build.VERSION.SDK_INT >= 7;
	}

	public static boolean isGingerbreadOrHigher() {
		return Build.VERSION.SDK_INT >= 9;
	}

	public static boolean isHoneycombOrHigher() {
		return Build.VERSION.SDK_INT >= 11;
	}

	public static boolean isIceCreamSandwichOrHigher() {
		return Build.VERSION.SDK_INT >= 14;
	}

	public static boolean isJellyBeanMr2OrHigher() {
		return Build.VERSION.SDK_INT >= 18;
	}

	public static boolean isBeforeKitKat() {
		return Build.VERSION.SDK_INT < 19;
	}
}
