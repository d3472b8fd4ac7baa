/*
 * Reads and writes the airplane-mode setting, using Settings.Global from API 17 (JELLY_BEAN_MR1)
 * and Settings.System below that. After writing, setState broadcasts ACTION_AIRPLANE_MODE_CHANGED
 * with a boolean "state" extra.
 */
package es.talvera.android.oneclick.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

/**
 * Airplane mode. From API 17 the setting is in Settings.Global and only system apps may write it,
 * so turnOn/turnOff throw SecurityException there.
 */
public abstract class AirplaneUtils {

	@SuppressWarnings("deprecation")
	public static boolean isOn(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Any nonzero value counts as on; a setting that is missing reads as 0, meaning off.
			return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		} else {
			return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		}
	}

	public static void turnOn(Context context) {
		setState(context, true);
	}

	public static void turnOff(Context context) {
		setState(context, false);
	}

	@SuppressWarnings("deprecation")
	private static void setState(Context context, boolean on) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// The write comes before the broadcast, so if putInt throws SecurityException, no
			// broadcast is sent.
			Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
		} else {
			Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, on ? 1 : 0);
		}
		Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		intent.putExtra("state", on);
		context.sendBroadcast(intent);
	}
}
