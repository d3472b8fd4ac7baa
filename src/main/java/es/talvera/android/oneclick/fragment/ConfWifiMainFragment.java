/*
 * Shows the Wi-Fi networks from the session's WifiConfig in a list and lets the user switch them
 * on or off, share a password, open the basic or advanced setup screens, or set a password and
 * security type. On every resume, ResumeOrRefreshTask checks connectivity and the session token,
 * then requestWifiConfig either renders the cached config or fetches a fresh one through
 * WebService. Answers come back to onRequestDone, onRequestError or onRequestTokenFailed. Running
 * an action clears the cache, waits the number of seconds the response gives, then reloads. The
 * host activity must implement OnWebRequestListener, which is told when loading starts and ends.
 */
package es.talvera.android.oneclick.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.OneFragmentActivity;
import es.talvera.android.oneclick.activity.exception.ActivityException;
import es.talvera.android.oneclick.activity.wifitools.confwifi.ConfWifiAdvancedActivity;
import es.talvera.android.oneclick.activity.wifitools.confwifi.ConfWifiBasicActivity;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.fragment.adapter.ConfigWiFiMainAdapter;
import es.talvera.android.oneclick.pojo.schamanws.Action;
import es.talvera.android.oneclick.pojo.schamanws.Input;
import es.talvera.android.oneclick.pojo.schamanws.SSID;
import es.talvera.android.oneclick.pojo.schamanws.SecType;
import es.talvera.android.oneclick.pojo.schamanws.Wifi;
import es.talvera.android.oneclick.pojo.schamanws.WifiConfig;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.singleton.WebService;
import es.talvera.android.oneclick.util.ConnectivityUtils;
import es.talvera.android.oneclick.util.StringUtils;
import es.talvera.android.oneclick.util.modalpanel.ModalPanelUtils;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogConfirmListener;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogInfoListener;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogInputListener;
import es.talvera.android.oneclick.ws.exception.WsException;
import es.talvera.android.oneclick.ws.exception.WsResponseException;
import es.talvera.android.oneclick.ws.listener.WebServiceListener;
import es.talvera.android.oneclick.ws.request.ExecuteActionRequest;
import es.talvera.android.oneclick.ws.request.WsRequest;
import es.talvera.android.oneclick.ws.response.ExecuteActionButtonOrConfigResponse;
import es.talvera.android.oneclick.ws.response.GetWifiConfigResponse;
import es.talvera.android.oneclick.ws.response.LoginResponse;
import es.talvera.android.oneclick.ws.response.WsResponse;

