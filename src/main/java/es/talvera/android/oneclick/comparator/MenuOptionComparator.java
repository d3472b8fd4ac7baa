/*
 * Sorts menu options by ascending position, using the natural ordering of the value getPosition
 * returns.
 */
package es.talvera.android.oneclick.comparator;

import es.talvera.android.oneclick.pojo.menu.MenuOption;

import java.util.Comparator;

public class MenuOptionComparator implements Comparator<MenuOption> {

    @Override
    public int compare(MenuOption mo1, MenuOption mo2) {
        return mo1.getPosition().compareTo(mo2.getPosition());
    }

}
