package es.talvera.android.oneclick.util.botonera;

import es.talvera.android.oneclick.enums.menu.MenuOptionType;
import es.talvera.android.oneclick.pojo.menu.MenuOption;
import es.talvera.android.oneclick.singleton.MenuBar;

public abstract class BotoneraUtils {


    /**
     * Depth-first search in pre-order. A node of type web_in or native_in is returned as it is,
     * without looking at its children. Otherwise its shown children are searched in order. Returns
     * null when nothing in this subtree matches.
     */
    private static MenuOption findFirstVisibleOption (MenuOption menuOption) {

        if ((menuOption.getType() == MenuOptionType.web_in) || (menuOption.getType() == MenuOptionType.native_in)) { // Si es una opción del menú a mostrar...
            return(menuOption);
        }

        // Hace lo propio con sus opciones a mostrar...
        for (MenuOption childOption : menuOption.getSubmenuOptionsToShow()) {
            MenuOption aux;
            // The first child subtree that has a match wins, so list order decides which option is
            // chosen.
            if ((aux = findFirstVisibleOption(childOption)) != null) {
                return(aux);
            }
        }

        // Si no encuentra una opción a mostrar, devuelve null...
        return(null);
    }


    /**
     * Checks the bar's shown items in order and returns the first web_in or native_in option found
     * in any of them, or null when there is none.
     */
    public static MenuOption findFirstVisibleOption () {

        MenuOption aux;

        // Recorre las opciones de la barra...
        for (MenuOption menuOption: MenuBar.getInstance().getMenu().getMenuItemsToShow()) {

            aux = findFirstVisibleOption(menuOption);
            if ( aux != null)
                return(aux);
        }

        return(null);
    }


}