public class ConfWifiMainFragment extends SchamanFragmentBase
        implements AdapterView.OnItemClickListener, WebServiceListener, DialogInfoListener,
        ConfigWiFiMainAdapter.ConfWiFiActionsListener, DialogInputListener {

    /**
     * Bundle key that keeps cambioOnOffClicked across recreation; onSaveInstanceState writes it
     * and onCreate reads it back.
     */
    private static final String CAMBION_ON_OFF_CLICKED = "CAMBION_ON_OFF_CLICKED";

    /**
     * Dialog id shared by the password input dialog and its follow-up confirmation in the
     * set-security flow.
     */
    private static final int ID_DIALOG_HAB_MEJ_SEGURIDAD = 2;

    private ConfigWiFiMainAdapter adapter;
    private RecyclerView recyclerView;
    private View status;
    private TextView statusText;
    private TextView nowifis_text;

    /**
     * Set the first time an on/off action runs, so the "Cambio On/Off" event is sent at most once
     * per fragment; because it is saved, a recreated screen doesn't send it again.
     */
    private boolean cambioOnOffClicked;

    /**
     * Host callback, set in onAttach and cleared in onDetach; initView and
     * requestWifiConfigComplete check it for null because web answers can arrive after detach.
     */
    private OnWebRequestListener mListener;

    private Activity currentActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        schamanWsListenerImpl.setDialogInfoListener(this);

        // The same progress dialog is shown by executeAction and doHabMejSeguridad and dismissed
        // by ExecuteActionWaitTask after the post-action wait.
        pDialogMP.setMessage(getResources().getString(R.string.aplicando_cambios));
        if (savedInstanceState == null) {
            TrackerAdapter t = OneClickApp.getInstance().getTracker();
            t.setScreenName("Configurar Wifi");
            t.send(new HitBuilders.AppViewBuilder().build());
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Configurar Wifi")
                    .setAction("Configurar Wifi")
                    .setLabel("Visita")
                    .build());
        }
        else {
            cambioOnOffClicked = savedInstanceState.getBoolean(CAMBION_ON_OFF_CLICKED, false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnWebRequestListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnWebRequestListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(CAMBION_ON_OFF_CLICKED, cambioOnOffClicked);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_wifitools_confwifi_main, container, false);

        Typeface verdanaFont = Fonts.getInstance(inflater.getContext()).getVerdanaFont();

        adapter = new ConfigWiFiMainAdapter();

        adapter.setListener(this);
        recyclerView = (RecyclerView)view.findViewById(R.id.wtConfWifiMainActivity_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.GONE);

        LinearLayoutManager llm = new LinearLayoutManager(view.getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

        status = view.findViewById(R.id.wtConfWifiMainActivity_status);
        status.setVisibility(View.VISIBLE);

        statusText = (TextView)view.findViewById(R.id.wtConfWifiMainActivity_statusText);
        statusText.setTypeface(verdanaFont);

        nowifis_text = (TextView)view.findViewById(R.id.wtConfWifiMainActivity_nowifis_text);
        nowifis_text.setTypeface(verdanaFont);
        nowifis_text.setVisibility(View.GONE);

        return view;
    }

    /**
     * Puts the screen back into its loading state and tells the host a request started; it runs
     * before each config fetch and when a refresh begins.
     */
    private void initView() {
        statusText.setText(getResources().getString(R.string.activityWTMain_obconf));
        if (mListener != null) {
            mListener.onRequestStarted();
        }
        status.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        nowifis_text.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(view.getContext(), ConfWifiBasicActivity.class);
        intent.putExtra("confwifi_ssid_position_extra", position);
        startActivity(intent);
    }

    /**
     * Picks the action to run. A Wifi with no SSIDs always uses its own "wifi_enable", whatever
     * the value of on. Otherwise the SSID's enable or disable action is used; for example,
     * on=false looks up "wifi_ssidX_disable" for that SSID. If the action isn't found, nothing
     * happens. An action with warning text runs only after the user confirms.
     */
    private void onSwitchActionClicked(final Wifi wifi, final SSID ssid, final boolean on) {

        final Action action;
        if (wifi.getSsids().isEmpty()) {
            action = wifi.findActionById("wifi_enable");
        }
        else {
            action = wifi.findSsidActionById(ssid, on ? "wifi_ssidX_enable" : "wifi_ssidX_disable");
        }

        if (action != null) {
            if (StringUtils.hasText(action.getWarningMsg())) {
                ModalPanelUtils.showConfirmMP(getActivity(), R.string.confirmation, action.getWarningMsg(),
                        new DialogConfirmListener() {
                            @Override
                            public void onDialogConfirmClick(Integer idDialog, Boolean value) {
                                if (value) {
                                    executeOnOffAction(action);
                                }
                            }
                        });
            }
            else {
                executeOnOffAction(action);
            }

        }
    }

    @Override
    public void onSwitchOnActionClicked(Wifi wifi, SSID ssid) {
        onSwitchActionClicked(wifi, ssid, true);
    }

    @Override
    public void onSwitchOffActionClicked(Wifi wifi, SSID ssid) {
        onSwitchActionClicked(wifi, ssid, false);
    }

    /**
     * Sends the on/off event only the first time, but every call still runs the action.
     */
    private void executeOnOffAction(Action action) {
        if (!cambioOnOffClicked) {
            cambioOnOffClicked = true;

            TrackerAdapter t = OneClickApp.getInstance().getTracker();
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Configurar Wifi")
                    .setAction("Configurar Wifi")
                    .setLabel("Cambio On/Off")
                    .build());

        }
        executeAction(action);
    }

    /**
     * The action goes out with no input string; its outcome arrives in onRequestDone,
     * onRequestError or onRequestTokenFailed, because this fragment is the listener.
     */
    private void executeAction(Action action) {
        pDialogMP.show();
        WebService.getInstance().executeAction(Session.getInstance().getSchamanWsToken(), action,
                null, "wifi", this);
    }

    @Override
    public void onShareActionClicked(Wifi wifi, SSID ssid) {
        Bundle args = new Bundle();
        args.putString("sharePasswordFragment.ssid.uniqueid", ssid.getUniqueId());

        final Intent sharePasswordIntent = new Intent(getActivity(), OneFragmentActivity.class);
        sharePasswordIntent.putExtra("class", SharePasswordFragment.class);
        sharePasswordIntent.putExtra("fgArgs", args);
        startActivity(sharePasswordIntent);
    }

    @Override
    public void onConfigureActionClicked(Wifi wifi, SSID ssid) {
        Intent intent = new Intent(getActivity(), ConfWifiAdvancedActivity.class);
        intent.putExtra("confwifi_ssid_position_extra", ssid.getUniqueId());
        startActivity(intent);
    }

    /**
     * Target of the set-security flow. onResolveActionClicked records it, and the later steps look
     * the action up again from these two fields instead of keeping the action.
     */
    private Wifi actionWifi;
    private SSID actionSsid;

    @Override
    public void onResolveActionClicked(Wifi wifi, SSID ssid) {

        actionWifi = wifi;
        actionSsid = ssid;
        // Clears any password from an earlier run, so an old value can't be sent.
        newPassword = null;

        try {

            Action action = wifi.findSsidActionById(ssid, "wifi_ssidX_setsecurity");
            if (action == null) {
                throw new ActivityException(getResources().getString(R.string.schamanws_genericerror));
            }

            Input pswdInput = action.findInputById("pswd");

            if (pswdInput == null) {
                throw new ActivityException(getResources().getString(R.string.schamanws_genericerror));
            }

            Input scrtInput = action.findInputById("scrt");
            if (scrtInput == null || !StringUtils.hasText(scrtInput.getDef())) {
                throw new ActivityException(getResources().getString(R.string.schamanws_genericerror));
            }

            SecType sectType = null;
            // Only the first Wifi of the session config is searched, whichever Wifi was clicked,
            // and the first matching name wins.
            for (SecType aSecType : Session.getInstance().getWifiConfig().getWifis().get(0).getSecTypes()) {
                if (aSecType.getName().equals(scrtInput.getDef())) {
                    sectType = aSecType;
                    break;
                }
            }

            if (sectType == null) {
                throw new ActivityException(getResources().getString(R.string.schamanws_genericerror));
            }

            // The matched SecType's length limits bound what the input dialog accepts.
            Integer length = sectType.getLength();
            Integer minLength = sectType.getMinLength();
            Integer maxLength = sectType.getMaxLength();

            // The typed value arrives in onDialogInputClick.
            ModalPanelUtils.showInputMP(String.valueOf(ID_DIALOG_HAB_MEJ_SEGURIDAD), getActivity(),
                    getResources().getString(R.string.activityWTBasic_passwd),
                    false,
                    null,
                    length, minLength, maxLength,
                    true,
                    this);
        }
        catch (ActivityException ae) {
            ModalPanelUtils.showInfoMP(getActivity(),
                    getResources().getString(R.string.error),
                    ae.getMessage(),
                    true,
                    false,
                    null);
        }
    }

    /**
     * Password typed in the input dialog; doHabMejSeguridad puts it into the request.
     */
    private String newPassword;

    @Override
    public void onDialogInputClick(String idDialog, String value) {
        newPassword = value;

        final Action action = actionWifi.findSsidActionById(actionSsid, "wifi_ssidX_setsecurity");

        String warningMsg = action.getWarningMsg();
        if (StringUtils.hasText(warningMsg)) {
            ModalPanelUtils.showConfirmMP(ID_DIALOG_HAB_MEJ_SEGURIDAD,
                    getActivity(),
                    getResources().getString(R.string.confirmation),
                    warningMsg,
                    new DialogConfirmListener() {
                        @Override
                        public void onDialogConfirmClick(Integer idDialog, Boolean value) {
                            if (value) {
                                doHabMejSeguridad();
                            }
                        }
                    });
        }
        else {
            doHabMejSeguridad();
        }
    }

    /**
     * Builds the input string in the form shown by the comment below. For example, password "abc"
     * with a "scrt" default of "S" gives "#pswd#abc#,#scrt#S#".
     */
    private void doHabMejSeguridad() {
        Action action = actionWifi.findSsidActionById(actionSsid, "wifi_ssidX_setsecurity");
        pDialogMP.show();
        // #pswd#PASS#,#scrt#SECTYPE#

        StringBuilder sb = new StringBuilder();
        sb.append("#pswd#").append(newPassword).append("#");
        sb.append(",");
        sb.append("#scrt#").append(action.findInputById("scrt").getDef()).append("#");

        WebService.getInstance().executeAction(Session.getInstance().getSchamanWsToken(),
                action, sb.toString(), "wifi", this);
    }

    @Override
    public void onRequestDone(WsResponse wsResponse) {
        Activity act = getActivity();
        if (act != null && !act.isFinishing()) {
            super.onRequestDone(wsResponse);
            if (wsResponse instanceof GetWifiConfigResponse) {
                Session.getInstance().setWifiConfig(((GetWifiConfigResponse) wsResponse).getWifiConfig());
                requestWifiConfigComplete(true);
            } else if (wsResponse instanceof LoginResponse) {
                Session.getInstance().getWifiConfig().clearCache();
                if (getWsRequestToRethrow() != null) {
                    WebService.getInstance().reThrow(Session.getInstance().getSchamanWsToken(),
                            getWsRequestToRethrow());
                } else {
                    requestWifiConfig();
                }
            } else if (wsResponse instanceof ExecuteActionButtonOrConfigResponse) {
                Session.getInstance().getWifiConfig().clearCache();
                new ExecuteActionWaitTask(((ExecuteActionButtonOrConfigResponse) wsResponse).getWait())
                        .execute();
            }
        }
    }

    @Override
    public void onRequestError(WsRequest wsRequest, WsException wsException) {
        Activity act = getActivity();
        if (act != null && !act.isFinishing()) {
            Session.getInstance().getWifiConfig().clearCache();
            if (wsRequest instanceof ExecuteActionRequest) {
                requestWifiConfig();
            }
            else {
                requestWifiConfigComplete(!(wsException instanceof WsResponseException));
            }
            super.onRequestError(wsRequest, wsException);
        }
    }

    /**
     * Sleeps `wait` seconds off the main thread, then dismisses the progress dialog and reloads
     * the config, unless the screen has gone meanwhile. For example, 5 gives 5000 ms. Null or 0
     * means no delay, and an interrupt ends the wait early.
     */
    private class ExecuteActionWaitTask extends AsyncTask<Void, Void, Boolean> {

        private Integer wait;

        private ExecuteActionWaitTask(Integer wait) {
            this.wait = wait;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (wait != null) {
                if (wait != 0) {
                    try {
                        Thread.sleep(wait * 1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Dismissed before the activity check, so the dialog closes even when the reload is
            // skipped.
            pDialogMP.dismiss();
            // The fragment may have been detached while the wait ran.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            requestWifiConfig();
        }
    }

    /**
     * When the cache is outdated, shows the loading state, puts an empty WifiConfig in the session
     * and fetches a new one; the answer comes back to onRequestDone. Otherwise the cached config
     * is rendered at once.
     */
    private void requestWifiConfig() {
        if (Session.getInstance().getWifiConfig().isOutDated()) {
            initView();
            Session.getInstance().setWifiConfig(new WifiConfig());
            WebService.getInstance().getWifiConfig(Session.getInstance().getSchamanWsToken(), this);
        } else {
            requestWifiConfigComplete(true);
        }
    }

    /**
     * Hides the loading status and tells the host the request is done. An empty config shows the
     * no-wifi text only when showErrorText is true. For example, a WsResponseException with no
     * wifis leaves both the list and the text hidden.
     */
    private void requestWifiConfigComplete(boolean showErrorText) {
        status.setVisibility(View.GONE);
        if (mListener != null) {
            mListener.onRequestDone();
        }
        if (Session.getInstance().getWifiConfig().getWifis().isEmpty()) {
            nowifis_text.setVisibility(showErrorText ? View.VISIBLE : View.GONE);
            recyclerView.setVisibility(View.GONE);
        } else {
            nowifis_text.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Public so the host can trigger a refresh as well as a resume; the connectivity check runs
     * off the main thread.
     */
    public void onResumeOrRefresh() {
        currentActivity = getActivity();
        new ResumeOrRefreshTask().execute();
    }

    @Override
    public void onResume() {
		super.onResume();
        onResumeOrRefresh();
    }

    /**
     * After the connectivity check, does nothing if the activity is gone. Without connectivity it
     * shows an info dialog whose click leaves the screen. Without a token it calls onTokenExpired.
     * Otherwise it requests the config.
     */
    private class ResumeOrRefreshTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // Show loading status
            initView();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Check connectivity
            return ConnectivityUtils.isThereConnectivity();
        }

        @Override
        protected void onPostExecute(Boolean isThereConnectivity) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            if (isThereConnectivity) {

                // Check sessions
                if (Session.getInstance().getSchamanWsToken() == null) {
                    initView();
                    onTokenExpired(null);
                } else {

                    requestWifiConfig();

                }

            } else {

                ModalPanelUtils.showInfoMP(getActivity(),
                        getResources().getString(R.string.error),
                        getResources().getString(R.string.activityNoConnection_text1),
                        false, false, ConfWifiMainFragment.this);
            }
        }
    }

    @Override
    public void onRequestTokenFailed(WsRequest wsRequest) {
        Activity act = getActivity();
        if (act != null && !act.isFinishing()) {
            Session.getInstance().getWifiConfig().clearCache();
            if (wsRequest instanceof ExecuteActionRequest) {
                requestWifiConfig();
            }
            else {
                requestWifiConfigComplete(true);
            }
            super.onRequestTokenFailed(wsRequest);
        }
    }

    @Override
    public void onDialogInfoClick(int requestCode) {
        getActivity().onBackPressed();
    }

    /**
     * Host contract: onRequestStarted is called when the loading state is shown, and onRequestDone
     * when the list or no-wifi text is rendered.
     */
    public interface OnWebRequestListener {
        void onRequestStarted();
        void onRequestDone();
    }
}
