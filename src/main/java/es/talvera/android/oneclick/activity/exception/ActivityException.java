package es.talvera.android.oneclick.activity.exception;

/**
 * Indica que, en una Activity, se ha producido un error.
 *
 */
public class ActivityException extends RuntimeException {
	/**
	 * Unchecked, so callers need not declare or catch it.
	 */
	public ActivityException(String msg) {
		super(msg);
	}
}
