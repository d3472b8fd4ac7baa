/*
 * Models a menu that is loaded from JSON and written back to it. Top-level options go through
 * addMenuItem into the submenu of a root MenuOption. They are then read, sorted, relinked to local
 * icons or serialized from that same list. toJSONString builds the text by hand, one top-level
 * option at a time, telling each option whether a comma must come before it.
 */
package es.talvera.android.oneclick.pojo.menu;

import es.talvera.android.oneclick.comparator.MenuOptionComparator;
import es.talvera.android.oneclick.util.Constants;

import java.util.Collections;
import java.util.List;

/**
 * The menu bar: its name, version, update flag and top-level options. The top-level options are
 * kept as the submenu of a hidden root option, so the visible list follows the same rule as any
 * submenu (see MenuOption.getSubmenuOptionsToShow).
 */
public class Menu {

    private String nombre;
    private Integer version;
    private Boolean update;

    // Raíz oculta cuyo submenú son las opciones de primer nivel
    private MenuOption root;

    public Menu() {
        // The root gets null as its constructor argument. It is never serialized itself; only its
        // submenu is.
        this.root = new MenuOption(null);
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public void setUpdate(Boolean update) {
        this.update = update;
    }

    public void addMenuItem(MenuOption menuOption) {
        this.root.addSubmenuOption(menuOption);
    }

    public List<MenuOption> getMenuItems() {
        return this.root.getSubmenuOptions();
    }

    /**
     * Built and cached on the first call, like any submenu, so every item must be added before.
     */
    public List<MenuOption> getMenuItemsToShow() {
        return this.root.getSubmenuOptionsToShow();
    }

    /**
     * Sorts the top-level options by position.
     */
    public void sortMenuItems() {
        // Collections.sort reorders the list that getMenuItems returns. Sort before calling
        // getMenuItemsToShow, since that list is built only once.
        Collections.sort(this.getMenuItems(), new MenuOptionComparator());
    }

    public void iconsLinkToLocal() {
        for (MenuOption menuOption : this.getMenuItems()) {
            menuOption.iconsLinkToLocal();
        }
    }

    /**
     * Writes the menu in the format MenuBar reads back. Each top-level option is followed by its
     * descendants, flattened, as MenuOption.toJSONString writes them.
     */
    public String toJSONString() {
        StringBuilder sbResult = new StringBuilder();

        sbResult.append("{");
        sbResult.append("\"" + Constants.JSON_MENU_NOMBRE_KEY + "\":" + "\"" + this.nombre + "\",");
        // A null version prints as the word null. update must be non-null by this point, because
        // the next line unboxes it.
        sbResult.append("\"" + Constants.JSON_MENU_VERSION_KEY + "\":" + this.version + ",");
        // Booleans are written as 1 or 0, as MenuBar reads them.
        sbResult.append("\"" + Constants.JSON_MENU_UPDATE_KEY + "\":" + (this.update ? 1 : 0) + ",");
        sbResult.append("\"" + Constants.JSON_MENU_ELEMENTS_KEY + "\":[");

        List<MenuOption> menuItems = this.getMenuItems();
        for (int i = 0; i < menuItems.size(); i++) {
            // i > 0 asks for a leading comma on every element after the first, so the array gets
            // separators with no trailing one. Top-level options pass null as the second argument.
            sbResult.append(menuItems.get(i).toJSONString(i > 0, null));
        }

        sbResult.append("]}");

        return sbResult.toString();
    }
}
