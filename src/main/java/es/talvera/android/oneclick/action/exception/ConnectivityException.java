package es.talvera.android.oneclick.action.exception;

/**
 * Connectivity exception.
 *
 */
public class ConnectivityException extends RuntimeException {

}
