/*
 * Enumerates the five action types, with lowercase constant names as written.
 */
package es.talvera.android.oneclick.enums.schamanws;

public enum ActionType {

    info, button, config, tutorial, deeplink;

}
