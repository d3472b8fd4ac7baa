/*
 * Turns a clicked view or a menu option into an Action for the caller to execute, or null when
 * nothing matches. Menu bar items are resolved by the type of their MenuOption, and other views by
 * their resource id. Both overloads map web_in, web_out and native_out the same way. For web_in
 * they first store the option in Session as the current menu option, then build the WebIn action.
 */
package es.talvera.android.oneclick.action;

import android.content.Context;
import android.view.View;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.action.impl.BotNextPage;
import es.talvera.android.oneclick.action.impl.BotShowSlide;
import es.talvera.android.oneclick.action.impl.HeaderBackButton;
import es.talvera.android.oneclick.action.impl.NativeOut;
import es.talvera.android.oneclick.action.impl.Report;
import es.talvera.android.oneclick.action.impl.SlideOptAbrirSesion;
import es.talvera.android.oneclick.action.impl.SlideOptCerrarSesion;
import es.talvera.android.oneclick.action.impl.SlideOptDirecciones;
import es.talvera.android.oneclick.action.impl.SlideOptFaq;
import es.talvera.android.oneclick.action.impl.SlideOptSugerencias;
import es.talvera.android.oneclick.action.impl.WebIn;
import es.talvera.android.oneclick.action.impl.WebOut;
import es.talvera.android.oneclick.pojo.menu.MenuOption;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.view.MenuBarItemView;

/**
 * Factory for creating actions from diferent sources.
 */
public class ActionFactory {

    /**
     * Returns an action instance based on a view.
     *
     * @param context context
     * @param view view
     */
    public static Action getInstance(Context context, View view) {
        // Stays null for unmatched ids and for the menu type, so callers must check it before
        // calling execute.
        Action action = null;
        // Menu bar items are tested before the id switch, so their view id is never looked at.
        if (view instanceof MenuBarItemView) {
            MenuBarItemView menuBarItemView = (MenuBarItemView)view;
            MenuOption menuOption = menuBarItemView.getMenuOption();
            switch (menuOption.getType()) {
                case web_in:
                    // The option is stored in Session before the WebIn action exists, so it stays
                    // set even if the caller never executes the action.
                    Session.getInstance().setCurrentMenuOption(menuOption);
                    action = new WebIn(context, menuOption);
                    break;
                case web_out:
                    action = new WebOut(context, menuOption);
                    break;
                case native_out:
                    action = new NativeOut(context, menuOption);
                    break;
                case menu:
                    // A menu option has no action of its own. The click goes to the item's spinner
                    // right here rather than in execute, and null is returned.
                    menuBarItemView.getSpinner().performClick();
                    break;
            }
        } else {
            // Componentes genéricos.
            switch (view.getId()) {
                // Covers generic header, slide panel and menu bar controls; some actions take the
                // context and others are built without it.
                case R.id.headerBackButton:
                    action = new HeaderBackButton(context);
                    break;
                case R.id.slideOptDirecciones:
                    action = new SlideOptDirecciones(context);
                    break;
                case R.id.slideOptAbrirSesion:
                    action = new SlideOptAbrirSesion();
                    break;
                case R.id.slideOptCerrarSesion:
                    action = new SlideOptCerrarSesion(context);
                    break;
                case R.id.slideOptSugerencias:
                    action = new SlideOptSugerencias();
                    break;
                case R.id.slideOptFaq:
                    action = new SlideOptFaq();
                    break;
                // The version entry yields a Report, which only opens the debug tools after
                // repeated taps.
                case R.id.slideVersion:
                    action = new Report(context);
                    break;
                case R.id.viewMenubarLeftIcon:
                    action = new BotShowSlide(context);
                    break;
                case R.id.viewMenubarRightIcon:
                    action = new BotNextPage(context);
                    break;
                default:
                    break;
            }
        }
        return action;
    }

    /**
     * Returns an action instance based on a menu option.
     *
     * @param context context
     * @param menuOption menu option
     */
    public static Action getInstance(Context context, MenuOption menuOption) {
        Action action = null;
        // Unlike the view overload, a menu type falls to default here and yields null without
        // touching any spinner.
        switch (menuOption.getType()) {
            case web_in:
                Session.getInstance().setCurrentMenuOption(menuOption);
                action = new WebIn(context, menuOption);
                break;
            case web_out:
                action = new WebOut(context, menuOption);
                break;
            case native_out:
                action = new NativeOut(context, menuOption);
                break;
            default:
                break;
        }
        return action;
    }

}
