/*
 * Web-service failure type carrying no data beyond its unchecked base.
 */
package es.talvera.android.oneclick.ws.exception;

public class WsNoTokenFoundException extends WsException {

}
