/*
 * Opens a menu option's link outside the app with a view intent, then records an analytics event
 * with category WebOut, the option text as the action and the label Visita.
 */
package es.talvera.android.oneclick.action.impl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.analytics.HitBuilders;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.action.Action;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.pojo.menu.MenuOption;

public class WebOut implements Action {

  private Context context;
  private MenuOption menuOption;

  public WebOut(Context context, MenuOption menuOption) {
    this.context = context;
    this.menuOption = menuOption;
  }

  @Override
  public void execute() {
    // startActivity throws if no installed app can view the parsed link, and in that case no
    // analytics event is sent.
    this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.menuOption.getLink())));
    TrackerAdapter t = OneClickApp.getInstance().getTracker();
    t.send(
        new HitBuilders.EventBuilder()
            .setCategory("WebOut")
            .setAction(this.menuOption.getText())
            .setLabel("Visita")
            .build());
  }

}
