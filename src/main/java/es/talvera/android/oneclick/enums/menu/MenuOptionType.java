/*
 * Enumerates the five menu option types, with lowercase constant names as written.
 */
package es.talvera.android.oneclick.enums.menu;

public enum MenuOptionType {

    web_in, web_out, native_in, native_out, menu;

}
