/*
 * Enumerates the two component download types, named wifi and always.
 */
package es.talvera.android.oneclick.enums.schamanws;

public enum ComponentDownloadType {

    wifi, always;

}
