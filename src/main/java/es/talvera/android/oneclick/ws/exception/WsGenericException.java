/*
 * Web-service failure type with no fields or message beyond its unchecked base.
 */
package es.talvera.android.oneclick.ws.exception;

public class WsGenericException extends WsException {

}
