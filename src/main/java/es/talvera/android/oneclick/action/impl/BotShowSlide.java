/*
 * Asks the context it was built with to open the slide panel; that context must implement
 * PanelSlideListener, or execute fails with a ClassCastException.
 */
package es.talvera.android.oneclick.action.impl;

import android.content.Context;

import es.talvera.android.oneclick.action.Action;
import es.talvera.android.oneclick.util.slide.PanelSlideListener;

/**
 * Action for showing the options slide panel.
 */
public class BotShowSlide implements Action {

    private Context context;

    public BotShowSlide(Context context) {
        this.context = context;
    }

    @Override
    public void execute() {
        ((PanelSlideListener)context).openSlide();
    }

}
