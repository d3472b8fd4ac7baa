/*
 * Screen helpers. The tablet/handset choice is computed at startup and cached both in a static
 * field and in the default shared preferences. There is also dp-to-pixel conversion, the number of
 * icons per menu page, and the local file name of a menu icon at the current density.
 */
package es.talvera.android.oneclick.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import es.talvera.android.oneclick.OneClickApp;

public abstract class ScreenUtils {

	// Smallest width (dp) from which the device is a tablet
	private static final int TABLET_MIN_WIDTH_DP = 600;

	/**
	 * The cache that getDeviceTypeToString reads; once set, it changes only when setDeviceType
	 * runs again.
	 */
	private static String deviceType = null;

	/**
	 * Decides tablet or handset from the smallest screen width and stores it under
	 * SESION_DEVICE_TYPE.
	 */
	public static void setDeviceType(Context context) {
		int smallestWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
		// A smallest width of 411 dp gives handset and 600 dp gives tablet; the boundary itself
		// counts as tablet.
		deviceType = smallestWidthDp >= TABLET_MIN_WIDTH_DP ? Constants.DEVICE_TABLET : Constants.DEVICE_SMARTPHONE;
		// commit writes synchronously, so the value is stored before the method returns.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(Constants.SESION_DEVICE_TYPE, deviceType)
				.commit();
	}

	/**
	 * "tablet" or "handset". Before setDeviceType has run, the stored value of an earlier start is
	 * used, and "handset" if there is none.
	 */
	public static String getDeviceTypeToString() {
		if (deviceType == null) {
			OneClickApp app = OneClickApp.getInstance();
			if (app == null) {
				// With no application instance nothing is cached, so a later call tries again.
				return Constants.DEVICE_SMARTPHONE;
			}
			deviceType = PreferenceManager.getDefaultSharedPreferences(app)
					.getString(Constants.SESION_DEVICE_TYPE, Constants.DEVICE_SMARTPHONE);
		}
		return deviceType;
	}

	/**
	 * Converts dp to pixels, rounded.
	 */
	public static Integer getPixels(Context context, Integer dp) {
		// For example, 48 dp at density 2.0 gives the float 96.0, rounded to 96.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	public static Integer getScreenWidthInPixel(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Icons per menu bar page: 5 from DENSITY_MENU_5_ICONS dp of screen width, 4 below.
	 */
	public static int getMenuNumberIcons(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// widthPixels is the width in the current orientation, so the result can differ between
		// portrait and landscape; 1080 px at density 3.0 is 360 dp.
		float widthDp = metrics.widthPixels / metrics.density;
		return widthDp >= Constants.DENSITY_MENU_5_ICONS.intValue() ? 5 : 4;
	}

	/**
	 * Name of the local file MenuBar.checkIcons stored for the icon at this density: base name +
	 * size suffix + "_sel" if selected + extension. Null if the icon has no extension.
	 */
	public static String getMenuIconName(Context context, String icon, Boolean selected) {
		if (!StringUtils.hasText(icon)) {
			return null;
		}
		// Drops any path before the last /, so "img/menu/home.png" becomes "home.png", which is
		// then split at its last dot.
		String name = icon.substring(icon.lastIndexOf("/") + 1);
		int pointIndex = name.lastIndexOf(".");
		if (pointIndex < 0) {
			return null;
		}

		String size;
		// Densities not listed, such as 400 or 560 dpi, fall back to the XHDPI suffix.
		switch (context.getResources().getDisplayMetrics().densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				size = Constants.MENU_ICON_LDPI_DESCRIPTOR;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				size = Constants.MENU_ICON_MDPI_DESCRIPTOR;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				size = Constants.MENU_ICON_HDPI_DESCRIPTOR;
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				size = Constants.MENU_ICON_XDPI_DESCRIPTOR;
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				size = Constants.MENU_ICON_XXDPI_DESCRIPTOR;
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				size = Constants.MENU_ICON_XXXDPI_DESCRIPTOR;
				break;
			default:
				size = Constants.MENU_ICON_XDPI_DESCRIPTOR;
				break;
		}

		// For "home.png", selected, at DENSITY_HIGH, this gives "home", then the HDPI suffix, then
		// the select suffix, then ".png".
		return name.substring(0, pointIndex) + size + (selected ? Constants.MENU_ICON_SELECT_DESCRIPTOR : "") + name.substring(pointIndex);
	}
}
