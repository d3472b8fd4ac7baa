/*
 * Enumerates three message types: error, warning and info.
 */
package es.talvera.android.oneclick.enums.schamanws;

public enum MessageType {

    error,
    warning,
    info;
}
