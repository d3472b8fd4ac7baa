/*
 * Turns a header back-button tap into the Activity's own back handling: on each execute the stored
 * context is cast to Activity and its onBackPressed is called.
 */
package es.talvera.android.oneclick.action.impl;

import android.app.Activity;
import android.content.Context;

import es.talvera.android.oneclick.action.Action;

/**
 * Action for the header back button.
 */
public class HeaderBackButton implements Action {

    private Context context;

    public HeaderBackButton(Context context) {
        this.context = context;
    }

    /**
     * The context must be an Activity, or execute() throws ClassCastException.
     */
    @Override
    public void execute() {
        ((Activity)context).onBackPressed();
    }

}
