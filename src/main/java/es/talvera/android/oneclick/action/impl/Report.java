/*
 * Opens the debug tools in OneFragmentActivity only on the eighth execute within five seconds of
 * the first. The count and the window start are static, so they add up across the new Report built
 * for each click.
 */
package es.talvera.android.oneclick.action.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import es.talvera.android.oneclick.action.Action;
import es.talvera.android.oneclick.activity.OneFragmentActivity;
import es.talvera.android.oneclick.fragment.DebugToolsFragment;

/**
 * Action for showing the debug tools.
 */
public class Report implements Action {

    private static long counterStart = 0;
    private static int counter = 0;

    private boolean success = false;
    private Context context;

    public Report(Context context) {
        this.context = context;
    }

    @Override
    public void execute() {
        // Solo se activa si se pulsa 8 veces en 5 segundos.
        if (counterStart == 0) {
            // A counterStart of zero means no window is open yet.
            counterStart = System.currentTimeMillis();
            counter = 1;
        } else if (System.currentTimeMillis() - counterStart < 5000) {
            counter++;
            // Eight taps between 0 and 4,900 ms launch it; a ninth tap in that window only counts.
            if (counter == 8) {
                Intent debugToolsIntent = new Intent(context, OneFragmentActivity.class);
                debugToolsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                debugToolsIntent.putExtra("class", DebugToolsFragment.class);
                debugToolsIntent.putExtra("fgArgs", new Bundle());
                context.startActivity(debugToolsIntent);
                success = true;
            }
        } else {
            // Once five seconds have passed, this tap restarts the window as tap one.
            counterStart = System.currentTimeMillis();
            counter = 1;
        }
    }

    public boolean success() {
        return success;
    }
}
