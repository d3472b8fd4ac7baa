/*
 * Holds one static Otto Bus, created when the class loads and handed to every caller of
 * getInstance.
 */
package es.talvera.android.oneclick.util.bus;

import com.squareup.otto.Bus;

/**
 * The one event bus of the app. Events are posted on the main thread.
 */
public final class BusProvider {

    private static final Bus BUS = new Bus();

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
