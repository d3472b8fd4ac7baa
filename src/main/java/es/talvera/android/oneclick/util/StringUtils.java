/*
 * Two string helpers: a check for blank text, and reading a whole asset into a string.
 */
package es.talvera.android.oneclick.util;

import android.content.Context;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

public abstract class StringUtils {

	/**
	 * True if the text is not null and holds at least one non-whitespace character.
	 */
	public static boolean hasText(String text) {
		if (text != null) {
			for (int i = 0; i < text.length(); i++) {
				// null, "" and " \t\n" all give false; " a" gives true as soon as it reaches the
				// 'a'.
				if (!Character.isWhitespace(text.charAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reads a whole asset as UTF-8 text.
	 */
	public static String readAssetsFileToString(Context context, String fileName) throws IOException {
		InputStream is = context.getAssets().open(fileName);
		try {
			return IOUtils.toString(is, "UTF-8");
		} finally {
			// closeQuietly runs on both success and failure, while an IOException from open or
			// toString still reaches the caller.
			IOUtils.closeQuietly(is);
		}
	}
}
