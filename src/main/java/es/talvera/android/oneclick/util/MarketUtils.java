/*
 * Opens an app's store listing: first through the store app's own scheme, then, if no activity
 * handles that, as a web page in a browser. Both intents get FLAG_ACTIVITY_NEW_TASK.
 */
package es.talvera.android.oneclick.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public abstract class MarketUtils {

	/**
	 * Opens the store page of this app.
	 */
	public static void lauchMarket(Context context) {
		lauchMarket(context, context.getPackageName());
	}

	/**
	 * Opens the store page of the given package. Without a store app, the https page is opened.
	 */
	public static void lauchMarket(Context context, String packageName) {
		try {
			context.startActivity(newViewIntent("market://details?id=" + packageName));
		} catch (ActivityNotFoundException e) {
			// If no browser is installed either, this second ActivityNotFoundException propagates
			// to the caller.
			context.startActivity(newViewIntent("https://play.google.com/store/apps/details?id=" + packageName));
		}
	}

	private static Intent newViewIntent(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The context may not be an Activity
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
