package es.talvera.android.oneclick.ws.exception;

/**
 * Web-service failure type with no fields beyond its unchecked base.
 */
public class WsTimeOutException extends WsException {

}
