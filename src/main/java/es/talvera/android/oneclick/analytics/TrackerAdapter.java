/*
 * Wraps an analytics tracker so callers can send hits and screen names without checking whether
 * tracking is active. newInstance reads the tracking id from a string resource. On SDK levels
 * above Froyo with a non-empty id it builds a real Google Analytics tracker; otherwise it returns
 * a TrackerDummy whose methods do nothing.
 */
package es.talvera.android.oneclick.analytics;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

public class TrackerAdapter {

    Tracker tracker;

    public static TrackerAdapter newInstance(Context context, int resourceId) {

        TrackerAdapter tracker;
        String trackingId = context.getString(resourceId);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO && !TextUtils.isEmpty(trackingId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            Tracker internalTracker = analytics.newTracker(context.getString(resourceId));
            tracker = new TrackerAdapter(internalTracker);
        } else {
            tracker = new TrackerDummy();
        }

        return tracker;
    }

    TrackerAdapter(Tracker tracker) {
        this.tracker = tracker;
    }

    public void send(Map<String, String> params) {
        tracker.send(params);
    }

    public void setScreenName(String screenName) {
        tracker.setScreenName(screenName);
    }
}
