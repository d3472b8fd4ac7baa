/*
 * Runs the first step of the Wi-Fi interference meter. It checks that Wi-Fi is on, waits for the
 * radio to settle, tests connectivity, then opens either MedidorInterfActivity3 or the network
 * picker MedidorInterfActivity2. onResume shows the enable-Wi-Fi panel or starts
 * LaunchCheckProcess, and TurnOnWifiProcess leads back into the same check. A successful check
 * goes through requestWifiConfig and the web-service callbacks to SwitchDestProcess.
 * SwitchDestProcess reads the Wi-Fi config held in the shared Session. The branches that start the
 * next screen also pop AppStack.
 */
package es.talvera.android.oneclick.activity.wifitools.medidorinterf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.action.ActionFactory;
import es.talvera.android.oneclick.activity.base.SchamanWsActivityBase;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.pojo.schamanws.Action;
import es.talvera.android.oneclick.pojo.schamanws.Input;
import es.talvera.android.oneclick.pojo.schamanws.Value;
import es.talvera.android.oneclick.singleton.AppStack;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.singleton.WebService;
import es.talvera.android.oneclick.util.AppFeatures;
import es.talvera.android.oneclick.util.ConnectivityUtils;
import es.talvera.android.oneclick.util.LoginUtils;
import es.talvera.android.oneclick.util.bus.BusProvider;
import es.talvera.android.oneclick.util.bus.TransitionEvent;
import es.talvera.android.oneclick.util.modalpanel.ModalPanelUtils;
import es.talvera.android.oneclick.util.wifi.WifiThread;
import es.talvera.android.oneclick.util.wifi.WifiUtils;
import es.talvera.android.oneclick.ws.exception.WSMigrationException;
import es.talvera.android.oneclick.ws.exception.WsException;
import es.talvera.android.oneclick.ws.request.SchamanWsRequestBase;
import es.talvera.android.oneclick.ws.request.WsRequest;
import es.talvera.android.oneclick.ws.response.GetWifiConfigResponse;
import es.talvera.android.oneclick.ws.response.LoginResponse;
import es.talvera.android.oneclick.ws.response.WsResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MedidorInterfActivity1 extends SchamanWsActivityBase implements View.OnClickListener {

    /**
     * Shown while LaunchCheckProcess runs; hidden again when config retrieval fails or the token
     * is rejected.
     */
    private View statusPanel;
    /**
     * Shown only when onResume finds Wi-Fi disabled; its button starts TurnOnWifiProcess.
     */
    private View activateWiFiPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_wifitools_medidor_1);

        //HEADER
        this.findViewById(R.id.headerBackButton).setOnClickListener(this);

        TextView headerText = (TextView)this.findViewById(R.id.headerText);
        headerText.setTypeface(Fonts.getInstance(this).getTrebucBoldFont());
        headerText.setText(this.getResources().getString(R.string.activityWTMedidor1_title));

        this.findViewById(R.id.headerRefresh).setVisibility(View.GONE);
        this.findViewById(R.id.headerProgress).setVisibility(View.GONE);
        //HEADER

        //Activar WiFi panel
        this.activateWiFiPanel = this.findViewById(R.id.wtMedidor1Activity_panel);

        TextView activateWiFiText = (TextView)this.findViewById(R.id.wtMedidor1Activity_panelText);
        activateWiFiText.setTypeface(Fonts.getInstance(this).getVerdanaFont());

        Button activarButton =  (Button)this.findViewById(R.id.wtMedidor1Activity_panelButton);
        activarButton.setTypeface(Fonts.getInstance(this).getVerdanaBoldFont());
        activarButton.setOnClickListener(this);

        // Both panels start hidden so that onResume alone decides which one appears, once the
        // Wi-Fi state is known.
        this.activateWiFiPanel.setVisibility(View.GONE);
        //Activar WiFi panel

        //Status panel
        this.statusPanel = this.findViewById(R.id.wtMedidor1Activity_status);
        TextView statusTextView = (TextView)this.findViewById(R.id.wtMedidor1Activity_statusText);
        statusTextView.setTypeface(Fonts.getInstance(this).getVerdanaFont());
        this.statusPanel.setVisibility(View.GONE);
        //Status panel
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Runs on every resume, so coming back with Wi-Fi still off shows the panel again, and
        // with Wi-Fi on restarts the check.
        if(!WifiUtils.isWifiEnabled(this)) {
            this.activateWiFiPanel.setVisibility(View.VISIBLE);
            this.statusPanel.setVisibility(View.GONE);

            // Tracking
            TrackerAdapter t = ((OneClickApp) this.getApplication()).getTracker();

            // Visita
            t.setScreenName("Interferencias Wifi Off");
            t.send(new HitBuilders.AppViewBuilder().build());
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Interferencias")
                    .setAction("Interferencias Wifi Off")
                    .setLabel("Visita")
                    .build());
            // Visita

        }else{
            // Lanzamos comprobacion de conectividad WiFi
            new LaunchCheckProcess().execute();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the enable-Wi-Fi button is handled here; any other registered view, such as the
        // header back button, is resolved by ActionFactory from the view itself.
        switch (v.getId()){
            case R.id.wtMedidor1Activity_panelButton:
                new TurnOnWifiProcess().execute();
                break;
            default:
                ActionFactory.getInstance(this, v).execute();
        }
    }

    private void requestWifiConfig(){

        // Reuses the cached config unless it is outdated; a fetch answers asynchronously through
        // onRequestDone or the error callbacks, with this activity as listener.
        if(Session.getInstance().getWifiConfig().isOutDated()){
            WebService.getInstance().getWifiConfig(Session.getInstance().getSchamanWsToken(), this);
        }else{
            this.requestWifiConfigComplete(false);
        }
    }

    /**
     * fromSchamanError records that the config could not be obtained, and is forwarded to
     * MedidorInterfActivity2 if the BSSID check fails.
     */
    private void requestWifiConfigComplete(boolean fromSchamanError){
        new SwitchDestProcess(fromSchamanError).execute();
    }

    @Override
    public void onRequestDone(WsResponse wsResponse){

        // Web-service callbacks can arrive after the user has left; the guard keeps a finishing
        // activity from touching views or starting screens.
        if(!this.isFinishing()){
            super.onRequestDone(wsResponse);
            if(wsResponse instanceof GetWifiConfigResponse){
                Session.getInstance().setWifiConfig(((GetWifiConfigResponse)wsResponse).getWifiConfig());
                this.requestWifiConfigComplete(false);
            }else if (wsResponse instanceof LoginResponse){
                // After a login the cached config is dropped and the request is retried through
                // requestWifiConfig with the new session token.
                Session.getInstance().getWifiConfig().clearCache();
                this.requestWifiConfig();
            }
        }
    }

    @Override
    public void onRequestError(WsRequest wsRequest, WsException wsException){

        if(!this.isFinishing()){
            Session.getInstance().getWifiConfig().clearCache();
            this.statusPanel.setVisibility(View.GONE);
            // A migration error sends a LOGIN transition, forgets the logged user and finishes.
            // SwitchDestProcess still runs below, but its isFinishing guard then keeps it from
            // navigating.
            if(wsException instanceof WSMigrationException){

                BusProvider.getInstance().post(new TransitionEvent(TransitionEvent.TransitionEventType.LOGIN));
                LoginUtils.removeUserLogged(this);
                this.finish();

            }
            // Web-service failures still continue to SwitchDestProcess with fromSchamanError set,
            // so the user reaches a next screen; other request types go to the base handling.
            if (wsRequest instanceof SchamanWsRequestBase) {
                this.requestWifiConfigComplete(true);
            }else{
                super.onRequestError(wsRequest, wsException);
            }
        }

    }

    @Override
    public void onRequestTokenFailed(WsRequest wsRequest){
        // A rejected token is treated like a web-service error: cache cleared, then destination
        // chosen with fromSchamanError true.
        if(!this.isFinishing()){
            Session.getInstance().getWifiConfig().clearCache();
            this.statusPanel.setVisibility(View.GONE);
            this.requestWifiConfigComplete(true);
        }
    }

    /**
     * Chooses the next screen from the first configured Wi-Fi entry and its first SSID; the result
     * is true only when that SSID's BSSID is currently visible.
     */
    private class SwitchDestProcess extends AsyncTask<Void, Void, Boolean> {

        /**
         * Filled in doInBackground only when the check succeeds, and read in onPostExecute only in
         * that case.
         */
        private String modem_channel;
        private String modem_bssid;
        private String modem_invalid_channels;
        private String bssid_check;
        private String ssid_check;

        private boolean fromSchamanError;

        public SwitchDestProcess(boolean fromSchamanError){
            this.fromSchamanError = fromSchamanError;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean res = false;

            // WifiThread is started and joined, so this background thread blocks until it ends; an
            // interrupted join just goes on to the checks.
            WifiThread wifiThread = new WifiThread(MedidorInterfActivity1.this);
            wifiThread.start();
            try {
                wifiThread.join();
            } catch (InterruptedException e) {
                // Nothing
            }

            // Comprobamos si se cumplen los requisitos
            if(!Session.getInstance().getWifiConfig().getWifis().isEmpty() &&
               !Session.getInstance().getWifiConfig().getWifis().get(0).getSsids().isEmpty() &&
               WifiUtils.isBSSIDVisible(MedidorInterfActivity1.this, Session.getInstance().getWifiConfig().getWifis().get(0).getSsids().get(0).getBssid())){

                // Requires at least one Wi-Fi entry with at least one SSID whose BSSID is visible;
                // otherwise all output fields stay null and the picker is shown.
                res = true;

                // Comprobacion de canales
                // Obtenemos los canales validos
                List<Integer> validChannels = new ArrayList<Integer>();

                // Por defecto todos los canales se consideran validos
                for(int i = 1; i < 15; i++){
                    validChannels.add(i);
                }

                // Probe object carrying only the id, used with indexOf to find the channel-setting
                // action among the first Wi-Fi's actions.
                Action actionToCheck = new Action();
                actionToCheck.setId("wifi_setchannel");

                Integer indexAction = Session.getInstance().getWifiConfig().getWifis().get(0).getActions().indexOf(actionToCheck);
                if(indexAction != -1){

                    Input inputToCheck = new Input();
                    inputToCheck.setId("chnl");
                    Integer inputIndex = Session.getInstance().getWifiConfig().getWifis().get(0).getActions().get(indexAction).getInputs().indexOf(inputToCheck);
                    if(inputIndex != -1){

                        Input input = Session.getInstance().getWifiConfig().getWifis().get(0).getActions().get(indexAction).getInputs().get(inputIndex);
                        // When a chnl input exists, its values replace the defaults entirely.
                        // Non-numeric and non-positive values are dropped, so values "1", "6",
                        // "11", "x", "0" give [1, 6, 11].
                        validChannels = new ArrayList<Integer>();
                        for(Value value : input.getValues()){

                            try{
                                Integer canal = Integer.valueOf(value.getValue());

                                if(canal > 0){
                                    validChannels.add(canal);
                                }
                            }catch (NumberFormatException ne){
                                // Nothing
                            }
                        }
                    }
                }

                // Obtenemos el listado de canales invalidos
                StringBuilder invalidChannels = new StringBuilder();
                // Collects the channels from 1 to 14 that are not valid. With [1, 6, 11] this
                // builds "2,3,4,5,7,8,9,10,12,13,14,".
                for(int i = 1; i < 15; i++){

                    if(!validChannels.contains(i)){
                        invalidChannels.append(i).append(",");
                    }
                }

                // Asignamos los valores de salida
                modem_channel = String.valueOf(Session.getInstance().getWifiConfig().getWifis().get(0).getChannel());
                modem_bssid = Session.getInstance().getWifiConfig().getWifis().get(0).getSsids().get(0).getBssid();
                // Strips the trailing comma, giving "2,3,4,5,7,8,9,10,12,13,14". If every channel
                // is valid the string is empty.
                modem_invalid_channels = invalidChannels.toString().endsWith(",")?invalidChannels.toString().substring(0, invalidChannels.toString().length()-1):invalidChannels.toString();

                // Here the checked BSSID equals the modem BSSID, since both come from the config's
                // first SSID.
                bssid_check = Session.getInstance().getWifiConfig().getWifis().get(0).getSsids().get(0).getBssid();
                ssid_check = Session.getInstance().getWifiConfig().getWifis().get(0).getSsids().get(0).getSsid();

            }

            return res;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Skips navigation when the activity is finishing, for example after a migration error
            // finished it.
            if(!MedidorInterfActivity1.this.isFinishing()){
                if(result){
                    // Continuar
                    Intent i = new Intent(MedidorInterfActivity1.this, MedidorInterfActivity3.class);
                    i.putExtra("medidor_modem_channel_extra", modem_channel);
                    i.putExtra("medidor_modem_bssid_extra", modem_bssid);
                    i.putExtra("medidor_modem_invalid_channels_extra", modem_invalid_channels);

                    i.putExtra("medidor_check_bssid_extra", bssid_check);
                    i.putExtra("medidor_check_ssid_extra", ssid_check);

                    MedidorInterfActivity1.this.startActivity(i);
                }else{
                    // Seleccionar
                    Intent i = new Intent(MedidorInterfActivity1.this, MedidorInterfActivity2.class);
                    i.putExtra("medidor_connectivity_extra", true);
                    i.putExtra("medidor_schaman_error_extra", this.fromSchamanError);
                    MedidorInterfActivity1.this.startActivity(i);
                }
                // Pops this screen from the app's stack after starting the next one.
                AppStack.getInstance().pop();
            }
        }
    }

    // AsyncTask - Comprobando conectividad
    private class LaunchCheckProcess extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute(){

            // Cambio panel
            MedidorInterfActivity1.this.activateWiFiPanel.setVisibility(View.GONE);
            MedidorInterfActivity1.this.statusPanel.setVisibility(View.VISIBLE);

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Polls every 500 ms while Wi-Fi is still enabling; this loop has no time limit.
            while (WifiUtils.isWifiEnabling(MedidorInterfActivity1.this)){
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // Nothing
                }
            }

            // Si esta desconectada, esperamos como mucho 2 segundos a que cambie de estado
            if(WifiUtils.isWifiDisconnected(MedidorInterfActivity1.this)){

                // The disconnected wait is bounded. The loop breaks once 2000 ms have passed since
                // this timestamp, which with 500 ms sleeps is about five checks.
                Date enabledTimestamp = new Date();
                while (WifiUtils.isWifiDisconnected(MedidorInterfActivity1.this)){
                    Date now = new Date();
                    if(now.getTime() - enabledTimestamp.getTime() >= 2000){
                        break;
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // Nothing
                    }
                }
            }

            // Waits, again polling every 500 ms with no time limit, while Wi-Fi is connecting, so
            // connectivity is tested only after the connection attempt settles.
            while (WifiUtils.isWifiConnecting(MedidorInterfActivity1.this)){
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // Nothing
                }
            }

            return ConnectivityUtils.isThereConnectivity();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(!MedidorInterfActivity1.this.isFinishing()){
                // When this feature flag is off, the web service is skipped entirely: after a 500
                // ms pause on the UI thread the picker opens, marked as a web-service error and
                // carrying the connectivity result.
                if(AppFeatures.FEATURE_MEDIDOR_INTERF_CHECK_SCHAMAN){
                    if(result){
                        // Pedir WifiConfig
                        if(Session.getInstance().getSchamanWsToken() == null){
                            MedidorInterfActivity1.this.onTokenExpired(null);
                        }else{
                            MedidorInterfActivity1.this.requestWifiConfig();
                        }
                    }else{
                        // Activar WiFi
                        Intent i = new Intent(MedidorInterfActivity1.this, MedidorInterfActivity2.class);
                        // No connectivity: the picker opens with connectivity false and no
                        // web-service error flag, so it shows its no-connectivity message.
                        i.putExtra("medidor_connectivity_extra", false);
                        MedidorInterfActivity1.this.startActivity(i);
                        AppStack.getInstance().pop();
                    }
                }else{
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // Nothing
                    }

                    Intent i = new Intent(MedidorInterfActivity1.this, MedidorInterfActivity2.class);
                    i.putExtra("medidor_connectivity_extra", result);
                    i.putExtra("medidor_schaman_error_extra", true);
                    MedidorInterfActivity1.this.startActivity(i);
                    AppStack.getInstance().pop();
                }
            }
        }
    }
    // AsyncTask - Comprobando conectividad

    // AsyncTask - Turning On WiFi
    private class TurnOnWifiProcess extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return WifiUtils.turnOn(MedidorInterfActivity1.this);
        }

        @Override
        protected void onPreExecute(){
            // pDialogMP comes from the base activity and blocks the screen while Wi-Fi is being
            // turned on.
            MedidorInterfActivity1.this.pDialogMP.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            MedidorInterfActivity1.this.pDialogMP.dismiss();

            // Success reruns the connectivity check, which switches to the status panel. Failure
            // shows an error modal and leaves the enable panel in place.
            if(result){
                new LaunchCheckProcess().execute();
            }else{
                ModalPanelUtils.showInfoMP(MedidorInterfActivity1.this, MedidorInterfActivity1.this.getResources().getString(R.string.error), MedidorInterfActivity1.this.getResources().getString(R.string.activityWTMedidor1_errorTurnOn), true, false, null);
            }
        }
    }
    // AsyncTask - Turning On WiFi
}
