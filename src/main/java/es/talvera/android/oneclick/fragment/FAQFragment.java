/*
 * Shows FAQ content in a screen that holds both a WebView and an expandable list built from the
 * bundled faq/faq.json asset. newInstance stores a URL and an optional name in the arguments.
 * onCreate reads them back and logs a screen view and a visit event under that name, and
 * onCreateView wires the views through initViews. The list starts visible with the WebView hidden,
 * and a WebView load error switches back to the list. CheckWebStatus probes a URL off the main
 * thread, then either loads mUrl or falls back to the list.
 */
package es.talvera.android.oneclick.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.fragment.adapter.FAQAdapter;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.util.StringUtils;
import es.talvera.android.oneclick.util.webview.AppWebViewClient;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

public class FAQFragment extends Fragment {

    private String mUrl;
    private String mName;
    private ExpandableListView mExpLV;
    private WebView mWebView;
    private ProgressDialog pDialogMP;

    public static FAQFragment newInstance(String url, String name) {
        FAQFragment result = new FAQFragment();
        Bundle args = new Bundle();
        args.putString("webin_url_extra", url);
        // The name key is put only when the name is non-null, so onCreate can tell it is absent
        // and use "WebIn" instead.
        if(name!=null){
            args.putString("webin_name_extra", name);
        }
        result.setArguments(args);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If no arguments were set, mUrl and mName stay null.
        final Bundle args = this.getArguments();
        if(args!=null){
            mUrl = args.getString("webin_url_extra");
            mName = args.containsKey("webin_name_extra") ? args.getString("webin_name_extra") : "WebIn";
        }

        TrackerAdapter t = ((OneClickApp) getActivity().getApplication()).getTracker();
        t.setScreenName(mName);
        t.send(new HitBuilders.AppViewBuilder().build());
        t.send(new HitBuilders.EventBuilder()
                .setCategory("WebIn")
                .setAction(mName)
                .setLabel("Visita")
                .build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.faq_layout, container, false);

        mExpLV = (ExpandableListView) view.findViewById(R.id.faqlist);
        mWebView = (WebView) view.findViewById(R.id.faqWebView);


        initViews(inflater.getContext());
        return view;
    }

    private void initViews(final Context context){
        try {
            /* Footer */
            View v = new View(context);
            // A blank 10 by 10 pixel view serves as a spacer below the last item.
            v.setLayoutParams(new AbsListView.LayoutParams(10, 10));
            mExpLV.addFooterView(v);

            /* Header with message */
            final TextView titleTV = new TextView(context);
            titleTV.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            titleTV.setPadding(0, 16, 0, 10);
            titleTV.setText(R.string.activityFAQofflineTitle);
            // getDimensionPixelSize already returns pixels, so the size is set with
            // COMPLEX_UNIT_PX to avoid scaling it a second time.
            titleTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.separator_medium));
            titleTV.setTypeface(Fonts.getInstance(context).getVerdanaBoldFont());
            // The header and footer are added before setAdapter, which older Android versions
            // require for list headers and footers.
            mExpLV.addHeaderView(titleTV);

            // The asset is read and parsed on the main thread. Any read or JSON error jumps to the
            // catch below and skips every step after it.
            final JSONArray jsonArray = new JSONArray(StringUtils.readAssetsFileToString(context, "faq/faq.json"));

            final FAQAdapter adapter = new FAQAdapter(jsonArray);
            mExpLV.setAdapter(adapter);

            /* Dialog */
            pDialogMP = new ProgressDialog(context);
            pDialogMP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialogMP.setMessage(getResources().getString(R.string.progress));
            // Clearing FLAG_DIM_BEHIND keeps the screen behind the spinner undimmed.
            pDialogMP.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            pDialogMP.setCancelable(true);
            pDialogMP.setCanceledOnTouchOutside(true);

            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.setWebViewClient(new AppWebViewClient(pDialogMP){

                @Override
                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    // falls back to the offline FAQ list
                    Activity act = getActivity();
                    // The callback can arrive after the fragment has left its activity, so the
                    // views are switched only while the activity exists and is not finishing.
                    if (act != null && !act.isFinishing()) {
                        mWebView.setVisibility(View.GONE);
                        mExpLV.setVisibility(View.VISIBLE);
                    }
                }
            });

            mWebView.setVisibility(View.GONE);
            mExpLV.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class CheckWebStatus extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // Starts at 404, so any exception while opening or connecting counts as unreachable.
            int rcode = HttpURLConnection.HTTP_NOT_FOUND;
            try {
                URL url = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                rcode = conn.getResponseCode();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Codes from 400 to 600 inclusive count as failure. For example, 200 or 301 gives
            // true, 404 or 500 gives false, and a failed connection keeps 404 and gives false.
            return rcode < 400 || rcode > 600;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            Activity act = getActivity();
            //Solo lanzar si la activity sigue viva
            if (act != null && !act.isFinishing()) {
                // On success the WebView loads the fragment's mUrl rather than params[0].
                // Otherwise the list is shown and the spinner is dismissed.
                if(result){
                    mWebView.loadUrl(mUrl);
                } else {
                    mWebView.setVisibility(View.GONE);
                    mExpLV.setVisibility(View.VISIBLE);
                    pDialogMP.dismiss();
                }
            }
        }
    }
}
