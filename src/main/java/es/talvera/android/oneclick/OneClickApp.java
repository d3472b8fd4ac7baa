package es.talvera.android.oneclick;

import android.app.Application;

import es.talvera.android.oneclick.analytics.TrackerAdapter;

/**
 * Base class for maintaining global application state.
 */
public class OneClickApp extends Application {

	TrackerAdapter appTracker;

	private static OneClickApp singleton;

	public static OneClickApp getInstance() {
		return singleton;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The instance is only set here, so getInstance() returns null until the application's
		// onCreate has run.
		singleton = this;
	}

	/**
	 * Bloque sincronizado!
	 * 
	 * @return a tracker instance for the application
	 */
	public synchronized TrackerAdapter getTracker() {
		// The tracker is created on first use and shared afterwards; synchronized so that
		// concurrent first calls build only one.
		if (appTracker == null) {
			appTracker = TrackerAdapter.newInstance(this, R.string.ga_trackingId);
		}
		return appTracker;
	}
}
