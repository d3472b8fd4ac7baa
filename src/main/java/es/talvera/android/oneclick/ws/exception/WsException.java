/*
 * Unchecked base of the web-service exceptions, so callers need not declare them.
 */
package es.talvera.android.oneclick.ws.exception;

public abstract class WsException extends RuntimeException {

}
