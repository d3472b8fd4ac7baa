/*
 * Enumerates three identifier types: mac, ip and clientid.
 */
package es.talvera.android.oneclick.enums.schamanws;

public enum IdentifierType {

    mac, ip, clientid;

}
