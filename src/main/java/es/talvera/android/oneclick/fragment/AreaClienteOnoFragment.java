/*
 * Shows a customer-area site in a WebView inside its host activity, with a toolbar to close,
 * reload, go back and go forward. When the fragment resumes or reloads, ShowWebInTask checks
 * connectivity. If login checking is on, it then logs in through WebService with the stored user,
 * and the web service callback runs LoadUrlTask, which checks connectivity again and calls
 * loadUrl. loadUrl either posts stored credentials into a templated query or loads the address
 * plus an optional destination. The fields urlLoaded, needRefresh and lastTime decide whether a
 * resume reloads the page. Every exit sets a result code on the host activity before finishing it.
 */
package es.talvera.android.oneclick.fragment;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.listener.OnBackClickListener;
import es.talvera.android.oneclick.pojo.loginapp.UserLogged;
import es.talvera.android.oneclick.singleton.WebService;
import es.talvera.android.oneclick.util.ConnectivityUtils;
import es.talvera.android.oneclick.util.LoginUtils;
import es.talvera.android.oneclick.util.StringUtils;
import es.talvera.android.oneclick.util.VersionUtils;
import es.talvera.android.oneclick.util.bus.BusProvider;
import es.talvera.android.oneclick.util.bus.TransitionEvent;
import es.talvera.android.oneclick.util.modalpanel.ModalPanelUtils;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogConfirmListener;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogInfoListener;
import es.talvera.android.oneclick.util.webview.AppWebViewClient;
import es.talvera.android.oneclick.ws.exception.WsException;
import es.talvera.android.oneclick.ws.exception.WsResponseException;
import es.talvera.android.oneclick.ws.listener.WebServiceListener;
import es.talvera.android.oneclick.ws.request.WsRequest;
import es.talvera.android.oneclick.ws.response.WsResponse;

