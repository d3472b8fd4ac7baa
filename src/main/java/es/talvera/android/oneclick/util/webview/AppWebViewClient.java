/*
 * Shows the given progress dialog when the first page load starts and dismisses it when a page
 * finishes, unless onDestroyView has been called. Later loads never reopen it, because
 * firstTimeShowed is set on the first onPageStarted.
 */
package es.talvera.android.oneclick.util.webview;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AppWebViewClient extends WebViewClient {

	private ProgressDialog progressDialog;
	/**
	 * Set after the first onPageStarted call whether or not the dialog was shown.
	 */
	private boolean firstTimeShowed = false;
	/**
	 * Once onDestroyView sets this, neither callback shows or dismisses the dialog.
	 */
	private boolean onDestroyed = false;

	public AppWebViewClient(ProgressDialog progressDialog) {
		super();
		this.progressDialog = progressDialog;
	}

	public void onDestroyView() {
		onDestroyed = true;
	}

	/**
	 * Show a progress dialog during the loading of the webview, only on the first page load.
	 */
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (!firstTimeShowed && !progressDialog.isShowing() && !onDestroyed) {
			progressDialog.show();
		}
		firstTimeShowed = true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (!onDestroyed) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

}
