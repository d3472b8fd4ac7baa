/*
 * Narrows a directory listing to names like cpu0 or cpu12; matches() needs the whole name to fit,
 * so a name such as cpufreq is rejected.
 */
package es.talvera.android.oneclick.util.cpu;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the per-core entries of the sysfs cpu folder: "cpu" followed by digits (cpu0, cpu1...).
 */
public class CPUFileFilter implements FileFilter {

	@Override
	public boolean accept(File pathname) {
		return pathname.getName().matches("cpu[0-9]+");
	}
}
