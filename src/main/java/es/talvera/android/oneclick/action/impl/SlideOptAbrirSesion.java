/*
 * Logs a login analytics event, then posts a LOGIN TransitionEvent on the shared bus, leaving the
 * actual sign-in to whatever subscribes to that event.
 */
package es.talvera.android.oneclick.action.impl;

import com.google.android.gms.analytics.HitBuilders;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.action.Action;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.util.bus.BusProvider;
import es.talvera.android.oneclick.util.bus.TransitionEvent;

/**
 * Action for opening session.
 */
public class SlideOptAbrirSesion implements Action {

    @Override
    public void execute() {
        // Analytics.
        TrackerAdapter tracker = OneClickApp.getInstance().getTracker();
        // The category and label use an escaped ó, so analytics receives 'Sesión' and 'Abrir
        // Sesión'.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Sesi\u00f3n")
                .setAction("Login")
                .setLabel("Abrir Sesi\u00f3n").build());

        // Callback.
        BusProvider.getInstance().post(new TransitionEvent(TransitionEvent.TransitionEventType.LOGIN));
    }

}
