/*
 * Sleeps for the given time; an interrupt only ends the sleep early, and the method returns
 * normally.
 */
package es.talvera.android.oneclick.util;

public abstract class ThreadUtils {

	/**
	 * Thread.sleep that ignores an interruption.
	 */
	public static void sleepSilently(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
