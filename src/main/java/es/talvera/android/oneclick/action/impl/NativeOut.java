/*
 * Launches another app's activity named inside a menu option's link, after logging a NativeOut
 * analytics event with the option text. The link must mention both androidId and androidActivity.
 * It is split on '&', and each value is taken after the first '='. When the target activity cannot
 * be found, the parsed androidId goes to MarketUtils.lauchMarket instead.
 */
package es.talvera.android.oneclick.action.impl;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.HitBuilders;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.action.Action;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.pojo.menu.MenuOption;
import es.talvera.android.oneclick.util.MarketUtils;
import es.talvera.android.oneclick.util.StringUtils;

/**
 * Native activity out link.
 */
public class NativeOut implements Action {

    private Context context;
    private MenuOption menuOption;

    public NativeOut(Context context, MenuOption menuOption) {
        this.context = context;
        this.menuOption = menuOption;
    }

    @Override
    public void execute() {
        TrackerAdapter t = OneClickApp.getInstance().getTracker();
        // The event is sent on every execute, even when the link does not qualify and nothing is
        // launched.
        t.send(new HitBuilders.EventBuilder()
                .setCategory("NativeOut")
                .setAction(menuOption.getText())
                .setLabel("Visita").build());
        String androidId = "";
        String androidActivity = "";

        try {
            // The key checks ignore case, so 'AndroidId' matches too; a link missing either key
            // does nothing.
            if (StringUtils.hasText(menuOption.getLink())
                    && menuOption.getLink().toLowerCase().contains("androidid")
                    && menuOption.getLink().toLowerCase().contains("androidactivity")) {
                // Link con parámetros "androidId=...&androidActivity=...".
                String[] params = menuOption.getLink().split("&");
                for (String param : params) {
                    if (param.toLowerCase().contains("androidid")) {
                        // For 'androidId=pkg&androidActivity=pkg.Main' this yields 'pkg' and
                        // 'pkg.Main'. In a part with no '=', indexOf returns -1, so the whole part
                        // is kept.
                        androidId = param.substring(param.indexOf("=") + 1, param.length());
                    } else if (param.toLowerCase().contains("androidactivity")) {
                        androidActivity = param.substring(param.indexOf("=") + 1, param.length());
                    }
                }
                // Nuevo intent para lanzar la actividad nativa.
                Intent launch_intent = new Intent();
                launch_intent.setComponent(new ComponentName(androidId, androidActivity));
                // NEW_TASK lets startActivity run from a context that is not an activity.
                launch_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launch_intent);
            }
        } catch (ActivityNotFoundException e) {
            // La app no está instalada.
            MarketUtils.lauchMarket(context, androidId);
        }
    }

}
