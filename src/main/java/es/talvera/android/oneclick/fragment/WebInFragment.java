/*
 * Shows one configured web address inside a WebView, loading it either as a plain GET or by
 * POSTing its query part with the stored user's credentials filled in. onCreate reads the
 * arguments and sends analytics hits. onCreateView builds the WebView, its download handling and a
 * spinner dialog once, then reuses them. onActivityCreated attaches clients that react to
 * login-error addresses, store links, new windows and wide content. Each resume may start
 * ShowWebInTask, which checks connectivity off the main thread and then loads, chains LoadUrlTask
 * after a login check, or posts a login or no-connectivity event on the bus. The fields lastTime,
 * urlLoaded, needRefresh and urlDest decide whether a resume reloads the page.
 */
package es.talvera.android.oneclick.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.squareup.otto.Subscribe;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.base.SlideFragmentActivityBase;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.pojo.loginapp.UserLogged;
import es.talvera.android.oneclick.singleton.DeepLink;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.util.ConnectivityUtils;
import es.talvera.android.oneclick.util.LoginUtils;
import es.talvera.android.oneclick.util.ScreenUtils;
import es.talvera.android.oneclick.util.StringUtils;
import es.talvera.android.oneclick.util.VersionUtils;
import es.talvera.android.oneclick.util.bus.BusProvider;
import es.talvera.android.oneclick.util.bus.LoginEvent;
import es.talvera.android.oneclick.util.bus.TransitionEvent;
import es.talvera.android.oneclick.util.webview.AppWebViewClient;
import es.talvera.android.oneclick.view.SliderWebView;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fragment para mostrar el contenido relacionado con el WebIn
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebInFragment extends Fragment {

    // WebView
    private WebView webView;
    /**
     * Created in onActivityCreated and kept so that onDestroyView can forward to it.
     */
    private AppWebViewClient webViewClient;

    /**
     * Base address from the arguments; when it has a query part, or ac is set, loadUrl POSTs
     * instead of loading it directly.
     */
    private String url;
    /**
     * Set in onPause and refresh; onResume reloads once more than five minutes have passed since
     * then, and its initial zero makes the first resume always reload.
     */
    private long lastTime;
    /**
     * When true, the page is loaded only after a stored user is found; otherwise a login event is
     * posted.
     */
    private boolean checkLogin;
    /**
     * Set by a not-logged-in LoginEvent and consumed by onResume only while checkLogin is true.
     */
    private boolean needRefresh = false;

    /**
     * Shown by ShowWebInTask, shown again before LoadUrlTask, and handed to AppWebViewClient.
     */
    private ProgressDialog pDialogMP; //Progress Dialog

    /**
     * Kept across onCreateView calls so the same WebView, with its loaded page and history, is
     * returned each time.
     */
    View _rootView;

    /**
     * Case-insensitive substrings; any navigation whose address contains one of them logs the user
     * out.
     */
    private ArrayList<String> loginerrurl;
    /**
     * When true, loadUrl always takes the POST path, even for an address without a query.
     */
    private boolean ac;
    /**
     * Destination taken from DeepLink on each resume; appended to the address or put in place of
     * ##dst##.
     */
    private String urlDest;
    /**
     * Set by loadUrl; while false, every resume starts ShowWebInTask.
     */
    private boolean urlLoaded;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (VersionUtils.isGingerbreadOrHigher()) {
            // The sync manager must exist before onResume and onPause call
            // CookieSyncManager.getInstance, which fails otherwise.
            CookieSyncManager.createInstance(OneClickApp.getInstance());
            CookieHandler.setDefault(new CookieManager());
        }

        // Recogemos los datos del WebIn que vienen por los argumentos
        Bundle args = this.getArguments();
        // Arguments are required: getArguments returning null would fail here, and a missing url
        // would make loadUrl fail.
        url = args.getString("webin_url_extra");
        checkLogin = args.getBoolean("webin_checklogin_extra", false);
        String name;
        // The name serves as the analytics screen name and event action, with "WebIn" as the
        // default.
        if (args.containsKey("webin_name_extra")) {
            name = args.getString("webin_name_extra");
        } else {
            name = "WebIn";
        }
        // A missing key counts as false.
        ac = (args.containsKey("webin_ac_extra")) && args.getBoolean("webin_ac_extra");
        if (args.containsKey("webin_login_error_extra"))
            loginerrurl = args.getStringArrayList("webin_login_error_extra");
        else
            loginerrurl = new ArrayList<String>();

        // Send event
        TrackerAdapter t = ((OneClickApp) getActivity().getApplication()).getTracker();
        // The hits are sent once per fragment creation, not on every resume.
        t.setScreenName(name);
        t.send(new HitBuilders.AppViewBuilder().build());
        t.send(new HitBuilders.EventBuilder().setCategory("WebIn").setAction(name)
                .setLabel("Visita").build());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered only while attached, so onLoginEvent sees LoginEvents, including the ones
        // this fragment posts, only during that time.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     *      android.view.ViewGroup, android.os.Bundle)
     */
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Do not override content!
        if (_rootView == null) {

            // Inflated only on the first call; a later call detaches the kept view from its old
            // parent, because a view can have only one parent.
            _rootView = inflater.inflate(R.layout.activity_webin, container,
                    false);

            //  WebView
            webView = (WebView) _rootView.findViewById(R.id.webinActivity_webview);

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(true);
            // With multiple windows supported, links that open a new window reach onCreateWindow
            // below.
            webSettings.setSupportMultipleWindows(true);

            if (VersionUtils.isHoneycombOrHigher()) {
                webSettings.setAllowContentAccess(true);
            }

            if (VersionUtils.isEclairMr1OrHigher()) {
                webSettings.setDomStorageEnabled(true);
            }

            webSettings.setDatabaseEnabled(true);
            // Only before KitKat is the database path set by the app; later WebView versions
            // manage that path themselves.
            if (VersionUtils.isBeforeKitKat()) {
                String sDataPath = inflater.getContext().getDir("database", Context.MODE_PRIVATE).getPath();
                webView.getSettings().setDatabasePath(sDataPath);
            }

            // WebView Download Listener. Used to download documents with the external downloader.
            webView.setDownloadListener(new DownloadListener() {
                @SuppressLint("NewApi")
                @Override
                public void onDownloadStart(final String url,
                                            final String userAgent,
                                            final String contentDisposition,
                                            final String mimetype,
                                            final long contentLength) {

                    String filename = null;

                    try {
                        if (StringUtils.hasText(contentDisposition)) {
                            // For example, attachment; filename="report.pdf" splits into two
                            // parts, and with the quotes removed and the text trimmed the name is
                            // report.pdf.
                            String[] contentSplit = contentDisposition.split("filename=");
                            if (contentSplit.length > 1) { //Has one =
                                filename = contentSplit[1];
                                filename = filename.replace("filename=", "");
                                filename = filename.replace("\"", "");
                                filename = filename.trim();
                            }
                        }
                    } catch (Exception e) {
                        // Fallback filename
                    }

                    if (filename == null && url != null) {
                        try {
                            int index = url.lastIndexOf("/");
                            if (index >= 0 && index + 1 < url.length()) {
                                filename = url.substring(url.lastIndexOf("/") + 1);
                            }
                        } catch (Exception e1) {
                            // Do nothing
                        }
                    }

                    try {
                        // Only the last path segment is kept, so the name cannot point into
                        // another directory; an empty name, "." or ".." becomes "unknown".
                        filename = lastPathSegment(filename);
                        if (filename == null) {
                            filename = "unknown";
                        }

                        // Building the request throws for schemes other than http or https, and
                        // the catch below then shows the toast.
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        request.setMimeType(mimetype);

                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

                        // Pass the WebView session cookies to the downloader
                        String cookies = android.webkit.CookieManager.getInstance().getCookie(url);
                        request.addRequestHeader("cookie", cookies);
                        request.addRequestHeader("User-Agent", userAgent);

                        // The media scanner and completion notification options exist only from
                        // Honeycomb on.
                        if (VersionUtils.isHoneycombOrHigher()) {
                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        }
                        final DownloadManager manager = (DownloadManager) getActivity()
                                .getSystemService(Context.DOWNLOAD_SERVICE);
                        // Start download in another thread
                        new Thread("Browser download") {
                            public void run() {
                                manager.enqueue(request);
                            }
                        }.start();
                    } catch (Exception e) {
                        // Reached when anything from parsing the address to starting the thread
                        // throws.
                        Toast.makeText(getActivity(), "No se pudo descargar el fichero", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // /WebView Download Listener

            //  /WebView

            // Progress dialog used to show WebIn loading
            pDialogMP = new ProgressDialog(inflater.getContext());
            // Set progress dialog style spinner
            pDialogMP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialogMP.setMessage(getResources().getString(R.string.progress));
            pDialogMP.getWindow()
                    .clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // The user can cancel the spinner with back or an outside touch; that only hides it,
            // and the running tasks still finish.
            pDialogMP.setCancelable(true);
            pDialogMP.setCanceledOnTouchOutside(true);

        } else if (_rootView.getParent() != null) { // Detach this view
            ((ViewGroup) _rootView.getParent()).removeView(_rootView);
        }

        return _rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // WebViewClient
        webViewClient = new AppWebViewClient(pDialogMP) {
            @Override
            public void onPageFinished(WebView view, String url) {
                // After each page, cookies are flushed to storage so the session survives a
                // restart.
                super.onPageFinished(view, url);
                if (VersionUtils.isGingerbreadOrHigher()) {
                    CookieSyncManager.getInstance().sync();
                }

                // Content wider than the screen turns off the sliding menu so horizontal swipes
                // scroll the page; narrower content turns it back on. The layout must supply a
                // SliderWebView for the cast.
                Integer screenWidth = ScreenUtils.getScreenWidthInPixel(view.getContext());
                if (getActivity() instanceof SlideFragmentActivityBase) {
                    SlideFragmentActivityBase slidingActivity = (SlideFragmentActivityBase) getActivity();
                    if (((SliderWebView) webView).getContentWidth() > screenWidth) {
                        slidingActivity.disableSliding();
                    } else {
                        slidingActivity.enableSliding();
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true stops the WebView from loading the address itself.
                boolean out = true;

                boolean error = false;
                for (String errurl : loginerrurl) {
                    error = url.toLowerCase().contains(errurl.toLowerCase());
                    if (error) {
                        break;
                    }
                }

                // A login error clears the stored user, the session cache and all WebView cookies,
                // then asks for a login with clearBotonera true; the error page itself is not
                // shown.
                if (error) {
                    LoginUtils.removeUserLogged(getActivity());
                    Session.getInstance().clearCache();
                    if (VersionUtils.isGingerbreadOrHigher()) {
                        android.webkit.CookieManager.getInstance().removeAllCookie();
                    }

                    gotoLogin(true);
                } else if (url.startsWith("market://details?")
                        || url.startsWith("https://play.google.com/store/apps/details?")) {

                    Context ctx = view.getContext();

                    try {

                        Pattern pattern = Pattern.compile(".*details\\?.*id=([^&]*).*");
                        Matcher matcher = pattern.matcher(url);

                        if (matcher.groupCount() == 1 && matcher.find()) {
                            String packageName = matcher.group(1);

                            ctx.startActivity(
                                    new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + packageName)
                                    ));
                            return out;
                        }
                    } catch (Exception e) {
                        // Fall back to opening the url as is
                    }

                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return out;
                    } catch (Exception e1) {
                        // Let the WebView load it
                    }
                    // When both intents fail, the WebView loads the address itself.
                    out = false;
                } else {
                    // Any other address loads inside the WebView.
                    out = false;
                }
                return out;
            }

        };
        webView.setWebViewClient(webViewClient);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog,
                                          boolean userGesture, Message resultMsg) {
                // Redirijo los enlaces que abran ventanas (target=_blank)
                // a una misma vista
                WebView.HitTestResult result = view.getHitTestResult();
                // The address under the touched link is loaded into this same WebView, and
                // returning false creates no new window.
                webView.loadUrl(result.getExtra());
                return false;
            }
        });

        // When the scroll is horizontal, disable the sidemenu animation
        ((SliderWebView) webView)
                .setOnScrollChangedCallback(new SliderWebView.OnScrollChangedCallback() {

                    // Remembers whether this callback turned sliding off, so disableSliding runs
                    // only once per horizontal scroll.
                    boolean disabled = false;

                    // l is the horizontal scroll offset; zero means the page is at its left edge.
                    public void onScroll(int l, int t) {
                        // If we are on the left position and the webview have
                        // been horizontal scrolled, we need to disable the
                        // menu animation
                        if (l != 0) {
                            // Scrolled sideways on content wider than the screen: sliding is
                            // turned off once and remembered.
                            if (!disabled
                                    && ((SliderWebView) webView)
                                    .getContentWidth() > ScreenUtils
                                    .getScreenWidthInPixel(
                                            webView.getContext())
                                    .intValue()) {
                                if (getActivity() instanceof SlideFragmentActivityBase) {
                                    disabled = true;
                                    ((SlideFragmentActivityBase) getActivity())
                                            .disableSliding();
                                }
                            } else if (!disabled
                                    && getActivity() instanceof SlideFragmentActivityBase) {
                                disabled = false;
                                ((SlideFragmentActivityBase) getActivity())
                                        .enableSliding();
                            }
                        } else {
                            // Back at the left edge, sliding is restored only if this callback had
                            // turned it off.
                            if (disabled
                                    && getActivity() instanceof SlideFragmentActivityBase) {
                                disabled = false;
                                ((SlideFragmentActivityBase) getActivity())
                                        .enableSliding();
                            }
                        }
                    }
                });
    }


    /**
     * Only the client is told; the view itself stays in _rootView for reuse.
     */
    public void onDestroyView() {
        super.onDestroyView();
        if (webViewClient != null) {
            webViewClient.onDestroyView();
        }
    }

    /**
     * Method that loads specific WebIn url into the web view
     */
    public void loadUrl() {
        // Set before loading, so onResume stops forcing reloads even when the POST is skipped for
        // lack of a stored user.
        urlLoaded = true;

        if (!ac && !url.contains("?")) {
            if (StringUtils.hasText(urlDest)) {
                webView.loadUrl(url + urlDest);
            } else {
                webView.loadUrl(url);
            }
        } else {
            // An address without a query part is posted whole, with no parameters
            String urlbase = url.contains("?") ? url.substring(0, url.indexOf("?")) : url;
            String params = url.contains("?") ? url.substring(url.indexOf("?") + 1, url.length()) : "";

            UserLogged userLogged = LoginUtils.getUserLogged(getActivity());
            // With no stored user, nothing is loaded.
            if (userLogged != null) {
                // The stored values are form-encoded, as the body is
                if (params.contains("##usr##")) {
                    // For example, a user a b&c becomes a%20b%26c, so it cannot add or split
                    // fields.
                    params = params.replace("##usr##", Uri.encode(userLogged.getUser()));
                }
                if (params.contains("##pwd##")) {
                    params = params.replace("##pwd##", Uri.encode(userLogged.getPasswd()));
                }
                // urlDest goes in as it is, and the placeholder stays when there is no
                // destination.
                if (params.contains("##dst##") && StringUtils.hasText(urlDest)) {
                    params = params.replace("##dst##", urlDest);
                }
                // postUrl sends params as the request body; getBytes uses the platform charset,
                // which is UTF-8 on Android.
                webView.postUrl(urlbase, params.getBytes());
            }
        }
    }

    /**
     * Returns the last path segment of the given name, or null if there is no usable one
     */
    private static String lastPathSegment(String name) {
        if (name == null) {
            return null;
        }
        // Both separators count: dir\sub/file.pdf gives file.pdf, a/.. gives null and "" gives
        // null.
        int separator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String segment = name.substring(separator + 1).trim();
        if (segment.length() == 0 || ".".equals(segment) || "..".equals(segment)) {
            return null;
        }
        return segment;
    }

    /**
     * Show no connection page
     */
    private void gotoNoConnection() {
        // Nothing is posted once the fragment has no activity; the event is handled elsewhere on
        // the bus.
        if (getActivity() != null) {
            BusProvider.getInstance().post(
                    new TransitionEvent(TransitionEvent.TransitionEventType.NO_CONNECTIVITY,
                            false));

        }
    }

    /**
     * Shows login page
     */
    private void gotoLogin(boolean clearBotonera) {
        // clearBotonera is true after a login error and false when no stored user was found.
        if (getActivity() != null) {
            BusProvider.getInstance().post(
                    new LoginEvent(false, true, clearBotonera));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A deep-link destination is used once: it is cleared from the singleton, so later resumes
        // reset urlDest to null.
        DeepLink deepLink = DeepLink.getInstance();
        if (StringUtils.hasText(deepLink.getUrlDest())) {
            urlDest = deepLink.getUrlDest();
            deepLink.setUrlDest(null);
        } else {
            urlDest = null;
        }

        if (VersionUtils.isGingerbreadOrHigher()) {
            // Paired with stopSync in onPause.
            CookieSyncManager.getInstance().startSync();
        }

        // The WebIn is showed again if 5 minutes had elapsed or if it was not
        // showed yet
        if (System.currentTimeMillis() - 5 * 60 * 1000 > lastTime) {
            // Example: paused at 10:00 and resumed at 10:04, there is no reload unless the page
            // was never loaded or needs a refresh; resumed at 10:06, it reloads.
            new ShowWebInTask().execute();
        } else if (!urlLoaded) {
            new ShowWebInTask().execute();
        } else if (needRefresh) {
            // Without checkLogin, needRefresh stays set and causes no reload.
            if (checkLogin) {
                needRefresh = false;
                new ShowWebInTask().execute();
            }
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        if (VersionUtils.isGingerbreadOrHigher()) {
            CookieSyncManager.getInstance().stopSync();
        }
        // Starts the five-minute window checked in onResume.
        lastTime = System.currentTimeMillis();
    }

    /**
     * Refreshes the webin view content
     */
    public void refresh() {
        new ShowWebInTask().execute();
        // Resetting the timer keeps a resume within five minutes from reloading again.
        lastTime = System.currentTimeMillis();
    }

    @Subscribe
    public void onLoginEvent(LoginEvent event) {
        // Any not-logged-in event marks the page for reload, including the events posted by
        // gotoLogin.
        if (!event.isLogged()) {
            needRefresh = true;
        }
    }

    /**
     * ShowWebInTask
     * <p/>
     * This task shows the WebIn
     */
    private class ShowWebInTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Before starting background thread Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the connectivity check.
            pDialogMP.show();
        }

        /**
         * Checks connectivity
         */
        @Override
        protected Boolean doInBackground(Void... arg0) {

            // The connectivity check runs off the UI thread.
            return ConnectivityUtils.isThereConnectivity();
        }

        /**
         * After completing background task Dismiss the progress dialog
         **/
        protected void onPostExecute(Boolean ok) {
            // Only while the activity is still alive
            if (getActivity() != null && !getActivity().isFinishing()) {

                pDialogMP.dismiss();

                if (ok) {
                    // With checkLogin, a stored user leads to a second connectivity check in
                    // LoadUrlTask, which then calls loadUrl; with no stored user, a login is
                    // requested without clearing.
                    if (checkLogin) {
                        // Comprobar si estoy logado
                        UserLogged userLogged = LoginUtils
                                .getUserLogged(getActivity());
                        if (userLogged != null) {
                            // load
                            pDialogMP.show();
                            new LoadUrlTask().execute();
                        } else {
                            // goto login
                            gotoLogin(false);
                        }
                    } else {
                        // load
                        loadUrl();
                    }
                } else {
                    // No connectivity posts the no-connectivity transition instead of loading.
                    gotoNoConnection();
                }
            }

        }
    }

    /**
     * Second step, started only by ShowWebInTask after a stored user is found; it checks
     * connectivity again before loading.
     */
    private class LoadUrlTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return ConnectivityUtils.isThereConnectivity();
        }

        @Override
        protected void onPostExecute(Boolean isThereConnectivity) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                // When loading starts, the dialog shown before this task is not dismissed here; it
                // is dismissed only when there is no connectivity.
                if (isThereConnectivity) {
                    loadUrl();
                } else {
                    pDialogMP.dismiss();
                    gotoNoConnection();
                }
            }
        }
    }

}
