/*
 * Unchecked exception type with no fields or constructors of its own.
 */
package es.talvera.android.oneclick.action.exception;

public class LoginException extends RuntimeException {

}
