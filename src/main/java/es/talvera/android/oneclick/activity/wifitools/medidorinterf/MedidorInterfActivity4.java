/*
 * Measures Wi-Fi interference for one chosen network and can ask a web service to move the modem
 * to another channel. On resume, two timers start. SignalLevel rescans every 2 s to show the
 * chosen network's signal. CalculateInterferences rescans every 5 s, adds the other 2.4 GHz
 * networks to espectroWifi, scores all 14 channels, draws the bars and rebuilds
 * recommendedChannels. Detener runs ShowRecommendedChannels, which waits for the current
 * interference run to end, stops that timer and shows the result. Cambiar then leads through a
 * channel picker and confirmation to a web-service call; onRequestDone, ExecuteActionWaitTask and
 * CheckChangeChannelExecution then wait for the network to reappear and check its new channel.
 */
package es.talvera.android.oneclick.activity.wifitools.medidorinterf;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.action.ActionFactory;
import es.talvera.android.oneclick.activity.base.SchamanWsActivityBase;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.enums.valoracionapp.ValoracionAppFrom;
import es.talvera.android.oneclick.enums.wifi.WifiSignalLevel;
import es.talvera.android.oneclick.pojo.medidor.NetworkScanned;
import es.talvera.android.oneclick.pojo.schamanws.Action;
import es.talvera.android.oneclick.singleton.AppStack;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.singleton.WebService;
import es.talvera.android.oneclick.util.Constants;
import es.talvera.android.oneclick.util.MacUtils;
import es.talvera.android.oneclick.util.MarketUtils;
import es.talvera.android.oneclick.util.StringUtils;
import es.talvera.android.oneclick.util.modalpanel.ModalPanelUtils;
import es.talvera.android.oneclick.util.modalpanel.adapter.ListDialogRadioListAdapter;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogConfirmListener;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogInfoListener;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogRadioListListener;
import es.talvera.android.oneclick.util.valoracion.ValoracionFactory;
import es.talvera.android.oneclick.util.valoracion.listener.ValoracionAppListener;
import es.talvera.android.oneclick.util.wifi.WifiThread;
import es.talvera.android.oneclick.util.wifi.WifiUtils;
import es.talvera.android.oneclick.view.VerticalBarsView;
import es.talvera.android.oneclick.ws.response.ExecuteActionButtonOrConfigResponse;
import es.talvera.android.oneclick.ws.response.LoginResponse;
import es.talvera.android.oneclick.ws.response.WsResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MedidorInterfActivity4 extends SchamanWsActivityBase implements View.OnClickListener, DialogRadioListListener, DialogConfirmListener, ValoracionAppListener, DialogInfoListener {

    /**
     * Created with the activity on the main thread, so runnables given to post() run on the UI
     * thread; the timer tasks use it for every view update.
     */
    private Handler handler = new Handler();

    // [Start] Componentes de la pantalla
    private ImageView levelImage;
    private TextView nivelTextSSID;
    private TextView nivelTextChannel;
    private TextView nivelTextRssi;
    private View panelNivel;
    private View nivelErrorMsgPanel;
    private TextView nivelTextErrorMsg;
    private TextView interfText2;
    private VerticalBarsView verticalBarsView;
    private Button buttonDetener;
    private Button buttonCambiar;
    // [End] Componentes de la pantalla

    // [Start] Datos recibidos
    private String channelModem;
    private String bssidModem;
    /**
     * BSSID of the network being measured, written without colons; the scan loops strip the colons
     * from each ScanResult BSSID before comparing it, ignoring case.
     */
    private String bssidToCheck;
    private String ssidToCheck;
    private String newChannel;
    /**
     * 1-based channel numbers the modem cannot use. They are scored as the worst level (10), left
     * out of the bars and left out of the Cambiar picker.
     */
    private List<Integer> invalidChannels;
    // [End] Datos recibidos

    private List<NetworkScanned>[] espectroWifi;  // 1 Lista por cada canal
    /**
     * These are 1-based channel numbers. The list is rebuilt on the timer thread on every
     * interference run, and stays empty until one has finished.
     */
    private List<Integer> recommendedChannels = new ArrayList<Integer>();    // Canales recomendados (los mejores)

    // [Start] Timers
    private Timer signalTimer;
    /**
     * interfTimer drives CalculateInterferences; checkchannelchangeTimer exists only after a
     * channel change was requested. A cancelled java.util.Timer cannot be reused, so onResume
     * always creates new ones.
     */
    private Timer interfTimer;
    private Timer checkchannelchangeTimer;
    // [End] Timers

    // [Start] Control de que los timers han acabado
    private final Object lockInterf = new Object();
    private final Object lockSignal = new Object();
    /**
     * True while a SignalLevel run waits for its UI update; set on the timer thread and cleared by
     * the posted runnable, always under lockSignal.
     */
    private Boolean isSignalTimerRunning;
    /**
     * True while a CalculateInterferences run is scanning and scoring, guarded by lockInterf;
     * ShowRecommendedChannels polls it so the timer is stopped only between runs.
     */
    private Boolean isInterfTimerRunning;
    // [End] Control de que los timers han acabado

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifitools_medidor_4);

        // [Start] Recogemos los parametros
        channelModem = getIntent().getExtras().getString("medidor_modem_channel_extra");
        bssidModem = getIntent().getExtras().getString("medidor_modem_bssid_extra");
        bssidToCheck = getIntent().getExtras().getString("medidor_check_bssid_extra");
        ssidToCheck = getIntent().getExtras().getString("medidor_check_ssid_extra");
        // Comma-separated list such as "1,13,14". Each piece goes through Integer.valueOf, so a
        // piece holding spaces or text throws NumberFormatException; a missing or empty extra
        // leaves the list empty.
        String aux = getIntent().getExtras().getString("medidor_modem_invalid_channels_extra");
        invalidChannels = new ArrayList<Integer>();
        if (StringUtils.hasText(aux)) {
            for (String aString : aux.split(",")) {
                invalidChannels.add(Integer.valueOf(aString));
            }
        }
        // [End] Recogemos los parametros

        // [Start] Obtenemos los componentes de la pantalla + handlers + fonts
        findViewById(R.id.headerBackButton).setOnClickListener(this);

        TextView headerText = (TextView) findViewById(R.id.headerText);
        headerText.setTypeface(Fonts.getInstance(this).getTrebucBoldFont());
        headerText.setText(getResources().getString(R.string.activityWTMedidor4_title));

        findViewById(R.id.headerRefresh).setOnClickListener(this);
        findViewById(R.id.headerProgress).setVisibility(View.GONE);

        panelNivel = findViewById(R.id.wtMedidor4Activity_panelNivel);
        TextView panelNivelTitle = (TextView) findViewById(R.id.wtMedidor4Activity_panelNivelTitle);
        panelNivelTitle.setTypeface(Fonts.getInstance(this).getTrebucBoldFont());

        levelImage = (ImageView) findViewById(R.id.wtMedidor4Activity_panelNivelP1Img);

        nivelTextSSID = (TextView) findViewById(R.id.wtMedidor4Activity_panelNivelP1SubpanelText1);
        nivelTextSSID.setTypeface(Fonts.getInstance(this).getVerdanaFont());

        nivelTextChannel = (TextView) findViewById(R.id.wtMedidor4Activity_panelNivelP1SubpanelText2);
        nivelTextChannel.setTypeface(Fonts.getInstance(this).getVerdanaFont());

        nivelTextRssi = (TextView) findViewById(R.id.wtMedidor4Activity_panelNivelP1SubpanelText3);
        nivelTextRssi.setTypeface(Fonts.getInstance(this).getVerdanaBoldFont());

        nivelErrorMsgPanel = findViewById(R.id.wtMedidor4Activity_panelNivelP2);

        nivelTextErrorMsg = (TextView) findViewById(R.id.wtMedidor4Activity_panelNivelP2Msg);
        nivelTextErrorMsg.setTypeface(Fonts.getInstance(this).getVerdanaFont());

        TextView interfTitle = (TextView) findViewById(R.id.wtMedidor4Activity_panelInterfTitle);
        interfTitle.setTypeface(Fonts.getInstance(this).getTrebucBoldFont());

        interfText2 = (TextView) findViewById(R.id.wtMedidor4Activity_panelInterfText2);
        interfText2.setTypeface(Fonts.getInstance(this).getVerdanaFont());

        buttonDetener = (Button) findViewById(R.id.wtMedidor4Activity_panelInterfButtonDetener);
        buttonDetener.setTypeface(Fonts.getInstance(this).getVerdanaBoldFont());
        buttonDetener.setOnClickListener(this);

        buttonCambiar = (Button) findViewById(R.id.wtMedidor4Activity_panelInterfButtonCambiar);
        buttonCambiar.setTypeface(Fonts.getInstance(this).getVerdanaBoldFont());
        buttonCambiar.setOnClickListener(this);

        interfText2.setVisibility(View.GONE);
        buttonCambiar.setVisibility(View.GONE);

        verticalBarsView = (VerticalBarsView) findViewById(R.id.wtMedidor4Activity_panelInterfBars);
        // [End] Obtenemos los componentes de la pantalla + handlers + fonts

        // [Start] Creamos e inicializamos la estructura de datos
        espectroWifi = new List[14];
        // Index i holds the networks seen on channel i + 1, so channel 14 is index 13. The lists
        // are only added to and never cleared, so each network keeps the strongest level seen
        // since the screen opened.
        for (int i = 0; i < 14; i++) {
            espectroWifi[i] = new ArrayList<NetworkScanned>();
        }
        // [End] Creamos e inicializamos la estructura de datos

        if (savedInstanceState == null) {
            // [Start] Google Analytics
            TrackerAdapter mTracker = ((OneClickApp) getApplication()).getTracker();
            mTracker.setScreenName("Interferencias Detalle");
            mTracker.send(new HitBuilders.AppViewBuilder().build());
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Interferencias").setAction("Interferencias Detalle").setLabel("Visita").build());
            // [End] Google Analytics
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        panelNivel.setVisibility(View.GONE);

        isSignalTimerRunning = false;
        // Runs at once and then every 2 s; panelNivel stays hidden until the first signal result
        // is posted.
        signalTimer = new Timer();
        signalTimer.scheduleAtFixedRate(new SignalLevel(), 0, 2000);

        isInterfTimerRunning = false;
        // Always created, even when it is not scheduled, so onPause and ShowRecommendedChannels
        // always have a timer to cancel.
        interfTimer = new Timer();
        // After Detener the shown recommendation stays, so the interference runs do not start
        // again.
        if (buttonDetener.getVisibility() == View.VISIBLE) {
            interfTimer.scheduleAtFixedRate(new CalculateInterferences(), 0, 5000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops all three timers while the screen is hidden; a change check in progress is not
        // restarted by onResume.
        if (signalTimer != null) signalTimer.cancel();
        if (interfTimer != null) interfTimer.cancel();
        if (checkchannelchangeTimer != null) checkchannelchangeTimer.cancel();
    }

    /*
     * Devuelve la accion wifi_setchannel si existe. null en caso contrario
     */
    private Action getAction() {
        Action actionToCheck = new Action();
        actionToCheck.setId("wifi_setchannel");
        // Only the first configured wifi is searched. indexOf matches through Action.equals
        // against a probe that has only the id "wifi_setchannel" set.
        Integer indexAction = Session.getInstance().getWifiConfig().getWifis().get(0).getActions().indexOf(actionToCheck);
        if (indexAction != -1) {
            return Session.getInstance().getWifiConfig().getWifis().get(0).getActions().get(indexAction);
        }
        return null;
    }

    /*
     * Lanzamos el cambio de canal
     */
    private void doChangeChannel() {
        TrackerAdapter mTracker = ((OneClickApp) getApplication()).getTracker();
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Interferencias").setAction("Interferencias Detalle").setLabel("Cambiar").build());

        pDialogMP.show();
        // Builds the action parameter from the picked channel, e.g. newChannel "6" gives
        // "#chnl#6#". The reply comes back through onRequestDone because this activity is passed
        // as the listener.
        StringBuilder params = new StringBuilder();
        params.append("#chnl#").append(newChannel).append("#");
        WebService.getInstance().executeAction(Session.getInstance().getSchamanWsToken(), getAction(), params.toString(), "wifi", this);
    }

    @Override
    public void onDialogConfirmClick(Integer idDialog, Boolean value) {
        // La respuesta de la confirmacion sobre cambio de canal
        if (value) {
            doChangeChannel();
        }
    }

    @Override
    public void onDialogRadioListClick(String idDialog, Object value) {
        // La respuesta del ListDialogRadioList del boton cambiar
        newChannel = (String) value;
        // Recommended entries are labelled as channel, space, then a text. When that text starts
        // with "(", e.g. "11 (x)", indexOf("(") is 3 and substring(0, 2) keeps "11"; trim removes
        // stray spaces.
        if (newChannel.contains("(")) {
            newChannel = newChannel.substring(0, newChannel.indexOf("(") - 1).trim();
        }

        // A warning message set on the action asks for confirmation first; onDialogConfirmClick
        // calls doChangeChannel only on a positive answer.
        if (StringUtils.hasText(getAction().getWarningMsg())) {
            ModalPanelUtils.showConfirmMP(null, MedidorInterfActivity4.this, getResources().getString(R.string.confirmation), getAction().getWarningMsg(), MedidorInterfActivity4.this);
        } else {
            doChangeChannel();
        }
    }

    /*
     * Accion a realizar sobre el boton cambiar
     */
    private void cambiarClick() {
        // Borramos el newchannel a null
        newChannel = null;

        // Construimos la lista de canales para elegir
        List<Integer> channels = new ArrayList<Integer>();
        // Candidate channels 1 to 14, the same range that espectroWifi covers.
        for (int i = 1; i < 15; i++) {
            channels.add(i);
        }

        for (Integer invalid : invalidChannels) {
            if (channels.contains(invalid)) {
                // invalid is an Integer, so this calls List.remove(Object) and removes the value,
                // not the element at that index.
                channels.remove(invalid);
            }
        }

        List<String> selectableChannels = new ArrayList<String>();
        for (Integer channel : channels) {
            // Marks only the channels from the latest finished interference run; if no run has
            // finished, the list is empty and nothing is marked.
            if (recommendedChannels.contains(channel)) {
                selectableChannels.add(channel + " " + getResources().getString(R.string.activityWTMedidor4_mpCambiarRecomendado));
            } else {
                selectableChannels.add(String.valueOf(channel));
            }
        }

        // Modal panel en radio list con los canales validos, marcando los recomendados
        ModalPanelUtils.showRadioListMP(null, MedidorInterfActivity4.this, getResources().getString(R.string.activityWTMedidor4_mpCambiarTitle), new ListDialogRadioListAdapter(null, selectableChannels), true, MedidorInterfActivity4.this);
    }

    @Override
    public void onClick(View v) {
        // Obtenemos el tracker
        TrackerAdapter mTracker = ((OneClickApp) getApplication()).getTracker();

        switch (v.getId()) {
            case R.id.wtMedidor4Activity_panelInterfButtonDetener:
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Interferencias").setAction("Interferencias Detalle").setLabel("Detener").build());
                new ShowRecommendedChannels().execute();
                break;
            case R.id.wtMedidor4Activity_panelInterfButtonCambiar:
                cambiarClick();
                break;
            case R.id.headerRefresh:
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Interferencias").setAction("Interferencias Detalle").setLabel("Actualizar").build());

                // Borramos la cache
                Session.getInstance().getWifiConfig().clearCache();
                // Refresh clears the cached wifi configuration and opens MedidorInterfActivity1
                // again, so the measurement starts over with fresh data.
                startActivity(new Intent(this, MedidorInterfActivity1.class));
                AppStack.getInstance().pop();
                break;
            default:
                ActionFactory.getInstance(this, v).execute();
                break;
        }
    }

    @Override
    public void onValoracionFinishAppListener(Boolean lauchMarket) {
        if (lauchMarket) {
            MarketUtils.lauchMarket(this);
        }
    }

    // Do an action as soon as possible.
    public void post(Runnable runnable) {
        // Queues the runnable on the main thread's message queue through handler, which lets the
        // timer threads touch views.
        handler.post(runnable);
    }

    @Override
    public void onRequestDone(WsResponse wsResponse) {
        // Replies that arrive after the activity began finishing are dropped, so no dialog or
        // timer is started on a closing screen.
        if (!isFinishing()) {
            super.onRequestDone(wsResponse);
            // A successful channel-change reply starts the wait that the service reported, in
            // seconds, before the network is checked again.
            if (wsResponse instanceof ExecuteActionButtonOrConfigResponse) {
                // Borrramos la cache
                Session.getInstance().getWifiConfig().clearCache();

                // Ejecutamos la espera
                new ExecuteActionWaitTask(((ExecuteActionButtonOrConfigResponse) wsResponse).getWait()).execute();
            } else if (wsResponse instanceof LoginResponse) {
                // A LoginResponse here means the session was renewed, so the request kept by the
                // base class is sent again with the new token.
                WebService.getInstance().reThrow(Session.getInstance().getSchamanWsToken(), getWsRequestToRethrow());
            }
        }
    }

    /**
     * Shows the chosen network's signal strength and whether the device is connected to it, or an
     * error panel when Wi-Fi is off or switching state.
     */
    private class SignalLevel extends TimerTask {
        @Override
        public void run() {
            // Set before scanning and cleared only by the posted runnable; the wait at the end of
            // run() depends on this pairing.
            synchronized (lockSignal) {
                isSignalTimerRunning = true;
            }
            if (WifiUtils.isWifiEnabled(MedidorInterfActivity4.this) && !WifiUtils.isWifiEnabling(MedidorInterfActivity4.this) && !WifiUtils.isWifiDisabling(MedidorInterfActivity4.this)) {
                // WifiThread is joined, so the scan results read below are taken only after it has
                // finished.
                final WifiThread wifiThread = new WifiThread(MedidorInterfActivity4.this);
                wifiThread.start();
                try {
                    wifiThread.join();
                } catch (InterruptedException e) {
                }

                // Obtenemos los resultados del scaneo wifi
                final Integer rssiToShow;
                final WifiSignalLevel wifiSignalLevelToShow;
                final Boolean encontradaToShow;

                Integer rssi = null;
                WifiSignalLevel wifiSignalLevel = WifiSignalLevel.Muy_mala;
                Boolean encontrada = false;
                List<ScanResult> scanResults = WifiUtils.getScanResults(MedidorInterfActivity4.this);
                for (ScanResult scanResult : scanResults) {
                    // The first scan result whose BSSID, without colons, matches ends the search;
                    // if none matches, the level stays Muy_mala and rssi stays null.
                    if (bssidToCheck.equalsIgnoreCase(scanResult.BSSID.replace(":", ""))) {
                        encontrada = true;
                        rssi = scanResult.level;
                        if (rssi != 0) {
                            // calculateSignalLevel with 6 levels gives 0 to 5. That value picks
                            // the WifiSignalLevel, and its ordinal picks one of the six wifi0 to
                            // wifi5 images. A reading of 0 dBm keeps Muy_mala.
                            wifiSignalLevel = WifiSignalLevel.getInstance(WifiManager.calculateSignalLevel(scanResult.level, 6));
                        }
                        break;
                    }
                }

                wifiSignalLevelToShow = wifiSignalLevel;
                rssiToShow = rssi;
                encontradaToShow = encontrada;

                // The values are copied to final locals above so the UI runnable can read them
                // after the loop variables are gone.
                post(new Runnable() {
                    @Override
                    public void run() {
                        // [Start] Actualizamos paneles
                        // Panel nivel
                        panelNivel.setVisibility(View.VISIBLE);
                        nivelTextSSID.setVisibility(View.VISIBLE);
                        nivelTextSSID.setText(Html.fromHtml(getResources().getString(R.string.activityWTMedidor4_NivelText1).replace("SSID", "<br/><strong>" + ssidToCheck + "</strong>")));
                        nivelTextChannel.setVisibility(View.VISIBLE);
                        // The channel text is written only while the view still shows the CHANNEL
                        // placeholder. After a change request blanks it, or a successful change
                        // writes the new channel, the periodic refresh leaves it alone.
                        if (nivelTextChannel.getText().toString().contains("CHANNEL")) {
                            nivelTextChannel.setText(Html.fromHtml(getResources().getString(R.string.activityWTMedidor4_NivelText2).replace("CHANNEL", "<strong>" + channelModem + "</strong>")));
                        }

                        // Panel de nivel de la imagen de la red.
                        levelImage.setImageResource(new int[]{R.drawable.wifi0, R.drawable.wifi1, R.drawable.wifi2, R.drawable.wifi3, R.drawable.wifi4, R.drawable.wifi5}[wifiSignalLevelToShow.ordinal()]);
                        String textRssi;
                        if (encontradaToShow)
                            textRssi = wifiSignalLevelToShow.getName();
                        else
                            textRssi = getResources().getString(R.string.activityWTMedidor4_Novisible);
                        // The dBm value is added only for a real reading, e.g. "<level name>
                        // -62dBm."; a missing network shows only the not-visible text.
                        if (rssiToShow != null && rssiToShow != 0) {
                            textRssi += " " + rssiToShow + "dBm.";
                        }
                        nivelTextRssi.setText(textRssi);
                        nivelTextRssi.setVisibility(View.VISIBLE);

                        // The error panel stays visible while the device is not connected to the
                        // network being measured, even if that network is in range.
                        if (WifiUtils.isWifiConnected(MedidorInterfActivity4.this) && bssidToCheck.equalsIgnoreCase(WifiUtils.getWifiConnectedBssid(MedidorInterfActivity4.this))) {
                            nivelErrorMsgPanel.setVisibility(View.GONE);
                        } else {
                            nivelTextErrorMsg.setText(getResources().getString(R.string.activityWTMedidor4_Error4));
                            nivelErrorMsgPanel.setVisibility(View.VISIBLE);
                        }
                        synchronized (lockSignal) {
                            isSignalTimerRunning = false;
                        }
                        // [End] Actualizamos paneles
                    }
                });

            } else {
                // Wi-Fi is off or changing state: the level panel shows the empty-signal image and
                // the Wi-Fi-off message instead of network data.
                post(new Runnable() {
                    @Override
                    public void run() {
                        // [Start] Actualizamos paneles
                        // Panel nivel
                        panelNivel.setVisibility(View.VISIBLE);
                        levelImage.setImageResource(R.drawable.wifi0);

                        nivelTextSSID.setVisibility(View.GONE);
                        nivelTextChannel.setVisibility(View.GONE);
                        nivelTextRssi.setVisibility(View.GONE);
                        nivelErrorMsgPanel.setVisibility(View.GONE);
                        nivelTextErrorMsg.setText(getResources().getString(R.string.activityWTMedidor4_Error1));
                        nivelErrorMsgPanel.setVisibility(View.VISIBLE);

                        synchronized (lockSignal) {
                            isSignalTimerRunning = false;
                        }
                    }
                });
            }

            // The timer thread is held, checking every 500 ms, until the posted runnable has
            // cleared the flag. The next scan therefore starts only after this result is on
            // screen.
            Boolean hasToWait;
            synchronized (lockSignal) {
                hasToWait = isSignalTimerRunning;
            }
            while (hasToWait) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                }
                synchronized (lockSignal) {
                    hasToWait = isSignalTimerRunning;
                }
            }
        }
    }

    /**
     * Each run scans, merges the results into espectroWifi, scores every channel from 0 to 10
     * (higher is worse), publishes the best channels and redraws the bars.
     */
    private class CalculateInterferences extends TimerTask {

        /*
         * A partir de un canal dado devuelve el maximo nivel que se ha recibido en el
         * canal + multiplicador
         */
        private Integer getMaxLevelFromChannel(int channel, int multiplicador) {
            // channel is a 0-based index. The result is the strongest level on that channel times
            // multiplicador; an empty or out-of-range channel gives Integer.MIN_VALUE, which means
            // no interference.
            Integer max;
            if (channel >= 0 && channel <= 13) {
                max = Integer.MIN_VALUE;
                for (NetworkScanned aNetworkScanned : espectroWifi[channel]) {
                    if (aNetworkScanned.getLevel() > max) {
                        max = aNetworkScanned.getLevel();
                    }
                }
                // The guard keeps MIN_VALUE from being multiplied, since Integer.MIN_VALUE * 2
                // wraps to 0 and would count as the strongest possible signal.
                if (max != Integer.MIN_VALUE) {
                    // Aplicamos el factor multiplicador
                    max *= multiplicador;
                }
            } else {
                // Si estamos pidiendo algo que esta fuera del rango, indicamos una minima
                // interferencia
                max = Integer.MIN_VALUE;
            }
            return max;
        }

        /*
         * Devuelve el numero de senyales de red wifi que interfieren a partir de un canal dado.
         */
        public Integer getNumeroSenyalesInterfirientes(int channel) {
            // Counts the networks stored from index channel - 2 to channel + 2, clipped to 0..13;
            // it breaks ties between equally scored channels.
            Integer senyales = 0;
            if (channel - 2 >= 0) {
                senyales += espectroWifi[channel - 2].size();
            }
            if (channel - 1 >= 0) {
                senyales += espectroWifi[channel - 1].size();
            }
            senyales += espectroWifi[channel].size();
            if (channel + 1 < 14) {
                senyales += espectroWifi[channel + 1].size();
            }
            if (channel + 2 < 14) {
                senyales += espectroWifi[channel + 2].size();
            }
            return senyales;
        }

        @SuppressLint("UseSparseArrays")
        @Override
        public void run() {
            // With Wi-Fi off, the run does nothing and leaves the flag false, so Detener can stop
            // the timer at once.
            if (WifiUtils.isWifiEnabled(MedidorInterfActivity4.this)) {
                synchronized (lockInterf) {
                    isInterfTimerRunning = true;
                }
                // Esperamos a que el thread de wifi haya terminado
                WifiThread wifiThread = new WifiThread(MedidorInterfActivity4.this);
                wifiThread.start();
                try {
                    wifiThread.join();
                } catch (InterruptedException e) {
                }

                // Obtenemos los resultados del scaneo wifi
                List<ScanResult> scanResults = WifiUtils.getScanResults(MedidorInterfActivity4.this);
                for (ScanResult scanResult : scanResults) {

                    // BSSIDs are stored without colons, matching the format of bssidToCheck.
                    String bssid = scanResult.BSSID.replace(":", "");

                    // Besides its exact BSSID, the chosen network is also skipped when it shows up
                    // as "_AUTO_ONOWIFI" on the modem's channel with a MAC that
                    // MacUtils.isEqualToMac matches.
                    boolean equalMiddleMac = MacUtils.isEqualToMac(bssidToCheck, bssid);
                    boolean equalOnoWifi = scanResult.SSID.equalsIgnoreCase("_AUTO_ONOWIFI");
                    boolean equalchannel = channelModem.equalsIgnoreCase("" + WifiUtils.getChannelFromFrequency(scanResult.frequency));
                    // Evita tener en cuenta la red wifi elegida. 5 GHz networks are left out too,
                    // as only the 14 channels of 2.4 GHz fit espectroWifi.
                    if (!bssidToCheck.equalsIgnoreCase(bssid) && !(equalMiddleMac && equalOnoWifi && equalchannel) && !WifiUtils.is5Ghz(scanResult.frequency)) {
                        // Levels above Constants.RSSI_MAX are capped to it before they are stored.
                        NetworkScanned networkScanned = new NetworkScanned(bssid, scanResult.SSID, WifiUtils.getChannelFromFrequency(scanResult.frequency), scanResult.level > Constants.RSSI_MAX ? Constants.RSSI_MAX : scanResult.level);

                        // Comprobamos si la red ya ha sido escaneada
                        Boolean encontrada = false;
                        // Looks for the network in its own channel's list, using
                        // NetworkScanned.equals; a repeat keeps only the higher of the two levels.
                        for (NetworkScanned aNetworkScanned : espectroWifi[networkScanned.getChannel() - 1]) {
                            if (aNetworkScanned.equals(networkScanned)) {
                                encontrada = true;

                                // Nos quedamos solamente con el nivel mas alto
                                if (networkScanned.getLevel() > aNetworkScanned.getLevel()) {
                                    aNetworkScanned.setLevel(networkScanned.getLevel());
                                }
                                // No nos hace falta seguir buscando
                                break;
                            }
                        }
                        if (!encontrada) {
                            espectroWifi[networkScanned.getChannel() - 1].add(networkScanned);
                        }
                    }
                }

                // Devolvemos los niveles de interferencia de cada canal, sin promediar.
                final Integer[] nivelesInterferencias = new Integer[14];

                // Levels on nearby channels count with multipliers: 2 for one channel away, 4 for
                // two away. Levels are negative dBm, so a larger multiplier makes them weaker;
                // e.g. -40 two channels away becomes -160, below a -60 network on the channel
                // itself.
                for (int i = 0; i < 14; i++) {
                    List<Integer> interferencias = new ArrayList<Integer>();
                    interferencias.add(getMaxLevelFromChannel(i - 2, 4));
                    interferencias.add(getMaxLevelFromChannel(i - 1, 2));
                    interferencias.add(getMaxLevelFromChannel(i, 1));
                    interferencias.add(getMaxLevelFromChannel(i + 1, 2));
                    interferencias.add(getMaxLevelFromChannel(i + 2, 4));
                    // The strongest weighted level wins. It is then turned into a score as
                    // abs(RSSI_MAX) * 10 / abs(level), so levels closer to 0 dBm give higher
                    // scores; the double abs keeps MIN_VALUE from overflowing.
                    nivelesInterferencias[i] = Collections.max(interferencias);

                    // Ajustamos el nivel de interferencia al rango bueno(0-10)
                    // Ahora energias mas positivas son mas malas.
                    nivelesInterferencias[i] = (int) Math.round(Math.abs(Constants.RSSI_MAX) * 10 / Math.abs((double) nivelesInterferencias[i]));

                    // Comprobamos si el canal es invalido
                    if (invalidChannels.contains(i + 1)) {
                        // Invalid channels get the fixed value 10 after scoring.
                        nivelesInterferencias[i] = 10;
                    }
                }
                // The lowest score is taken from all 14 channels, so optimalChannels always holds
                // at least one channel, stored as 1-based channel number mapped to nearby network
                // count.
                Integer minValue = Collections.min(Arrays.asList(nivelesInterferencias));
                Map<Integer, Integer> optimalChannels = new HashMap<Integer, Integer>();
                for (int i = 0; i < 14; i++) {
                    if (nivelesInterferencias[i].equals(minValue)) {
                        optimalChannels.put(i + 1, getNumeroSenyalesInterfirientes(i));
                    }
                }

                // Obtenemos los canales recomendados
                recommendedChannels = new ArrayList<Integer>();

                // Hay mas de un elemento con la misma puntuacion...
                if (optimalChannels.size() > 1) {
                    // On a tie in score, the channels with the fewest networks within two channels
                    // win; channels that tie on both counts are all recommended.
                    Integer minSenyales = Collections.min(optimalChannels.values());
                    for (Map.Entry<Integer, Integer> entry : optimalChannels.entrySet()) {
                        if (entry.getValue().equals(minSenyales)) {
                            recommendedChannels.add(entry.getKey());
                        }
                    }
                } else {
                    // Only one channel has the lowest score, so it is the only recommendation.
                    recommendedChannels.add((Integer) optimalChannels.keySet().toArray()[0]);
                }

                // Pintamos las barras de los canales validos
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Only valid channels get a bar, so the view receives 14 minus the number
                        // of invalid channels.
                        List<Integer> bars = new ArrayList<Integer>();
                        for (int i = 0; i < 14; i++) {
                            if (!invalidChannels.contains(i + 1)) {
                                bars.add(nivelesInterferencias[i]);
                            }
                        }
                        verticalBarsView.setBars(bars);
                    }
                });

                // Cleared only after recommendedChannels has been rebuilt, so
                // ShowRecommendedChannels never reads a half-filled list.
                synchronized (lockInterf) {
                    isInterfTimerRunning = false;
                }
            }
        }
    }

    /**
     * Runs on Detener. It stops the interference measurement between runs and then shows the
     * recommended channels.
     */
    private class ShowRecommendedChannels extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean hasToWait;
            // Checking the flag and cancelling inside one lock means the timer is cancelled only
            // when no run is in progress.
            synchronized (lockInterf) {
                hasToWait = isInterfTimerRunning;
                if (!hasToWait) interfTimer.cancel();
            }
            // Checks again every 500 ms until the current run clears the flag, then cancels the
            // timer under the same lock.
            while (hasToWait) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                }
                synchronized (lockInterf) {
                    hasToWait = isInterfTimerRunning;
                    if (!hasToWait) interfTimer.cancel();
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Preparamos la cadena con los canales optimos
            StringBuilder sb = new StringBuilder();
            // [Start] Ordenamos canales recomendados
            Collections.sort(recommendedChannels);
            // [End] Ordenamos canales recomendados
            for (Integer aInteger : recommendedChannels) {
                // Builds e.g. "1,6,11," for the sorted list [1, 6, 11]; the trailing comma is cut
                // before the text is shown.
                sb.append(aInteger).append(",");
            }
            // [Start] Si el canal del modem esta recomendado, lo indicamos.
            if (StringUtils.hasText(channelModem) && recommendedChannels.contains(Integer.valueOf(channelModem))) {
                // channelModem is parsed with Integer.valueOf, so a non-numeric value throws here;
                // when the modem already sits on a recommended channel, a fixed message is shown
                // instead of the list.
                interfText2.setText(getResources().getString(R.string.activityWTMedidor4_InterfText2_1));
            } else {
                // Replaces the CHANNEL placeholder with the joined list, e.g. "1,6,11"; with no
                // finished run the list is empty and the placeholder becomes empty.
                interfText2.setText(getResources().getString(R.string.activityWTMedidor4_InterfText2).replace("CHANNEL", sb.toString().endsWith(",") ? sb.toString().substring(0, sb.toString().length() - 1) : sb.toString()));
            }
            // [End] Si el canal del modem esta recomendado, lo indicamos.

            interfText2.setVisibility(View.VISIBLE);
            // Hiding Detener also stops onResume from restarting the interference timer.
            buttonDetener.setVisibility(View.GONE);
            // Channel change is offered only when the measured network is the modem's own and the
            // wifi_setchannel action is configured.
            if(bssidToCheck.equalsIgnoreCase(bssidModem) && getAction() != null) {
                buttonCambiar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs every 2 s after a change request until the measured network shows up in a scan; until
     * then it keeps rescanning.
     */
    private class CheckChangeChannelExecution extends TimerTask {
        @Override
        public void run() {
            final WifiThread wifiThread = new WifiThread(MedidorInterfActivity4.this);
            wifiThread.start();
            try {
                wifiThread.join();
            } catch (InterruptedException e) {
            }

            List<ScanResult> scanResults = WifiUtils.getScanResults(MedidorInterfActivity4.this);
            for (ScanResult scanResult : scanResults) {
                String bssid = scanResult.BSSID.replace(":", "");
                // On a match its own timer is cancelled, so later ticks stop; newChannel is
                // compared with the channel derived from the network's frequency.
                if (bssid.equalsIgnoreCase(bssidToCheck)) {
                    // Hemos encontrado la red
                    checkchannelchangeTimer.cancel();

                    // Compared as strings, e.g. newChannel "6" against a frequency of 2437 MHz
                    // mapped to channel 6.
                    final Boolean changedOK = newChannel.equals(String.valueOf(WifiUtils.getChannelFromFrequency(scanResult.frequency)));

                    // Mostramos los resultados
                    post(new Runnable() {

                        @Override
                        public void run() {
                            if (changedOK) {
                                // Pintamos el mensaje de exito
                                String msg = getAction().getResultMsg();
                                nivelTextChannel.setText(Html.fromHtml(getResources().getString(R.string.activityWTMedidor4_NivelText2).replace("CHANNEL", "<strong>" + newChannel + "</strong>")));
                                if (StringUtils.hasText(msg)) {
                                    Toast.makeText(MedidorInterfActivity4.this, msg, Toast.LENGTH_SHORT).show();
                                }
                                ValoracionFactory.getInstance(MedidorInterfActivity4.this, ValoracionAppFrom.CHANGE_CHANNEL).execute();
                            } else {
                                // Informamos del error.
                                String msg = getAction().getErrorMsg();
                                if (!StringUtils.hasText(msg)) {
                                    msg = getResources().getString(R.string.activityWTMedidor4_ErrorChangeChanel);
                                }
                                ModalPanelUtils.showInfoMP(MedidorInterfActivity4.this, getResources().getString(R.string.error), msg, true, false, MedidorInterfActivity4.this);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onDialogInfoClick(int requestCode) {
        // Used by the change-error dialog: the signal timer is stopped before leaving the screen.
        signalTimer.cancel();
        onBackPressed();
    }

    /**
     * Waits the number of seconds the service returned after a change request, then starts the
     * polling that checks the new channel.
     */
    private class ExecuteActionWaitTask extends AsyncTask<Void, Void, Boolean> {

        private Integer wait;

        private ExecuteActionWaitTask(Integer wait) {
            this.wait = wait;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A null or 0 wait skips the sleep; e.g. wait 30 sleeps 30 * 1000 = 30000 ms.
            if (wait != null && wait != 0) {
                try {
                    Thread.sleep(wait * 1000);
                } catch (InterruptedException e) {
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Pintamos el nivel con el canal vacio
            nivelTextChannel.setText(Html.fromHtml(getResources().getString(R.string.activityWTMedidor4_NivelText2).replace("CHANNEL", "")));
            // Closes the progress dialog opened in doChangeChannel, after the channel text has
            // been blanked so the signal timer leaves it alone.
            pDialogMP.dismiss();

            // Comprobamos la ejecucion
            checkchannelchangeTimer = new Timer(true);
            // A daemon timer, so it does not keep the process alive; it scans at once and then
            // every 2 s.
            checkchannelchangeTimer.scheduleAtFixedRate(new CheckChangeChannelExecution(), 0, 2000);
        }
    }
}
