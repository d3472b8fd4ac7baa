package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-reporting client, which no registry serves. Crash
 * reporting is a remote service that is not rebuilt here: this class only logs what the
 * app hands to it, locally, and sends nothing.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    /**
     * Sets no crash handler, unlike the real Crashlytics.start.
     */
    public static void start(Context context) {
        Log.i(TAG, "crash reporting stand-in started for " + context.getPackageName());
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logged exception", throwable);
    }
}
