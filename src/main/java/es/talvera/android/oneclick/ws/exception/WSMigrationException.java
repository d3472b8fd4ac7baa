/*
 * Response exception subtype that passes its code, header and message straight to
 * WsResponseException.
 */
package es.talvera.android.oneclick.ws.exception;

public class WSMigrationException extends WsResponseException {

    public WSMigrationException(String code, String header, String message) {
        super(code, header, message);
    }

}
