/*
 * Builds display text about storage space and memory; both public methods return a String typed as
 * Object. Byte counts are divided by MB using integer division, so each figure is in whole
 * mebibytes, rounded down.
 */
package es.talvera.android.oneclick.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * Storage and memory figures as readable text for the test screen.
 */
public abstract class StorageMemUtils {

	private static final long MB = 1024L * 1024L;

	/**
	 * Free and total space of the internal storage and, when mounted, of the external storage.
	 */
	@SuppressWarnings("deprecation")
	public static Object getStorageInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("Almacenamiento interno: ").append(describe(Environment.getDataDirectory()));
		// The external line is added only when storage is mounted read-write;
		// MEDIA_MOUNTED_READ_ONLY does not match.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			sb.append("\n").append("Almacenamiento externo: ").append(describe(Environment.getExternalStorageDirectory()));
		}
		return sb.toString();
	}

	/**
	 * Available RAM, total RAM (API 16+) and the low-memory flag.
	 */
	public static Object getRamInfo(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);

		StringBuilder sb = new StringBuilder();
		// For example, an availMem of 1,572,864,000 bytes divided by 1,048,576 gives 1500 MB.
		sb.append("RAM: ").append(mi.availMem / MB).append(" MB libres");
		// totalMem exists only from API 16, so below that the line shows free memory alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			sb.append(" de ").append(mi.totalMem / MB).append(" MB");
		}
		sb.append("\n").append("Memoria baja: ").append(mi.lowMemory ? "Sí" : "No");
		return sb.toString();
	}

	private static String describe(File path) {
		// getUsableSpace counts only the space this app can use, which can be less than the free
		// space on the volume.
		return (path.getUsableSpace() / MB) + " MB libres de " + (path.getTotalSpace() / MB) + " MB";
	}
}
