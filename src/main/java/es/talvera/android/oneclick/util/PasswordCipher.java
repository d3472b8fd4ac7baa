/*
 * Turns a string into text that can be stored and back again. encrypt draws a new 16-byte IV on
 * every call, so the same input gives a different output each time; decrypt splits that IV off the
 * front again. Both derive the key the same way from KEY_SEED through getKey.
 */
package es.talvera.android.oneclick.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible cipher for the session values kept in preferences: AES/CBC with a fixed app key. The
 * result is Base64 of a random IV followed by the cipher bytes. Changing the key or the format
 * makes stored sessions unreadable.
 */
public abstract class PasswordCipher {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String KEY_SEED = "es.talvera.android.oneclick.PasswordCipher";
	private static final int IV_LENGTH = 16;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String encrypt(String text) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(text.getBytes(UTF8));

			// Bytes 0 to 15 hold the IV and the rest the cipher text; a 5-byte input pads to one
			// 16-byte block, giving 32 bytes, which is 44 Base64 characters.
			byte[] result = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, result, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			// NO_WRAP keeps the output on one line, and decrypt decodes with the same flag.
			return Base64.encodeToString(result, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// AES/CBC is always available on the platform
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns "" for text that is not a value made by encrypt (e.g. "" for a missing key).
	 */
	public static String decrypt(String text) {
		try {
			byte[] data = Base64.decode(text, Base64.NO_WRAP);
			// Sixteen bytes or fewer cannot hold an IV plus at least one block, so such input is
			// rejected without running the cipher.
			if (data.length <= IV_LENGTH) {
				return "";
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(Arrays.copyOf(data, IV_LENGTH)));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), UTF8);
		} catch (Exception e) {
			return "";
		}
	}

	private static SecretKeySpec getKey() throws GeneralSecurityException {
		// The key is the first 16 bytes of the seed's SHA-256 hash, which makes it an AES-128 key.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(UTF8));
		return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}
}
