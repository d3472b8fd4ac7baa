/*
 * Runs the first step of a Wi-Fi interference check: it makes sure Wi-Fi is on, waits for it to
 * settle, fetches the account's Wi-Fi configuration from the web service, and matches its enabled
 * SSIDs against the BSSIDs the device can see. onResume either shows the activate-Wi-Fi panel or
 * starts LaunchCheckProcess, and TurnOnWifiProcess feeds back into LaunchCheckProcess once Wi-Fi
 * is on. The web service answers through onRequestDone, onRequestError or onRequestTokenFailed,
 * each of which stores a WifiConfig in the field and in Session before starting SwitchDestProcess.
 * SwitchDestProcess reads that field on a background thread and then opens either the SSID chooser
 * or the tutorial screen. Flags in AppFeatures decide whether failures end the flow or fall back
 * to letting the user pick an SSID by hand.
 */
package es.talvera.android.oneclick.activity.wifitools.medidorinterf.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.OneFragmentActivity;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.fragment.SchamanFragmentBase;
import es.talvera.android.oneclick.pojo.schamanws.SSID;
import es.talvera.android.oneclick.pojo.schamanws.Wifi;
import es.talvera.android.oneclick.pojo.schamanws.WifiConfig;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.singleton.WebService;
import es.talvera.android.oneclick.util.AppFeatures;
import es.talvera.android.oneclick.util.ConnectivityUtils;
import es.talvera.android.oneclick.util.LoginUtils;
import es.talvera.android.oneclick.util.ThreadUtils;
import es.talvera.android.oneclick.util.bus.BusProvider;
import es.talvera.android.oneclick.util.bus.TransitionEvent;
import es.talvera.android.oneclick.util.modalpanel.ModalPanelUtils;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogInfoListener;
import es.talvera.android.oneclick.util.wifi.WifiThread;
import es.talvera.android.oneclick.util.wifi.WifiUtils;
import es.talvera.android.oneclick.view.HeaderView;
import es.talvera.android.oneclick.ws.exception.WSMigrationException;
import es.talvera.android.oneclick.ws.exception.WsException;
import es.talvera.android.oneclick.ws.request.WsRequest;
import es.talvera.android.oneclick.ws.response.GetWifiConfigResponse;
import es.talvera.android.oneclick.ws.response.LoginResponse;
import es.talvera.android.oneclick.ws.response.WsResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MedidorInterfFragment1 extends SchamanFragmentBase implements View.OnClickListener, HeaderView.OnBackClickedListener, DialogInfoListener {

    /**
     * Shown only when Wi-Fi is off; the button inside it starts TurnOnWifiProcess.
     */
    private View activateWiFiPanel;
    /**
     * Shown while LaunchCheckProcess waits, and hidden again when the web service call fails.
     */
    private View statusPanel;
    /**
     * Non-cancelable spinner that stays up only while TurnOnWifiProcess is running.
     */
    private ProgressDialog pDialogMP;
    /**
     * Written on the main thread by the web service callbacks and read by
     * SwitchDestProcess.doInBackground. It must be set before that task starts, because the task
     * iterates over it without a null check.
     */
    private WifiConfig wifiConfig;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_wifitools_medidor_1, container, false);
        Fonts fonts = Fonts.getInstance(inflater.getContext());
        HeaderView headerView = (HeaderView) view.findViewById(R.id.headerview);
        headerView.setTitle(R.string.activityWTMedidor1_title);
        headerView.showRefresh(false);
        headerView.showBackButton(true);
        headerView.setOnBackClickedListener(this);
        activateWiFiPanel = view.findViewById(R.id.wtMedidor1Activity_panel);
        TextView texto = (TextView) view.findViewById(R.id.wtMedidor1Activity_panelText);
        texto.setTypeface(fonts.getVerdanaFont());
        Button activarButton = (Button) view.findViewById(R.id.wtMedidor1Activity_panelButton);
        activarButton.setTypeface(fonts.getVerdanaBoldFont());
        activarButton.setOnClickListener(this);
        // Both panels start hidden so that onResume alone decides which one appears.
        activateWiFiPanel.setVisibility(View.GONE);
        statusPanel = view.findViewById(R.id.wtMedidor1Activity_status);
        texto = (TextView) view.findViewById(R.id.wtMedidor1Activity_statusText);
        texto.setTypeface(fonts.getVerdanaFont());
        statusPanel.setVisibility(View.GONE);

        pDialogMP = new ProgressDialog(inflater.getContext());
        pDialogMP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialogMP.setMessage(getResources().getString(R.string.aplicando_cambios));
        pDialogMP.setCancelable(false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Done on every resume, so any dialog raised through the shared listener reports to this
        // fragment, and its onDialogInfoClick finishes the activity.
        schamanWsListenerImpl.setDialogInfoListener(this);

        // Runs on each resume, so coming back to the screen (for example after Wi-Fi was switched
        // on elsewhere) repeats the whole check.
        if (WifiUtils.isWifiEnabled(getActivity())) {
            new LaunchCheckProcess().execute();
        } else {
            activateWiFiPanel.setVisibility(View.VISIBLE);
            statusPanel.setVisibility(View.GONE);

            // The screen view and the event are recorded only on the Wi-Fi-off path.
            TrackerAdapter t = OneClickApp.getInstance().getTracker();
            t.setScreenName("Interferencias Wifi Off");
            t.send(new HitBuilders.AppViewBuilder().build());
            t.send(new HitBuilders.EventBuilder().setCategory("Interferencias").setAction("Interferencias Wifi Off").setLabel("Visita").build());
        }
    }

    @Override
    public void onBack() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the activate button is wired to this listener; any other id does nothing.
        switch (v.getId()) {
            case R.id.wtMedidor1Activity_panelButton:
                new TurnOnWifiProcess().execute();
                break;
        }
    }

    @Override
    public void onDialogInfoClick(int requestCode) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }

    @Override
    public void onRequestDone(WsResponse wsResponse) {
        // Replies can arrive after the fragment is detached or the activity is closing; in that
        // case they are dropped.
        Activity act = getActivity();
        if (act != null && !act.isFinishing()) {
            super.onRequestDone(wsResponse);
            if (wsResponse instanceof GetWifiConfigResponse) {
                this.wifiConfig = ((GetWifiConfigResponse) wsResponse).getWifiConfig();
                Session.getInstance().setWifiConfig(wifiConfig);
                // false marks the config as a real service reply, so SwitchDestProcess uses
                // message text1 rather than text2 if none of the SSIDs is visible.
                new SwitchDestProcess(getActivity(), false).execute();
            } else if (wsResponse instanceof LoginResponse) {
                // After a login reply, the cached config is cleared and fetched again with the
                // session's token, so the new data returns through the GetWifiConfigResponse
                // branch above.
                Session.getInstance().getWifiConfig().clearCache();
                // Obtengo la configuración Wifi
                WebService.getInstance().getWifiConfig(Session.getInstance().getSchamanWsToken(), this);
            }
        }
    }

    @Override
    public void onRequestError(WsRequest wsRequest, WsException wsException) {
        // A migration error sends the user to login and removes the logged user, even once the
        // fragment has been detached. It finishes the activity if there still is one.
        if (wsException instanceof WSMigrationException) {
            BusProvider.getInstance().post(new TransitionEvent(TransitionEvent.TransitionEventType.LOGIN));
            LoginUtils.removeUserLogged(OneClickApp.getInstance());
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else {
            Activity act = getActivity();
            if (act != null && !act.isFinishing()) {
                // Si la llamada al ws ha fallado...
                wifiConfig = new WifiConfig();
                Session.getInstance().setWifiConfig(wifiConfig);
                statusPanel.setVisibility(View.GONE);
                // With the own-Wi-Fi-only feature there is no manual fallback, and the base class
                // handles the error. Otherwise true makes SwitchDestProcess show message text2 if
                // it ends in the chooser.
                if (AppFeatures.FEATURE_MEDIDOR_INTERF_ONLY_OWN_WIFIS) {
                    super.onRequestError(wsRequest, wsException);
                } else {
                    new SwitchDestProcess(getActivity(), true).execute();
                }
            }
        }
    }

    @Override
    public void onRequestTokenFailed(WsRequest wsRequest) {
        // Same handling as the non-migration branch of onRequestError, for the case where the
        // token itself was rejected.
        Activity act = getActivity();
        if (act != null && !act.isFinishing()) {
            // Si la llamada al ws ha fallado...
            wifiConfig = new WifiConfig();
            Session.getInstance().setWifiConfig(wifiConfig);
            statusPanel.setVisibility(View.GONE);
            if (AppFeatures.FEATURE_MEDIDOR_INTERF_ONLY_OWN_WIFIS) {
                super.onRequestTokenFailed(wsRequest);
            } else {
                new SwitchDestProcess(getActivity(), true).execute();
            }
        }
    }

    /**
     * Finishing after startActivity keeps Back from returning here. getActivity() must not be
     * null, which the callers' onPostExecute guards ensure.
     */
    private void navigate(Intent intent) {
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * The ssid and bssid lists of a band are parallel: index i in both refers to the same SSID. A
     * band with no match gets empty lists and a null channel. is_customer_wifi is always true from
     * this screen.
     */
    private void navigateToTutorial(ArrayList<String> ssid_2_4, ArrayList<String> bssid_2_4, String channel_2_4, ArrayList<String> ssid_5, ArrayList<String> bssid_5, String channel_5) {
        Bundle fragArgs = new Bundle();
        fragArgs.putStringArrayList("ssid_2_4", ssid_2_4);
        fragArgs.putStringArrayList("bssid_2_4", bssid_2_4);
        fragArgs.putString("channel_2_4", channel_2_4);
        fragArgs.putStringArrayList("ssid_5", ssid_5);
        fragArgs.putStringArrayList("bssid_5", bssid_5);
        fragArgs.putString("channel_5", channel_5);
        fragArgs.putBoolean("is_customer_wifi", true);

        Intent intent = new Intent(getActivity(), OneFragmentActivity.class);
        intent.putExtra("class", MedidorInterfFragment3.class);
        intent.putExtra("fgArgs", fragArgs);
        navigate(intent);
    }

    /**
     * An empty list means no own SSID was matched or checked. messageId is unboxed by putInt, so
     * it must not be null; callers pass R.string ids.
     */
    private void navigateToChooseSsid(ArrayList<String> ssidIds, Integer messageId) {
        Bundle fragArgs = new Bundle();
        fragArgs.putStringArrayList("ssid_ids", ssidIds);
        fragArgs.putInt("message_id", messageId);

        Intent intent = new Intent(getActivity(), OneFragmentActivity.class);
        intent.putExtra("class", MedidorInterfFragment2.class);
        intent.putExtra("fgArgs", fragArgs);
        navigate(intent);
    }

    /**
     * Splits the enabled, visible SSIDs of wifiConfig into 2.4 and 5 band lists on a background
     * thread, then picks the destination screen on the main thread.
     */
    private class SwitchDestProcess extends AsyncTask<Void, Void, Void> {
        private Context context;
        private List<SSID> ssidsEnableVisible_2_4_band, ssidsEnableVisible_5_band;
        private Boolean fromSchamanError;
        /**
         * Each band's channel is taken from the last matching Wi-Fi of that band in getWifis()
         * order. If two 2.4 entries match, the later one's channel wins.
         */
        private String channel_2_4, channel_5;

        public SwitchDestProcess(Context context, Boolean fromSchamanError) {
            this.context = context;
            this.fromSchamanError = fromSchamanError;
            ssidsEnableVisible_2_4_band = new ArrayList<SSID>();
            ssidsEnableVisible_5_band = new ArrayList<SSID>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // join blocks until the WifiThread's run has ended, so the visible BSSIDs are read
            // after it. An interrupt skips the wait and reads whatever is available.
            WifiThread wifiThread = new WifiThread(context);
            wifiThread.start();
            try {
                wifiThread.join();
            } catch (InterruptedException e) {
                // No hacer nada
            }
            List<String> visibleBssids = WifiUtils.getBSSIDVisibles(context);

            // A null or empty visible list leaves both band lists empty, which leads to the
            // no-visible-SSID branch.
            if (visibleBssids != null && visibleBssids.size() > 0) {
                for (Wifi wifi : wifiConfig.getWifis()) {
                    for (SSID ssid : wifi.getSsids()) {
                        // Only the config BSSID is lowercased, so a config value
                        // "AA:BB:CC:DD:EE:FF" matches a visible "aa:bb:cc:dd:ee:ff". Disabled
                        // SSIDs are skipped even when they are in range.
                        if (ssid.getEnabled() && visibleBssids.contains(ssid.getBssid().toLowerCase())) {
                            // Only the exact band string "2.4" goes to the 2.4 list; any other
                            // band value counts as 5 GHz. The parser requires a band, so it is
                            // never null.
                            if (wifi.getBand().equals("2.4")) {
                                ssidsEnableVisible_2_4_band.add(ssid);
                                channel_2_4 = String.valueOf(wifi.getChannel());
                            } else {
                                ssidsEnableVisible_5_band.add(ssid);
                                channel_5 = String.valueOf(wifi.getChannel());
                            }
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                // Exactly one of three cases runs: no band matched, only one band matched, or both
                // bands matched.
                if (ssidsEnableVisible_2_4_band.isEmpty() && ssidsEnableVisible_5_band.isEmpty()) {
                    // Si ninguna SSID es visible
                    if (AppFeatures.FEATURE_MEDIDOR_INTERF_ONLY_OWN_WIFIS) {
                        ModalPanelUtils.showInfoMP(context, R.string.error, R.string.activityWTMedidor1_errorNoVisible, true, false, new DialogInfoListener() {
                            @Override
                            public void onDialogInfoClick(int requestCode) {
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    getActivity().finish();
                                }
                            }
                        });
                    } else {
                        // Without the own-Wi-Fi-only feature, the user picks an SSID by hand. The
                        // message tells apart a failed service call (text2) from a config with no
                        // visible SSID (text1).
                        navigateToChooseSsid(new ArrayList<String>(), fromSchamanError ? R.string.activityWTMedidor2_text2 : R.string.activityWTMedidor2_text1);
                    }
                } else if (ssidsEnableVisible_2_4_band.isEmpty() || ssidsEnableVisible_5_band.isEmpty()) {
                    // Si todas las SSID visibles son sobre una misma banda (ya sea 2.4 o 5)
                    ArrayList<String> ssid_2_4 = new ArrayList<String>();
                    ArrayList<String> bssid_2_4 = new ArrayList<String>();
                    ArrayList<String> ssid_5 = new ArrayList<String>();
                    ArrayList<String> bssid_5 = new ArrayList<String>();

                    // Only the matched band's lists are filled. The other band's lists stay empty
                    // and its channel stays null, since nothing in that band was assigned.
                    if (!ssidsEnableVisible_2_4_band.isEmpty()) {
                        for (SSID ssid : ssidsEnableVisible_2_4_band) {
                            ssid_2_4.add(ssid.getSsid());
                            bssid_2_4.add(ssid.getBssid());
                        }
                    } else {
                        for (SSID ssid : ssidsEnableVisible_5_band) {
                            ssid_5.add(ssid.getSsid());
                            bssid_5.add(ssid.getBssid());
                        }
                    }

                    navigateToTutorial(ssid_2_4, bssid_2_4, channel_2_4, ssid_5, bssid_5, channel_5);
                } else {
                    // Si hay SSID visibles en ambas bandas
                    if (AppFeatures.FEATURE_MEDIDOR_INTERF_ONLY_ONE_BAND) {
                        ArrayList<String> ssidIds = new ArrayList<String>();

                        for (SSID ssid : ssidsEnableVisible_2_4_band) {
                            ssidIds.add(ssid.getUniqueId());
                        }
                        for (SSID ssid : ssidsEnableVisible_5_band) {
                            ssidIds.add(ssid.getUniqueId());
                        }

                        navigateToChooseSsid(ssidIds, R.string.activityWTMedidor2_text4);
                    } else {
                        // Otherwise both bands go to the tutorial together, each with its own
                        // lists and channel.
                        ArrayList<String> ssid_2_4 = new ArrayList<String>();
                        ArrayList<String> bssid_2_4 = new ArrayList<String>();
                        ArrayList<String> ssid_5 = new ArrayList<String>();
                        ArrayList<String> bssid_5 = new ArrayList<String>();

                        for (SSID ssid : ssidsEnableVisible_2_4_band) {
                            ssid_2_4.add(ssid.getSsid());
                            bssid_2_4.add(ssid.getBssid());
                        }
                        for (SSID ssid : ssidsEnableVisible_5_band) {
                            ssid_5.add(ssid.getSsid());
                            bssid_5.add(ssid.getBssid());
                        }

                        navigateToTutorial(ssid_2_4, bssid_2_4, channel_2_4, ssid_5, bssid_5, channel_5);
                    }
                }
            }
        }
    }

    /**
     * Waits for Wi-Fi to finish switching on and connecting, checks connectivity, and then either
     * asks the web service for the Wi-Fi config or goes straight to the SSID chooser.
     */
    private class LaunchCheckProcess extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the wait, swapping the activate panel for the status
            // panel.
            activateWiFiPanel.setVisibility(View.GONE);
            statusPanel.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Polls every 500 ms. This loop and the connecting loop below have no time limit; they
            // end only when the state changes.
            while (WifiUtils.isWifiEnabling(getActivity())) {
                // Esperar a que termine de arrancar el wifi
                ThreadUtils.sleepSilently(500);
            }

            if (WifiUtils.isWifiDisconnected(getActivity())) {
                Date enabledTimestamp = new Date();
                // The grace window is measured from the first check. With checks at about 0, 500,
                // 1000 and 1500 ms, the check at about 2000 ms fails the time test and the loop
                // ends even if the device is still disconnected.
                while (WifiUtils.isWifiDisconnected(getActivity()) && (new Date().getTime() - enabledTimestamp.getTime() < 2000)) {
                    // Esperar hasta 2segundos para que empiece a conectarse
                    ThreadUtils.sleepSilently(500);
                }
            }

            while (WifiUtils.isWifiConnecting(getActivity())) {
                // Esperar a que termine de conectarse, si estaba en proceso
                ThreadUtils.sleepSilently(500);
            }

            // Comprobar si el dispositivo tiene conexion
            return ConnectivityUtils.isThereConnectivity();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Activity act = getActivity();
            if (act != null && !act.isFinishing()) {
                // With the service check disabled, the flow never calls the web service and always
                // opens the chooser with message text3.
                if (AppFeatures.FEATURE_MEDIDOR_INTERF_CHECK_SCHAMAN) {
                    if (result) {
                        // A missing token is passed to the base class's onTokenExpired instead of
                        // sending a request that has no token.
                        if (Session.getInstance().getSchamanWsToken() == null) {
                            onTokenExpired(null);
                        } else {
                            // Obtengo la configuracion WiFi
                            WebService.getInstance().getWifiConfig(Session.getInstance().getSchamanWsToken(), MedidorInterfFragment1.this);
                        }
                    } else {
                        // Si no hay conectividad
                        if (AppFeatures.FEATURE_MEDIDOR_INTERF_ONLY_OWN_WIFIS) {
                            // Sacar un panel modal indicando el error y volviendo a la pantalla anterior.
                            ModalPanelUtils.showInfoMP(getActivity(), R.string.error, R.string.activityLogin_errnoconnection, true, false, new DialogInfoListener() {
                                @Override
                                public void onDialogInfoClick(int requestCode) {
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        getActivity().finish();
                                    }
                                }
                            });
                        } else {
                            // Mostrar todas las SSID potenciales
                            navigateToChooseSsid(new ArrayList<String>(), R.string.activityWTMedidor2_text2);
                        }
                    }
                } else {
                    // Mostrar todas las SSID potenciales
                    navigateToChooseSsid(new ArrayList<String>(), R.string.activityWTMedidor2_text3);
                }
            }
        }
    }

    private class TurnOnWifiProcess extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return WifiUtils.turnOn(getActivity());
        }

        @Override
        protected void onPreExecute() {
            pDialogMP.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The spinner is dismissed before branching, so it is gone in both outcomes.
            pDialogMP.dismiss();
            // On success, LaunchCheckProcess starts, and its first loop waits while Wi-Fi is still
            // switching on.
            if (result) {
                // Continuar con la comprobacion una vez encendido el wifi
                new LaunchCheckProcess().execute();
            } else {
                // A null listener leaves the activity open after the error, and the activate panel
                // is still visible, so the user can press the button again.
                ModalPanelUtils.showInfoMP(getActivity(), R.string.error, R.string.activityWTMedidor1_errorTurnOn, true, false, null);
            }
        }
    }
}
