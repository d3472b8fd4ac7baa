/*
 * Menu action for a link opened inside the app, built either from a menu option or from a bare
 * link and name. When built from a menu option that needs login and no user is stored, execute
 * stops there. Otherwise it takes the option's link in preference to the bare one and checks that
 * it has text.
 */
package es.talvera.android.oneclick.action.impl;

import android.content.Context;

import es.talvera.android.oneclick.action.Action;
import es.talvera.android.oneclick.action.exception.LoginException;
import es.talvera.android.oneclick.pojo.menu.MenuOption;
import es.talvera.android.oneclick.util.LoginUtils;
import es.talvera.android.oneclick.util.StringUtils;

public class WebIn implements Action {

  private Context context;
  private String name;
  private String link;

  /**
   * The name comes from the option text and link stays null, so execute reads the link from the
   * option itself.
   */
  public WebIn(Context context, MenuOption menuOption) {
    this.context = context;
    this.menuOption = menuOption;
    this.name = menuOption.getText();
    this.link = null;
  }
  
  public WebIn(Context context, String link, String name) {
    this.context = context;
    this.menuOption = null;
    this.link = link;
    this.name = name;
  }

  private MenuOption menuOption;

  @Override
  public void execute() {
    try {
      // Login
      if(this.menuOption != null && this.menuOption.getNeedLogin() && !LoginUtils.isUserLogged(context))
        throw new LoginException();

      String doLink = (this.menuOption != null)
          ? this.menuOption.getLink()
          : this.link;
      
      if (StringUtils.hasText(doLink)) {
      }
    } catch (LoginException e) {
    }
  }

}
