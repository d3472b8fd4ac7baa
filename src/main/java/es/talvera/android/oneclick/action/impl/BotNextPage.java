/*
 * Forwards a next-page request to the context it was built with; that context must implement
 * BotoneraListener, or execute fails with a ClassCastException.
 */
package es.talvera.android.oneclick.action.impl;

import android.content.Context;

import es.talvera.android.oneclick.action.Action;
import es.talvera.android.oneclick.util.botonera.BotoneraListener;

/**
 * Action for moving to the next page.
 */
public class BotNextPage implements Action {

    private Context context;

    public BotNextPage(Context context) {
        this.context = context;
    }

    @Override
    public void execute() {
        ((BotoneraListener)context).botNextPage();
    }

}
