/*
 * Each method compares Build.VERSION.SDK_INT with one platform version code. All of them include
 * that version except isBeforeKitKat, which is true only strictly below KitKat; on API 18, for
 * example, isJellyBeanMr2OrHigher and isBeforeKitKat are both true.
 */
package es.talvera.android.oneclick.util;

import android.os.Build;

/**
 * Checks on the running API level.
 */
public abstract class VersionUtils {

	public static boolean isEclairMr1OrHigher() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1;
	}

	public static boolean isGingerbreadOrHigher() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean isHoneycombOrHigher() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isIceCreamSandwichOrHigher() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean isJellyBeanMr2OrHigher() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	public static boolean isBeforeKitKat() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
	}
}
