/*
 * A static wrapper whose decode passes the text and flags unchanged to the platform decoder and
 * returns its bytes.
 */
package es.talvera.android.oneclick.util;

/**
 * Base64 decoding, handed on to the platform's android.util.Base64.
 */
public abstract class Base64 {

	/**
	 * Flags as in android.util.Base64; 0 is the default alphabet with padding. Bad input throws
	 * IllegalArgumentException.
	 */
	public static byte[] decode(String str, int flags) {
		return android.util.Base64.decode(str, flags);
	}
}
