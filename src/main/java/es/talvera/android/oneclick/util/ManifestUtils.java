/*
 * Reads this app's own package data through the PackageManager: its label, version name and code,
 * and whether a permission is granted. Both version getters rely on getPackageInfo, which turns
 * NameNotFoundException into null so each can fall back to the caller's default.
 */
package es.talvera.android.oneclick.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public abstract class ManifestUtils {

	/**
	 * The application label.
	 */
	public static String getApplicationName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * versionName of the package, or defaultValue if it can't be read.
	 */
	public static String getApplicationVersion(Context context, String defaultValue) {
		PackageInfo info = getPackageInfo(context);
		return (info != null && info.versionName != null) ? info.versionName : defaultValue;
	}

	/**
	 * versionCode of the package, or defaultValue if it can't be read.
	 */
	@SuppressWarnings("deprecation")
	public static int getApplicationVersionCode(Context context, int defaultValue) {
		PackageInfo info = getPackageInfo(context);
		// A null package info yields defaultValue; otherwise versionCode is returned as read, with
		// no check.
		return info != null ? info.versionCode : defaultValue;
	}

	public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			// Flags 0 are enough here, since the basic package fields include versionName and
			// versionCode.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
