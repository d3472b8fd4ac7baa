/*
 * Loads four typefaces from the assets once, on the first getInstance call, and keeps them for the
 * life of the process. The static setters let a TextView take a face without the caller holding
 * the instance. The asset paths come from Constants, so a missing asset makes createFromAsset fail
 * inside the constructor on first use.
 */
package es.talvera.android.oneclick.singleton;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import es.talvera.android.oneclick.util.Constants;

/**
 * The app's typefaces, loaded once from the assets.
 */
public class Fonts {

	private static Fonts INSTANCE = null;

	private Typeface trebucFont;
	private Typeface trebucBoldFont;
	private Typeface verdanaFont;
	private Typeface verdanaBoldFont;

	private Fonts(Context context) {
		trebucFont = Typeface.createFromAsset(context.getAssets(), Constants.TREBUCHET);
		trebucBoldFont = Typeface.createFromAsset(context.getAssets(), Constants.TREBUCHET_BOLD);
		verdanaFont = Typeface.createFromAsset(context.getAssets(), Constants.VERDANA);
		verdanaBoldFont = Typeface.createFromAsset(context.getAssets(), Constants.VERDANA_BOLD);
	}

	public static synchronized Fonts getInstance(Context context) {
		// Synchronized so that concurrent first calls create only one instance; after that, the
		// context passed in is ignored.
		if (INSTANCE == null) {
			// The application context, so no activity is kept
			INSTANCE = new Fonts(context.getApplicationContext());
		}
		return INSTANCE;
	}

	public static void setVerdanaFont(TextView textView) {
		// Passes the view's own context; getInstance reduces it to the application context before
		// anything is stored.
		textView.setTypeface(getInstance(textView.getContext()).getVerdanaFont());
	}

	public static void setVerdanaBoldFont(TextView textView) {
		textView.setTypeface(getInstance(textView.getContext()).getVerdanaBoldFont());
	}

	public Typeface getTrebucFont() {
		return trebucFont;
	}

	public Typeface getTrebucBoldFont() {
		return trebucBoldFont;
	}

	public Typeface getVerdanaFont() {
		return verdanaFont;
	}

	public Typeface getVerdanaBoldFont() {
		return verdanaBoldFont;
	}
}
