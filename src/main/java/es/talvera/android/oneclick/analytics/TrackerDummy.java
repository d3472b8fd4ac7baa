/*
 * Holds a null tracker, so its overrides ignore calls instead of forwarding them.
 */
package es.talvera.android.oneclick.analytics;

import java.util.Map;

public class TrackerDummy extends TrackerAdapter {

    TrackerDummy() {
        super(null);
    }

    @Override
    public void send(Map<String, String> params) {
        // Do nothing
    }

    @Override
    public void setScreenName(String screenName) {
        // Do nothing
    }
}
