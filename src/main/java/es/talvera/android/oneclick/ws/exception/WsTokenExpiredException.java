package es.talvera.android.oneclick.ws.exception;

/**
 * Web-service failure type holding no data beyond its unchecked base.
 */
public class WsTokenExpiredException extends WsException {

}