import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("SetJavaScriptEnabled")
public class AreaClienteOnoFragment extends Fragment implements
			OnBackClickListener, View.OnClickListener, WebServiceListener, DialogInfoListener, DialogConfirmListener {

	/**
	 * Result codes handed to the host activity through setResult; OK_FROM_LOGIN replaces OK
	 * whenever fromLogin was set in the arguments.
	 */
	public static final int AC_ONO_RESULT_OK = 0;
	public static final int AC_ONO_RESULT_OK_FROM_LOGIN = 1;
	public static final int AC_ONO_RESULT_URLERROR = 2;
	public static final int AC_ONO_RESULT_NOTLOGINERROR = 3;
	public static final int AC_ONO_RESULT_NOTCONNERROR = 4;
	private View _rootView;
	private WebView webView;
	private ImageView toolbar_close, toolbar_prev, toolbar_reload, toolbar_next;
	private ProgressDialog pDialogMP;
	/**
	 * Only when this is true together with checkLogin does a resume inside the 300 second window
	 * log in again; it is cleared as soon as that happens.
	 */
	private boolean needRefresh = false;
	/**
	 * Time of the last pause in milliseconds; zero, as at creation or after a reload, makes the
	 * next onResumeOrReload treat the page as expired.
	 */
	private long lastTime;
	private String url;
	/**
	 * Destination appended to url, or substituted for ##dst## when ac is set; reload clears it.
	 */
	private String urlDest;
	private boolean checkLogin;
	/**
	 * Chooses a POST with credential substitution in loadUrl instead of a plain GET.
	 */
	private boolean ac;
	private boolean fromLogin;
	private AppWebViewClient webViewClient;
	/**
	 * Set by the first loadUrl; until then every resume starts ShowWebInTask.
	 */
	private boolean urlLoaded;
	/**
	 * Address fragments compared case-insensitively against each navigation; a match ends the
	 * activity with AC_ONO_RESULT_URLERROR.
	 */
	private ArrayList<String> loginerrurl;

	/**
	 * Applies settings and the download listener; runs for the inflated WebView and again for each
	 * WebView that reload creates.
	 */
	@SuppressLint("NewApi")
	private void initWebView(WebView w) {
		WebSettings webSettings = w.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setSupportMultipleWindows(true);
		if (VersionUtils.isHoneycombOrHigher()) {
			webSettings.setAllowContentAccess(true);
		}
		if (VersionUtils.isEclairMr1OrHigher()) {
			webSettings.setDomStorageEnabled(true);
		}
		webSettings.setDatabaseEnabled(true);
		if (VersionUtils.isBeforeKitKat()) {
			String sDataPath = getActivity().getDir("database", Context.MODE_PRIVATE).getPath();
			w.getSettings().setDatabasePath(sDataPath);
		}
		w.setDownloadListener(new DownloadListener() {
			@SuppressLint("NewApi")
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// The name is taken from Content-Disposition when possible: for attachment;
				// filename="bill.pdf" the split yields "bill.pdf" with quotes, which are then
				// stripped to bill.pdf.
				String filename = null;
				try {
					if (StringUtils.hasText(contentDisposition)) {
						String[] contentSplit = contentDisposition.split("filename=");
						if (contentSplit.length > 1) {
							filename = contentSplit[1].replace("filename=", "").replace("\"", "").trim();
						}
					}
				} catch (Exception e) {
				}
				if(filename == null && url != null) {
					try {
						int index = url.lastIndexOf("/");
						if(index >= 0 && index+1 < url.length())
							filename = url.substring(url.lastIndexOf("/") + 1);
					} catch (Exception e) {}
				}
				try {
					// Strips any directory part so the file lands directly in Downloads; a null
					// result becomes "unknown".
					filename = lastPathSegment(filename);
					if (filename == null) filename = "unknown";
					final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
					request.setMimeType(mimetype);
					request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
					// Forwards the WebView's cookies and user agent so the download request
					// carries the same session as the page.
					String cookies = CookieManager.getInstance().getCookie(url);
					request.addRequestHeader("cookie", cookies);
					request.addRequestHeader("User-Agent", userAgent);

					if (VersionUtils.isHoneycombOrHigher()) {
						request.allowScanningByMediaScanner();
						request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					}
					final DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
					// The enqueue runs off the UI thread; the toast covers only failures while
					// building the request.
					new Thread("Browser download") {
						@Override
						public void run() {
							manager.enqueue(request);
						}
					}.start();
				} catch(Exception e) {
					Toast.makeText(getActivity(), "No se pudo descargar el fichero", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Returns the trimmed text after the last / or \, or null for null, empty, "." or "..":
	 * "a/b\\c.txt " gives "c.txt", and "dir/" gives null.
	 */
	private static String lastPathSegment(String name) {
		if (name == null) return null;
		int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = name.substring(sep + 1).trim();
		if (base.length() == 0 || base.equals(".") || base.equals("..")) return null;
		return base;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The cookie sync manager and the default java.net cookie handler are set up only on
		// Gingerbread and later, and every later sync call is guarded by the same check.
		if (VersionUtils.isGingerbreadOrHigher()) {
			CookieSyncManager.createInstance(OneClickApp.getInstance());
			CookieHandler.setDefault(new java.net.CookieManager());
		}

		// Arguments must be present. checkLogin defaults to false, the tracking name defaults to
		// "WebIn", and loginerrurl becomes an empty list when absent so the navigation loop never
		// sees null.
		Bundle args = getArguments();
		fromLogin = args.getBoolean("webin_acfrom_login_extra");
		url = args.getString("webin_url_extra");
		checkLogin = args.getBoolean("webin_checklogin_extra", false);
		String name = "WebIn";
		if(args.containsKey("webin_name_extra")) {
			name = args.getString("webin_name_extra");
		}
		ac = args.containsKey("webin_ac_extra") && args.getBoolean("webin_ac_extra");
		loginerrurl = args.containsKey("webin_login_error_extra") ? args.getStringArrayList("webin_login_error_extra") : new ArrayList<String>();
		urlDest = args.getString("webin_url_dest_extra");
		/* Tracking: Register screen */
		TrackerAdapter t = ((OneClickApp) getActivity().getApplication()).getTracker();
		t.setScreenName(name);
		t.send(new HitBuilders.AppViewBuilder().build());
		/* Tracking: Register event */
		t.send(new HitBuilders.EventBuilder()
				.setCategory("WebIn")
				.setAction(name)
				.setLabel("Visita")
				.build());
	}

	private void initWebviewClient() {
		// Needs pDialogMP and the toolbar views, so it must run after onCreateView; it runs again
		// on every reload for the new WebView.
		webViewClient = new AppWebViewClient(pDialogMP) {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Callbacks can arrive after the activity is gone, so they return before touching
				// resources.
				if (getActivity() == null || getActivity().isFinishing()) {
					return;
				}
				super.onPageStarted(view, url, favicon);
				// showPDialog runs only if the dialog is already visible, which reapplies the
				// disabled close button.
				if (pDialogMP.isShowing()) {
					showPDialog();
				}
				// While a page loads, reload, back and forward are disabled and greyed and close
				// keeps its enabled colour.
				toolbar_reload.setEnabled(false);
				toolbar_next.setEnabled(false);
				toolbar_prev.setEnabled(false);
				toolbar_close.setColorFilter(getActivity().getResources().getColor(R.color.actoolbar_enabled), PorterDuff.Mode.SRC_IN);
				toolbar_reload.setColorFilter(getActivity().getResources().getColor(R.color.actoolbar_disabled), PorterDuff.Mode.SRC_IN);
				toolbar_next.setColorFilter(getActivity().getResources().getColor(R.color.actoolbar_disabled), PorterDuff.Mode.SRC_IN);
				toolbar_prev.setColorFilter(getActivity().getResources().getColor(R.color.actoolbar_disabled), PorterDuff.Mode.SRC_IN);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (getActivity() == null || getActivity().isFinishing()) {
					return;
				}
				super.onPageFinished(view, url);
				// dismissPDialog runs only if the dialog is no longer showing, which re-enables
				// the close button.
				if (!pDialogMP.isShowing()) {
					dismissPDialog();
				}
				// Persists cookies after every finished page.
				if (VersionUtils.isGingerbreadOrHigher()) CookieSyncManager.getInstance().sync();

				toolbar_reload.setEnabled(true);
				// Back and forward follow the history; their enabled colour is restored only when
				// the move is possible, because page start greyed them.
				toolbar_next.setEnabled(webView.canGoForward());
				toolbar_prev.setEnabled(webView.canGoBack());
				toolbar_reload.setColorFilter(getActivity().getResources().getColor(R.color.actoolbar_enabled), PorterDuff.Mode.SRC_IN);
				if (webView.canGoBack()) toolbar_prev.setColorFilter(getActivity().getResources().getColor(R.color.actoolbar_enabled), PorterDuff.Mode.SRC_IN);
				if (webView.canGoForward()) toolbar_next.setColorFilter(getActivity().getResources().getColor(R.color.actoolbar_enabled), PorterDuff.Mode.SRC_IN);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean ret = true;
				boolean error = false;
				for(String errurl:loginerrurl) {
					if(url.toLowerCase().contains(errurl.toLowerCase())) {
						error = true;
						break;
					}
				}
				if(error) {
					finishWithError(AC_ONO_RESULT_URLERROR);
				} else if(url.startsWith("market://details?") || url.startsWith("https://play.google.com/store/apps/details?")) {
					Context ctx = view.getContext();
					boolean openedInMarket = false;
					try {
						Pattern pattern = Pattern.compile(".*details\\?.*id=([^&]*).*");
						Matcher matcher = pattern.matcher(url);
						// find must succeed before group can be read; the pattern always has one
						// group.
						if(matcher.groupCount() == 1 && matcher.find()) {
							String packageName = matcher.group(1);
							ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName)));
							openedInMarket = true;
						}
					} catch(Exception ex) {}
					if(!openedInMarket) {
						try {
							view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							openedInMarket = true;
						} catch(Exception ex) {}
					}					
					ret = openedInMarket;
				} else {
					ret = false;
				}
				return ret;
			}
		};
		webView.setWebViewClient(webViewClient);
		// With multiple windows enabled, a new-window request loads the link under the last hit
		// test into this same WebView, and returning false creates no window.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				WebView.HitTestResult result = view.getHitTestResult();
				webView.loadUrl(result.getExtra());
				return false;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The root view is kept across view recreations so the WebView keeps its page; when
		// reused, it is first detached from its old parent so it can be added again.
		if (_rootView == null) {
			_rootView = inflater.inflate(R.layout.fragment_onoac, container, false);

			webView = (WebView) _rootView.findViewById(R.id.toolbar_webview);

			initWebView(webView);

			pDialogMP = new ProgressDialog(inflater.getContext());
			pDialogMP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialogMP.setMessage(getResources().getString(R.string.progress));
			// The spinner does not dim the page and can be cancelled with back or an outside
			// touch.
			pDialogMP.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			pDialogMP.setCancelable(true);
			pDialogMP.setCanceledOnTouchOutside(true);

			toolbar_close = (ImageView) _rootView.findViewById(R.id.toolbar_close);
			toolbar_reload = (ImageView) _rootView.findViewById(R.id.toolbar_reload);
			toolbar_prev = (ImageView) _rootView.findViewById(R.id.toolbar_previous);
			toolbar_next = (ImageView) _rootView.findViewById(R.id.toolbar_next);		
			toolbar_close.setColorFilter(getActivity().getResources().getColor(R.color.actoolbar_enabled), PorterDuff.Mode.SRC_IN);		
			toolbar_close.setOnClickListener(this);
			toolbar_reload.setOnClickListener(this);
			toolbar_prev.setOnClickListener(this);
			toolbar_next.setOnClickListener(this);
		} else if (_rootView.getParent() != null) { // Detach this view
			((ViewGroup) _rootView.getParent()).removeView(_rootView);
		}

		return _rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Runs after onCreateView, so the dialog and toolbar views that the client uses already
		// exist.
		initWebviewClient();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Null when onActivityCreated never ran.
		if(webViewClient != null) {
			webViewClient.onDestroyView();
		}
	}

	public void loadUrl() {
		urlLoaded = true;
		if(ac) {
			// An address without a query part is posted whole, with no parameters
			String urlbase = url.contains("?") ? url.substring(0, url.indexOf("?")) : url;
			String params = url.contains("?") ? url.substring(url.indexOf("?")+1, url.length()) : "";
			UserLogged userLogged = LoginUtils.getUserLogged(getActivity());
			if(userLogged != null) {
				// The stored values are form-encoded, as the body is
				if(params.contains("##usr##")) 
					params = params.replace("##usr##", Uri.encode(userLogged.getUser()));
				if(params.contains("##pwd##")) 
					params = params.replace("##pwd##", Uri.encode(userLogged.getPasswd()));
				// With no destination the ##dst## marker is left in the body unchanged.
				if(params.contains("##dst##") && StringUtils.hasText(urlDest)) 
					params = params.replace("##dst##", urlDest);
				// getBytes uses the platform default charset.
				webView.postUrl(urlbase, params.getBytes());
			}
		} else {
			webView.loadUrl(StringUtils.hasText(urlDest) ? url+urlDest : url);
		}
	}

	private void onResumeOrReload() {
		if (VersionUtils.isGingerbreadOrHigher()) CookieSyncManager.getInstance().startSync();
		// Reloads when more than 300 seconds have passed since the last pause (always on the first
		// resume, since lastTime starts at zero), when nothing has loaded yet, or when needRefresh
		// and checkLogin are both set.
		if (System.currentTimeMillis() - (300 * 1000) > lastTime) {
			/* expired */
			new ShowWebInTask().execute();
		} else if(!urlLoaded) {
			new ShowWebInTask().execute();
		} else if (needRefresh && checkLogin) {
			needRefresh = false;
			new ShowWebInTask().execute();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		onResumeOrReload();
	}

	@Override
	public void onPause() {
		super.onPause();		
		if (VersionUtils.isGingerbreadOrHigher()) CookieSyncManager.getInstance().stopSync();
		lastTime = System.currentTimeMillis();
	}
	
	/**
	 * Sets the code on the host activity and then finishes it; the host reads the code as its
	 * result.
	 */
	public void finishWithError(int codeError) {
		getActivity().setResult(codeError);
		getActivity().finish();
	}
	
	public void finishOK() {
		getActivity().setResult(fromLogin ? AC_ONO_RESULT_OK_FROM_LOGIN : AC_ONO_RESULT_OK);
		getActivity().finish();		
	}

	@Override
	public boolean onActivityBackClick() {
		finishOK();		
		return false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.toolbar_close:
			finishOK();
			break;
		case R.id.toolbar_reload:
			/* Borramos los destinos cacheados */
			urlDest = null;
			getArguments().remove("webin_url_dest_extra");
			if (VersionUtils.isGingerbreadOrHigher()) {
				CookieSyncManager.getInstance().stopSync();
				// All cookies are dropped so the new session starts logged out of the site.
				CookieManager.getInstance().removeAllCookie();
			}
			// Zero forces onResumeOrReload below to start ShowWebInTask.
			lastTime = 0;
			ViewGroup parent = (ViewGroup) webView.getParent();
			parent.removeView(webView);
			// A fresh WebView replaces the old one at index 0 with full size and weight 1, and
			// settings and client are rebuilt for it.
			webView = new WebView(getActivity());
			webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			parent.addView(webView, 0);
			initWebView(webView);			
			initWebviewClient();
			// Close stays disabled until a page finishes or the task ends.
			toolbar_close.setEnabled(false);
			toolbar_close.setColorFilter(getActivity().getResources().getColor(R.color.actoolbar_disabled), PorterDuff.Mode.SRC_IN);
			onResumeOrReload();
			break;
		case R.id.toolbar_previous:
			if (webView.canGoBack()) webView.goBack();
			break;
		case R.id.toolbar_next:
			if (webView.canGoForward()) webView.goForward();
			break;
		}		
	}

	@Override
	public void onRequestDone(WsResponse wsResponse) {
		new LoadUrlTask().execute();		
	}
	
	@Override
	public void onRequestError(WsRequest wsRequest, WsException wsException) {
		String headerText = null;
		if(wsException instanceof WsResponseException &&
				StringUtils.hasText(((WsResponseException) wsException).getHeader()))
			headerText = ((WsResponseException) wsException).getHeader();
		else
			headerText = getActivity().getResources().getString(R.string.error);

		String contentText = null;
		if(wsException instanceof WsResponseException &&
				StringUtils.hasText(wsException.getMessage()))
			contentText = wsException.getMessage();
		else
			contentText = getActivity().getResources().getString(R.string.schamanws_genericerror);

		WsResponseException.ERROR_CODES errorCode = null;
		if(wsException instanceof WsResponseException)
			errorCode = ((WsResponseException) wsException).getCode();

		Boolean toLogin = errorCode != null && 
				(errorCode == WsResponseException.ERROR_CODES.ERRLOG || errorCode == WsResponseException.ERROR_CODES.ERRMIG);

		showOnRequestFailedMsg(headerText, contentText, toLogin);
	}

	private void showOnRequestFailedMsg(final String headerText, final String contentText, Boolean gotoLogin) {
		// Nothing is shown once the activity is finishing.
		if (!getActivity().isFinishing()) {
			pDialogMP.dismiss();
			if(gotoLogin) {				
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Posted to the UI thread, since the web service callback thread is not
						// known here.
						ModalPanelUtils.showUpdateAppMP(0, getActivity(), headerText, contentText, AreaClienteOnoFragment.this);
					}
				});
			} else {
				ModalPanelUtils.showInfoMP(getActivity(), headerText, contentText, true, false, this);
			}
		}
	}
	
	@Override
	public void onDialogConfirmClick(Integer idDialog, Boolean value) {
		if(value) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=es.vodafone.mobile.mivodafone")));	    		
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=es.vodafone.mobile.mivodafone")));
			}
		}
		BusProvider.getInstance().post(new TransitionEvent(TransitionEvent.TransitionEventType.LOGIN));
		getActivity().finish();
		LoginUtils.removeUserLogged(getActivity());
	}

	@Override
	public void onDialogInfoClick(int requestCode) {
		BusProvider.getInstance().post(new TransitionEvent(TransitionEvent.TransitionEventType.LOGIN));
		getActivity().finish();
		LoginUtils.removeUserLogged(getActivity());
	}
	
	private void gotoNoConnection() {
		finishWithError(AC_ONO_RESULT_NOTCONNERROR);
	}

	private void gotoLogin() {
		finishWithError(AC_ONO_RESULT_NOTLOGINERROR);
	}
	
	/**
	 * Showing and dismissing the spinner also lock and unlock close, so close cannot be pressed
	 * while loading.
	 */
	private void showPDialog() {
		pDialogMP.show();
		toolbar_close.setEnabled(false);
		toolbar_close.setColorFilter(getActivity().getResources().getColor(R.color.actoolbar_disabled), PorterDuff.Mode.SRC_IN);
	}

	private void dismissPDialog() {
		pDialogMP.dismiss();
		toolbar_close.setEnabled(true);
		toolbar_close.setColorFilter(getActivity().getResources().getColor(R.color.actoolbar_enabled), PorterDuff.Mode.SRC_IN);
	}
	

	/**
	 * Second connectivity check, run after a successful login; without a connection it finishes
	 * with AC_ONO_RESULT_NOTCONNERROR.
	 */
	private class LoadUrlTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// Check the connectivity before loading the URL.
			return ConnectivityUtils.isThereConnectivity();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The activity may have finished while the check ran in the background.
			if(getActivity() == null || getActivity().isFinishing()) {
				return;
			}
			if(result) {
				loadUrl();
			} else {
				dismissPDialog();
				gotoNoConnection();
			}			
		}
	}
	
	
	/**
	 * The spinner is shown before the background check. With checkLogin and a stored user, it is
	 * shown again while a login request goes out with this fragment as listener. With checkLogin
	 * but no stored user, the task finishes with AC_ONO_RESULT_NOTLOGINERROR. Otherwise loadUrl
	 * runs directly.
	 */
	private class ShowWebInTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			showPDialog();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			return ConnectivityUtils.isThereConnectivity();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(getActivity() == null || getActivity().isFinishing()) {
				return;
			}
			dismissPDialog();
			if(result) {
				if(checkLogin) {
					UserLogged userLogged = LoginUtils.getUserLogged(getActivity());
					if(userLogged != null) {
						showPDialog();
						WebService.getInstance().login(
								getActivity(),
								userLogged.getUser(),
								userLogged.getPasswd(),
								AreaClienteOnoFragment.this,
								false);
					} else {
						gotoLogin();
					}					
				} else {
					loadUrl();
				}
			} else {
				gotoNoConnection();
			}			
		}
	}
	
}
