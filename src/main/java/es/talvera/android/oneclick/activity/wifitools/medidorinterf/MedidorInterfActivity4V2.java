/*
 * Measures Wi-Fi interference around the customer's own access points on 2.4 GHz and 5 GHz, draws
 * it as per-channel histogram bars, recommends channels and can ask a web service to switch
 * channel and then check the switch. onCreate reads the customer's BSSIDs, channels and invalid
 * channels from the intent and builds one page and one tab per band that has BSSIDs. Every
 * onResume schedules TimerProcess, which scans on an executor thread, keeps other networks in
 * espectroWifi and espectroWifi5Ghz, and posts an InterfScanResultsEvent to the bus on the main
 * thread. The stop button stops scanning and publishes the recommended channels. A chosen channel
 * goes through getAction, doChangeChannel and onRequestDone, then ExecuteActionWaitTask and a
 * CheckChangeChannelExecution timer.
 */
package es.talvera.android.oneclick.activity.wifitools.medidorinterf;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.squareup.otto.Produce;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.base.SchamanWsActivityBase;
import es.talvera.android.oneclick.activity.wifitools.medidorinterf.adapter.MedidorInterf4V2FragmentAdapter;
import es.talvera.android.oneclick.activity.wifitools.medidorinterf.fragment.MedidorInterfFragment4;
import es.talvera.android.oneclick.activity.wifitools.medidorinterf.listener.OnMedidorInterf4V2ClickListener;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.enums.valoracionapp.ValoracionAppFrom;
import es.talvera.android.oneclick.pojo.medidor.InterfInitHistogramEvent;
import es.talvera.android.oneclick.pojo.medidor.InterfRecChannelsEvent;
import es.talvera.android.oneclick.pojo.medidor.InterfScanResultsEvent;
import es.talvera.android.oneclick.pojo.medidor.InterfWaitCheckEvent;
import es.talvera.android.oneclick.pojo.medidor.NetworkScanned;
import es.talvera.android.oneclick.pojo.schamanws.Action;
import es.talvera.android.oneclick.pojo.schamanws.Wifi;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.singleton.WebService;
import es.talvera.android.oneclick.util.Constants;
import es.talvera.android.oneclick.util.MacUtils;
import es.talvera.android.oneclick.util.StringUtils;
import es.talvera.android.oneclick.util.bus.BusProvider;
import es.talvera.android.oneclick.util.modalpanel.ModalPanelUtils;
import es.talvera.android.oneclick.util.modalpanel.adapter.ListDialogRadioListAdapter;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogConfirmListener;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogInfoListener;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogRadioListListener;
import es.talvera.android.oneclick.util.valoracion.ValoracionFactory;
import es.talvera.android.oneclick.util.wifi.WifiThread;
import es.talvera.android.oneclick.util.wifi.WifiUtils;
import es.talvera.android.oneclick.view.HeaderView;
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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * MedidorInterfActivity4V2
 *
 */
public class MedidorInterfActivity4V2 extends SchamanWsActivityBase implements HeaderView.OnBackClickedListener,
        ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener, OnMedidorInterf4V2ClickListener, DialogRadioListListener,
        DialogConfirmListener, DialogInfoListener {

    /**
     * Intent extra keys for the per-band channels that are left out of the change dialog and the
     * bars, and forced to level 10. onCreate reads both, and later code iterates them, so the
     * caller must supply both lists.
     */
    public final static String ARGS_INVALID_CHANNELS_2_4 = "invalid_channels_2_4";
    public final static String ARGS_INVALID_CHANNELS_5 = "invalid_channels_5";

    /**
     * Record of other 2.4 GHz networks, one list per channel, with channel N at index N-1. Nothing
     * in this file clears it, so across passes each entry keeps the strongest level seen since
     * onCreate.
     */
    private List<NetworkScanned>[] espectroWifi;
    /**
     * Same record for 5 GHz, keyed by channel number, with one empty list created per channel from
     * WifiUtils.getValidChannelsFor5Ghz().
     */
    private Map<Integer, List<NetworkScanned>> espectroWifi5Ghz;
    private ViewPager viewPager;
    private TabHost tabHost;
    private ScheduledExecutorService scheduledExecutorService;
    private Timer checkchannelchangeTimer;
    private ProgressDialog pDialogMP;

    /**
     * Customer network data from the intent. The BSSID lists decide which bands get a page, a tab
     * and matching, and they are read with isEmpty() everywhere, so they must not be null.
     */
    private List<String> ssid_2_4;
    private List<String> bssid_2_4;
    private String channel_2_4;
    private List<String> ssid_5;
    private List<String> bssid_5;
    private String channel_5;
    private Boolean isCustomerWifi;
    private List<Integer> invalidChannels_2_4;
    private List<Integer> invalidChannels_5;
    /**
     * Least-interfered channels, replaced as new lists by each Wi-Fi-enabled TimerProcess pass on
     * the executor thread. They are read on the main thread by onChangeClick and
     * ShowRecommendedChannels.
     */
    private List<Integer> recommendedChannels_2_4 = new ArrayList<Integer>();
    private List<Integer> recommendedChannels_5 = new ArrayList<Integer>();
    /**
     * Channel picked in the dialog and its band ("2.4" or "5"). onChangeClick resets all three, so
     * at most one channel is set when doChangeChannel builds its request.
     */
    private String newChannel_2_4;
    private String newChannel_5;
    private String newChannel_band;

    private InterfScanResultsEvent lastInterfScanResultsEvent;
    /**
     * Created with the activity on the main thread, so runnables posted through it run on the UI
     * thread. TimerProcess and CheckChangeChannelExecution use it to hand results back from their
     * own threads.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ssid_2_4 = getIntent().getStringArrayListExtra("ssid_2_4");
        bssid_2_4 = getIntent().getStringArrayListExtra("bssid_2_4");
        channel_2_4 = getIntent().getStringExtra("channel_2_4");
        ssid_5 = getIntent().getStringArrayListExtra("ssid_5");
        bssid_5 = getIntent().getStringArrayListExtra("bssid_5");
        channel_5 = getIntent().getStringExtra("channel_5");
        isCustomerWifi = getIntent().getBooleanExtra("is_customer_wifi", false);
        invalidChannels_2_4 = getIntent().getIntegerArrayListExtra(ARGS_INVALID_CHANNELS_2_4);
        invalidChannels_5 = getIntent().getIntegerArrayListExtra(ARGS_INVALID_CHANNELS_5);

        setContentView(R.layout.activity_wifitools_medidor_4_v2);

        /** Configuracion de header view **/
        final HeaderView headerView = (HeaderView) findViewById(R.id.headerview);
        headerView.setTitle(R.string.activityWTMedidor4_title);
        headerView.showRefresh(false);
        headerView.showBackButton(true);
        headerView.setOnBackClickedListener(this);

        /** Creacion del ViewPager **/
        final MedidorInterf4V2FragmentAdapter pageAdapter = new MedidorInterf4V2FragmentAdapter(getSupportFragmentManager());
        // Pages are added in the same order and under the same conditions as the tabs below, so
        // page index and tab index match. onPageSelected and onTabChanged rely on that to keep the
        // two in step.
        if (!bssid_2_4.isEmpty()) {
            pageAdapter.addFragment(MedidorInterfFragment4.newInstance("2.4"));
        }
        if (!bssid_5.isEmpty()) {
            pageAdapter.addFragment(MedidorInterfFragment4.newInstance("5"));
        }
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pageAdapter);
        viewPager.setOnPageChangeListener(this);

        /** Creacion de los tabs **/
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup() must run before addTab when the TabHost is looked up by id rather than hosted by
        // a TabActivity.
        tabHost.setup();
        if (!bssid_2_4.isEmpty()) {
            // The tab content is an empty view from TabFactory. The visible content lives in the
            // ViewPager pages.
            tabHost.addTab(tabHost.newTabSpec("2.4").setIndicator("2.4 Ghz", null).setContent(new TabFactory(this)));
        }
        if (!bssid_5.isEmpty()) {
            tabHost.addTab(tabHost.newTabSpec("5").setIndicator("5 Ghz", null).setContent(new TabFactory(this)));
        }
        tabHost.setOnTabChangedListener(this);

        TabWidget widget = tabHost.getTabWidget();
        for (int i = 0; i < widget.getChildCount(); i++) {
            View v = widget.getChildAt(i);
            // Look for the title view to ensure this is an indicator
            // and not a divider.
            TextView tv = (TextView) v.findViewById(android.R.id.title);
            if (tv != null) {
                v.setBackgroundResource(R.drawable.selector_tabhost);
            }
        }

        // Si hay de una banda no se muestran las pestañas
        if (bssid_2_4.isEmpty() || bssid_5.isEmpty()) {
            findViewById(android.R.id.tabs).setVisibility(View.GONE);
        }

        // One non-cancelable spinner is shared by ShowRecommendedChannels, doChangeChannel and
        // ExecuteActionWaitTask, and each sets its own message before showing it.
        pDialogMP = new ProgressDialog(this);
        pDialogMP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialogMP.setMessage(getResources().getString(R.string.aplicando_cambios));
        pDialogMP.setCancelable(false);

        // Fourteen lists cover channels 1 to 14. The raw array is needed because Java cannot
        // create a generic array, hence the unchecked assignment.
        espectroWifi = new List[14];
        for (int i = 0; i < 14; i++) {
            espectroWifi[i] = new ArrayList<>();
        }

        espectroWifi5Ghz = new HashMap<>();
        for (Integer channel : WifiUtils.getValidChannelsFor5Ghz()) {
            espectroWifi5Ghz.put(channel, new ArrayList<>());
        }

        // Analytics
        final TrackerAdapter t = OneClickApp.getInstance().getTracker();
        t.setScreenName("Interferencias Detalle");
        t.send(new HitBuilders.AppViewBuilder().build());
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Interferencias")
                .setAction("Interferencias Detalle")
                .setLabel("Visita")
                .build());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registering also lets Otto call the @Produce method, so subscribers already on the bus
        // receive lastInterfScanResultsEvent.
        BusProvider.getInstance().register(this);

        // A new executor is made on each resume because onPause shuts the old one down and a shut
        // executor cannot be reused. The new TimerProcess starts with firstTimeExecuted false, so
        // InterfInitHistogramEvent is posted again, while espectroWifi keeps its entries. With
        // fixed delay, the first pass starts at once and each later pass starts 1500 ms after the
        // previous one ends, so passes never overlap.
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutorService.scheduleWithFixedDelay(new TimerProcess(this), 0, 1500, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void onPause() {
        super.onPause();

        BusProvider.getInstance().unregister(this);

        if (scheduledExecutorService != null) {
            // shutdown lets a pass already running finish but starts no more. Cancelling the
            // change-check timer stops its polling scans while paused.
            scheduledExecutorService.shutdown();
        }
        if (checkchannelchangeTimer != null) {
            checkchannelchangeTimer.cancel();
        }
    }

    @Produce
    public InterfScanResultsEvent initialiceFragmentData() {
        // Null until TimerProcess has finished a pass.
        return lastInterfScanResultsEvent;
    }

    @Override
    public void onBack() {
        finish();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab row in step when the user swipes pages.
        tabHost.setCurrentTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabChanged(String tabId) {
        // Keeps the page in step when the user taps a tab.
        viewPager.setCurrentItem(tabHost.getCurrentTab());
    }

    @Override
    public void onStopClick() {
        // Analytics
        final TrackerAdapter t = OneClickApp.getInstance().getTracker();
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Interferencias")
                .setAction("Interferencias Detalle")
                .setLabel("Detener")
                .build());

        // Deteneniendo el medidor de interferencias
        new ShowRecommendedChannels(this).execute();
    }

    @Override
    public void onChangeClick(String band) {
        // Clearing both channels here is what lets doChangeChannel tell the bands apart by which
        // one is set.
        newChannel_2_4 = null;
        newChannel_5 = null;
        newChannel_band = null;

        final List<Integer> channels = new ArrayList<>();

        if ("2.4".equals(band)) {
            newChannel_band = "2.4";

            // Channels 1 to 14, the same range espectroWifi covers.
            for (int i = 1; i < 15; i++) {
                channels.add(i);
            }

            // Quitando los canales invalidos
            for (Integer invalid : invalidChannels_2_4) {
                // invalid is an Integer, so remove(Object) deletes that value. With an int it
                // would delete by position instead.
                if (channels.contains(invalid)) {
                    channels.remove(invalid);
                }
            }
        } else {
            newChannel_band = "5";

            for (Integer chn : WifiUtils.getValidChannelsFor5Ghz()) {
                channels.add(chn);
            }

            // Quitando los canales invalidos
            for (Integer invalid : invalidChannels_5) {
                if (channels.contains(invalid)) {
                    channels.remove(invalid);
                }
            }
        }

        // Añadiendo informacion sobre si el canal es recomendable
        final List<String> selectableChannels = new ArrayList<>();
        for (Integer channel : channels) {
            // Both recommended lists are set only by a completed scan with Wi-Fi enabled, and are
            // empty before one.
            if (recommendedChannels_2_4.contains(channel) || recommendedChannels_5.contains(channel)) {
                // A recommended channel gets the suffix after a space, for example "6 " plus the
                // string. onDialogRadioListClick cuts the suffix off again.
                selectableChannels.add(channel + " " + getResources().getString(R.string.activityWTMedidor4_mpCambiarRecomendado));
            } else {
                selectableChannels.add(String.valueOf(channel));
            }
        }

        // Mostrando el modal
        ModalPanelUtils.showRadioListMP(null, this, getResources().getString(R.string.activityWTMedidor4_mpCambiarTitle), new ListDialogRadioListAdapter(null, selectableChannels), true, this);
    }

    @Override
    public void onDialogInfoClick(int requestCode) {
        finish();
    }

    @Override
    public void onDialogRadioListClick(String idDialog, Object value) {
        // value is the label string from the list built in onChangeClick.
        String channel = (String) value;

        if (channel.contains("(")) {
            // For a label such as "6 (x)", indexOf("(") is 2 and substring(0, 1) gives "6". A
            // label without "(" is a bare number and is kept as is.
            channel = channel.substring(0, channel.indexOf("(") - 1).trim();
        }

        if ("2.4".equals(newChannel_band)) {
            newChannel_2_4 = channel;
        } else {
            newChannel_5 = channel;
        }

        // A null action means the session's Wi-Fi config has no set-channel action for this band,
        // so only an error is shown. A warning text sends the flow through the confirm dialog to
        // onDialogConfirmClick.
        final Action action = getAction(newChannel_band);

        if (action != null) {
            if (StringUtils.hasText(action.getWarningMsg())) {
                ModalPanelUtils.showConfirmMP(this, R.string.confirmation, action.getWarningMsg(), this);
            } else {
                doChangeChannel();
            }
        } else {
            ModalPanelUtils.showInfoMP(this, R.string.error, R.string.activityWTMedidor3_text4, true, false, null);
        }
    }

    @Override
    public void onDialogConfirmClick(Integer idDialog, Boolean value) {
        // Only a positive answer goes on to the change. Any other answer leaves the picked channel
        // stored and unused.
        if (value) {
            doChangeChannel();
        }
    }

    private void doChangeChannel() {
        // Analytics
        final TrackerAdapter t = OneClickApp.getInstance().getTracker();
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Interferencias")
                .setAction("Interferencias Detalle")
                .setLabel("Cambiar")
                .build());

        // Cambiando el canal
        pDialogMP.setMessage(getResources().getString(R.string.aplicando_cambios));
        pDialogMP.show();

        // Enviando peticion
        final StringBuilder sb = new StringBuilder();
        // For example, 36 picked on 5 GHz gives "#chnl#36#". newChannel_2_4 wins when it has text,
        // and onChangeClick ensures only one of the two is set.
        sb.append("#chnl#").append(StringUtils.hasText(newChannel_2_4) ? newChannel_2_4 : newChannel_5).append("#");

        // Execute
        WebService.getInstance().executeAction(Session.getInstance().getSchamanWsToken(), getAction(newChannel_band), sb.toString(), "wifi", this);
    }

    @Override
    public void onRequestDone(WsResponse wsResponse) {
        // Answers that come in after finish() are ignored.
        if (!isFinishing()) {
            super.onRequestDone(wsResponse);

            if (wsResponse instanceof ExecuteActionButtonOrConfigResponse) {
                // Limpiamos el resultado obtenido, ya no sirve
                Session.getInstance().getWifiConfig().clearCache();

                // getWait() is the number of seconds ExecuteActionWaitTask sleeps before it starts
                // checking the channel.
                new ExecuteActionWaitTask(((ExecuteActionButtonOrConfigResponse) wsResponse).getWait()).execute();
            } else if (wsResponse instanceof LoginResponse) {
                // Rethrow request
                WebService.getInstance().reThrow(Session.getInstance().getSchamanWsToken(), getWsRequestToRethrow());
            }
        }
    }

    private void post(Runnable runnable) {
        // Runs the runnable on the main thread, and is used from the scanning threads.
        handler.post(runnable);
    }

    private void post(Runnable runnable, long millis) {
        handler.postDelayed(runnable, millis);
    }

    /**
     * Returns the band's set-channel action from the cached Wi-Fi config, or null.
     */
    private Action getAction(String band) {
        final Action actionToCheck = new Action();
        // The lookup below uses indexOf, so it relies on Action.equals matching this probe, which
        // carries only an id.
        actionToCheck.setId("2.4".equals(band) ? "wifi_setchannel" : "wifi_setchannel_5");

        Action action = null;
        // Only the first Wi-Fi entry whose band equals the argument is examined. The loop breaks
        // whether or not that entry has the action, so the result is null if no entry matches or
        // the action is absent.
        for (Wifi wifi : Session.getInstance().getWifiConfig().getWifis()) {
            if (wifi.getBand().equals(band)) {
                final Integer indexAction = wifi.getActions().indexOf(actionToCheck);

                if (indexAction != -1) {
                    action = wifi.getActions().get(indexAction);
                }
                break;
            }
        }
        return action;
    }

    /**
     * True only when the result's BSSID is one of the customer's BSSIDs for the same band. It is
     * false when that band's list is empty.
     */
    private boolean matchScanResult(ScanResult scanResult) {
        Boolean match = false;

        if (!WifiUtils.is5Ghz(scanResult.frequency) && !bssid_2_4.isEmpty()) {
            for (String s : bssid_2_4) {
                // Colons are removed from both sides and case is ignored, so "AA:BB:CC:DD:EE:FF"
                // matches "aa:bb:cc:dd:ee:ff".
                match = s.replace(":", "").toLowerCase().equalsIgnoreCase(scanResult.BSSID.replace(":", ""));
                if (match) break;
            }
        } else if (WifiUtils.is5Ghz(scanResult.frequency) && !bssid_5.isEmpty()) {
            for (String s : bssid_5) {
                match = s.replace(":", "").toLowerCase().equalsIgnoreCase(scanResult.BSSID.replace(":", ""));
                if (match) break;
            }
        }
        return match;
    }

    /**
     * Supplies zero-size placeholder views, so the tabs act only as indicators for the ViewPager.
     */
    private class TabFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        public TabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    /**
     * TimerProcess clase
     * encargada de refrescar el histograma segun la frecuencia establecida
     *
     */
    private class TimerProcess implements Runnable {
        private Context context;
        /**
         * Guards the one-time posting of InterfInitHistogramEvent for this executor's lifetime.
         */
        private Boolean firstTimeExecuted;

        private TimerProcess(Context context) {
            this.context = context;
            this.firstTimeExecuted = false;
        }

        /**
         * For 2.4 GHz, channel is an espectroWifi index (channel number minus one) and must be 0
         * to 13. For 5 GHz it is a channel number. An out-of-range index or an empty list returns
         * Integer.MIN_VALUE. Otherwise the strongest stored level is multiplied by multiplicador.
         * Since levels are negative dBm, a bigger multiplier makes a network count as weaker: -40
         * at x2 becomes -80.
         */
        private Integer getMaxLevelFromChannel(int channel, int multiplicador, boolean is5Ghz) {
            Integer value = Integer.MIN_VALUE;

            if (!is5Ghz && (channel < 0 || channel > 13)) {
                return value;
            }

            // Obteniendo la lista a mirar
            List<NetworkScanned> storedNetworks = null;
            if (is5Ghz) {
                storedNetworks = espectroWifi5Ghz.get(channel);
            } else {
                storedNetworks = espectroWifi[channel];
            }

            Integer level = Integer.MIN_VALUE;
            for (NetworkScanned storedNetwork : storedNetworks) {
                if (storedNetwork.getLevel() > level) {
                    level = storedNetwork.getLevel();
                }
            }

            if (level != Integer.MIN_VALUE) {
                value = level * multiplicador;
            }
            return value;
        }

        /**
         * Counts stored networks used to break ties between equally good channels. A 2.4 GHz index
         * sums its own list and those up to two positions away, clipped to 0..13, so index 0 sums
         * indexes 0, 1 and 2. Values of 15 and above read only the same 5 GHz channel.
         */
        public Integer getNumeroSenyalesInterfirientes(int channel) {
            Integer senyales = 0;
            if (channel < 15) {
                if ((channel - 2) >= 0) {
                    senyales += espectroWifi[(channel - 2)].size();
                }
                if ((channel - 1) >= 0) {
                    senyales += espectroWifi[(channel - 1)].size();
                }
                senyales += espectroWifi[channel].size();
                if ((channel + 1) < 14) {
                    senyales += espectroWifi[(channel + 1)].size();
                }
                if ((channel + 2) < 14) {
                    senyales += espectroWifi[(channel + 2)].size();
                }
            } else {
                senyales += espectroWifi5Ghz.get(channel).size();
            }
            return senyales;
        }

        /**
         * If any channel of checkChannels is among the candidates, every other candidate is
         * removed and true is returned. Otherwise the map is left as is. Example: {36:2, 149:0}
         * checked against 36/40/44/48 becomes {36:2}. Keys are copied first so removal does not
         * disturb the iteration.
         */
        private Boolean checkCanalOptimo_5(Map<Integer, Integer> optimalChannels5Ghz, List<Integer> checkChannels) {
            // Vemos si hay algun canal que queremos
            Boolean encontrado = false;
            for (Integer checkChannel : checkChannels) {
                if (optimalChannels5Ghz.get(checkChannel) != null) {
                    encontrado = true;
                    break;
                }
            }

            // En caso de haber encontrado, depuramos
            if (encontrado) {
                final List<Integer> keySet = new ArrayList<>(optimalChannels5Ghz.keySet());
                for (int i = keySet.size() - 1; i >= 0; i--) {
                    final Integer chn = keySet.get(i);

                    if (!checkChannels.contains(chn)) {
                        optimalChannels5Ghz.remove(chn);
                    }
                }
            }
            return encontrado;
        }

        @Override
        public void run() {
            // Skips the whole pass once the activity is finishing.
            if (isFinishing()) return;

            if (!firstTimeExecuted) {
                firstTimeExecuted = true;

                // Posted once per executor, 100 ms later on the main thread, before the first
                // results event.
                post(new Runnable() {
                    @Override
                    public void run() {
                        BusProvider.getInstance().post(new InterfInitHistogramEvent());
                    }
                }, 100);
            }

            final InterfScanResultsEvent interfScanResultsEvent = new InterfScanResultsEvent();

            if (WifiUtils.isWifiEnabled(context)) {
                // Starting scan
                final WifiThread wifiThread = new WifiThread(context);
                wifiThread.start();

                // Waiting scan results
                try {
                    wifiThread.join();
                } catch (InterruptedException e) {
                }

                // Obteniendo resultado
                final List<ScanResult> scanResults = WifiUtils.getScanResults(context);

                interfScanResultsEvent.setSsid_2_4(!ssid_2_4.isEmpty() ? TextUtils.join(", ", ssid_2_4) : null);
                interfScanResultsEvent.setSsid_5(!ssid_5.isEmpty() ? TextUtils.join(", ", ssid_5) : null);
                interfScanResultsEvent.setChannel_2_4(StringUtils.hasText(channel_2_4) ? channel_2_4 : null);
                interfScanResultsEvent.setChannel_5(StringUtils.hasText(channel_5) ? channel_5 : null);
                interfScanResultsEvent.setPauseHistogram(false);

                // Records the customer's own signal per band. It stops as soon as every band in
                // use has a level, so with both bands the loop ends once both are found.
                for (ScanResult scanResult : scanResults) {
                    if (!matchScanResult(scanResult)) continue;

                    if (!WifiUtils.is5Ghz(scanResult.frequency)) {
                        interfScanResultsEvent.setSignalLevel_2_4(scanResult.level);
                    } else {
                        interfScanResultsEvent.setSignalLevel_5(scanResult.level);
                    }

                    if ((bssid_2_4.isEmpty() && interfScanResultsEvent.getSignalLevel_5() != null) ||
                            (bssid_5.isEmpty() && interfScanResultsEvent.getSignalLevel_2_4() != null) ||
                            (interfScanResultsEvent.getSignalLevel_2_4() != null && interfScanResultsEvent.getSignalLevel_5() != null)) {
                        break;
                    }
                }

                // Texto por defecto
                interfScanResultsEvent.setSignalConclusion_2_4(null);
                interfScanResultsEvent.setSignalConclusion_5(null);

                // Adds every other network to the per-channel record used for interference.
                for (ScanResult scanResult : scanResults) {
                    final String bssid = scanResult.BSSID.replace(":", "").toLowerCase();

                    Boolean equalMiddleMac = false;

                    if (!bssid_2_4.isEmpty()) {
                        for (String aBssid : bssid_2_4) {
                            equalMiddleMac = MacUtils.isEqualToMac(aBssid.replace(":", "").toLowerCase(), bssid);
                            if (equalMiddleMac) break;
                        }
                    }

                    if (!equalMiddleMac && !bssid_5.isEmpty()) {
                        for (String aBssid : bssid_5) {
                            equalMiddleMac = MacUtils.isEqualToMac(aBssid.replace(":", "").toLowerCase(), bssid);
                            if (equalMiddleMac) break;
                        }
                    }

                    // Compares the result's channel with either configured channel, whatever the
                    // result's band.
                    final boolean equalchannel = String.valueOf(WifiUtils.getChannelFromFrequency(scanResult.frequency)).equals(channel_2_4) ||
                            String.valueOf(WifiUtils.getChannelFromFrequency(scanResult.frequency)).equals(channel_5);

                    // Skips the customer's own BSSIDs, and also networks that
                    // MacUtils.isEqualToMac pairs with one of them and that sit on a configured
                    // channel.
                    if (matchScanResult(scanResult) || (equalMiddleMac && equalchannel)) continue;

                    // Levels above Constants.RSSI_MAX are stored as RSSI_MAX, so no entry is
                    // stronger than the top of the scale.
                    final NetworkScanned scanned = new NetworkScanned(bssid, scanResult.SSID,
                            WifiUtils.getChannelFromFrequency(scanResult.frequency), (scanResult.level > Constants.RSSI_MAX ? Constants.RSSI_MAX : scanResult.level));

                    // Obteniendo la lista a actualizar
                    List<NetworkScanned> channelNetworks = null;
                    // Channel numbers below 15 go to espectroWifi at channel-1. Others go to the 5
                    // GHz map.
                    if (scanned.getChannel() < 15) {
                        channelNetworks = espectroWifi[scanned.getChannel() - 1];
                    } else {
                        channelNetworks = espectroWifi5Ghz.get(scanned.getChannel());
                    }

                    Boolean encontrada = false;
                    // Duplicates are found with NetworkScanned.equals. An entry stored at -70 and
                    // seen again at -60 becomes -60. One seen at -80 stays at -70.
                    for (NetworkScanned storedNetwork : channelNetworks) {
                        if (!storedNetwork.equals(scanned)) continue;

                        if (scanned.getLevel() > storedNetwork.getLevel()) {
                            storedNetwork.setLevel(scanned.getLevel());
                        }
                        encontrada = true;
                        break;
                    }

                    if (!encontrada) {
                        final Integer chn = scanned.getChannel();

                        if (chn < 15) {
                            espectroWifi[chn - 1].add(scanned);
                        } else {
                            espectroWifi5Ghz.get(chn).add(scanned);
                        }
                    }
                }

                Integer[] nivelesInterferencias = new Integer[14];
                for (int i = 0; i < 14; i++) {
                    List<Integer> interferencias = new ArrayList<>();

                    // -2
                    interferencias.add(getMaxLevelFromChannel(i - 2, 4, false));

                    // -1
                    interferencias.add(getMaxLevelFromChannel(i - 1, 2, false));

                    // +0
                    interferencias.add(getMaxLevelFromChannel(i, 1, false));

                    // +1
                    interferencias.add(getMaxLevelFromChannel(i + 1, 2, false));

                    // +2
                    interferencias.add(getMaxLevelFromChannel(i + 2, 4, false));

                    // El mayor de todos los niveles de interferencia y redondeo
                    nivelesInterferencias[i] = Collections.max(interferencias);

                    // Convertimos los niveles a segun RSSI_MAX
                    nivelesInterferencias[i] = (int) Math.round((Math.abs(Constants.RSSI_MAX) * 10) / Math.abs(nivelesInterferencias[i].doubleValue()));

                    // Si el canal es invalido
                    if (invalidChannels_2_4.contains(i + 1)) {
                        // Forcing 10 gives an invalid channel the top level, so it is picked as
                        // best only when every channel is at 10.
                        nivelesInterferencias[i] = 10;
                    }
                }

                Map<Integer, Integer> nivelesInterferencias5Ghz = new HashMap<>();
                for (Integer chn : WifiUtils.getValidChannelsFor5Ghz()) {
                    final List<Integer> interferencias = new ArrayList<>();

                    // Anterior
                    final Integer prevChannel = WifiUtils.getCanalAdyacente5Ghz(chn, false);
                    if (prevChannel != null) {
                        interferencias.add(getMaxLevelFromChannel(prevChannel, 2, true));
                    }

                    // Mismo canal
                    interferencias.add(getMaxLevelFromChannel(chn, 1, true));

                    // Siguiente canal
                    final Integer nextChannel = WifiUtils.getCanalAdyacente5Ghz(chn, true);
                    if (nextChannel != null) {
                        interferencias.add(getMaxLevelFromChannel(nextChannel, 2, true));
                    }

                    // El mayor de todos los niveles de interferencia y redondeo
                    Integer interf = Collections.max(interferencias);

                    // Convertimos los niveles a segun RSSI_MAX
                    interf = (int) Math.round((Math.abs(Constants.RSSI_MAX) * 10) / Math.abs(interf.doubleValue()));

                    // Si el canal es invalido
                    if (invalidChannels_5.contains(chn)) {
                        interf = 10;
                    }
                    nivelesInterferencias5Ghz.put(chn, interf);
                }

                // Obteniendo el menor nivel de interferencia
                final Integer minValue = Collections.min(Arrays.asList(nivelesInterferencias));

                // Obteniendo los canales con ese nivel de interferencia
                final Map<Integer, Integer> optimalChannels = new HashMap<>();
                for (int i = 0; i < 14; i++) {
                    if (nivelesInterferencias[i].equals(minValue)) {
                        // Stored by channel number, with the interfering-signal count as the
                        // tie-breaker.
                        optimalChannels.put(i + 1, getNumeroSenyalesInterfirientes(i));
                    }
                }

                Integer minValueIndex = 0;
                Map<Integer, Integer> optimalChannels5Ghz;
                Boolean calculado = false;
                // Walks the distinct 5 GHz levels from lowest up until one of the three preferred
                // groups holds a channel at that level. Example: {36:3, 40:3, 149:1} sorts to [1,
                // 3]. Level 1 gives only 149, which is in no group, so minValueIndex moves to
                // level 3, where 36 and 40 match the first group.
                do {
                    // Los niveles ordenados por optimalidad y sin repetir
                    final List<Integer> valuesNoDuplicates = new ArrayList<>();
                    for (Integer value : nivelesInterferencias5Ghz.values()) {
                        if (!valuesNoDuplicates.contains(value)) {
                            valuesNoDuplicates.add(value);
                        }
                    }
                    Collections.sort(valuesNoDuplicates);

                    final Integer minValue5Ghz = valuesNoDuplicates.get(minValueIndex);
                    optimalChannels5Ghz = new HashMap<>();
                    for (Integer chn : WifiUtils.getValidChannelsFor5Ghz()) {
                        if (nivelesInterferencias5Ghz.get(chn).equals(minValue5Ghz)) {
                            optimalChannels5Ghz.put(chn, getNumeroSenyalesInterfirientes(chn));
                        }
                    }

                    // Buscando los canales "optimos" definitivos, por grupos de canales en orden de preferencia
                    final List<Integer> primaryCheckChannels_5 = new ArrayList<>();
                    // Groups are checked in this order, and a later group is used only when no
                    // earlier one has a candidate.
                    primaryCheckChannels_5.add(36);
                    primaryCheckChannels_5.add(40);
                    primaryCheckChannels_5.add(44);
                    primaryCheckChannels_5.add(48);
                    calculado = checkCanalOptimo_5(optimalChannels5Ghz, primaryCheckChannels_5);

                    if (!calculado) {
                        final List<Integer> secondaryCheckChannels_5 = new ArrayList<>();
                        secondaryCheckChannels_5.add(52);
                        secondaryCheckChannels_5.add(56);
                        secondaryCheckChannels_5.add(60);
                        secondaryCheckChannels_5.add(64);
                        calculado = checkCanalOptimo_5(optimalChannels5Ghz, secondaryCheckChannels_5);

                        if (!calculado) {
                            final List<Integer> thirdCheckChannels_5 = new ArrayList<>();
                            thirdCheckChannels_5.add(100);
                            thirdCheckChannels_5.add(104);
                            thirdCheckChannels_5.add(108);
                            thirdCheckChannels_5.add(112);
                            thirdCheckChannels_5.add(116);
                            thirdCheckChannels_5.add(132);
                            thirdCheckChannels_5.add(136);
                            thirdCheckChannels_5.add(140);
                            calculado = checkCanalOptimo_5(optimalChannels5Ghz, thirdCheckChannels_5);

                            if (!calculado) {
                                minValueIndex += 1;
                            }
                        }
                    }
                } while (!calculado);

                // Obteniendo el canal con menores interferencias
                recommendedChannels_2_4 = new ArrayList<>();
                // Ties go to the channels with the fewest counted signals, and all equal ones are
                // kept. Example: {1:3, 6:1, 11:1} gives [6, 11], in HashMap order.
                // ShowRecommendedChannels sorts them later.
                if (optimalChannels.size() > 1) {
                    final Integer minSenyales = Collections.min(optimalChannels.values());
                    for (Map.Entry<Integer, Integer> entry : optimalChannels.entrySet()) {
                        if (entry.getValue().equals(minSenyales)) {
                            recommendedChannels_2_4.add(entry.getKey());
                        }
                    }
                } else {
                    // A single optimal channel is taken as is.
                    recommendedChannels_2_4.add((Integer) optimalChannels.keySet().toArray()[0]);
                }

                recommendedChannels_5 = new ArrayList<>();
                if (optimalChannels5Ghz.size() > 1) {
                    final Integer minSenyales = Collections.min(optimalChannels5Ghz.values());

                    for (Map.Entry<Integer, Integer> entry : optimalChannels5Ghz.entrySet()) {
                        if (entry.getValue().equals(minSenyales)) {
                            recommendedChannels_5.add(entry.getKey());
                        }
                    }
                } else {
                    recommendedChannels_5.add((Integer) optimalChannels5Ghz.keySet().toArray()[0]);
                }

                // Barras del histograma (canal, nivel) sin los canales invalidos
                final List<Integer[]> bars_2_4 = new ArrayList<>();
                // Each bar is {channel number, level}, and invalid channels are left out.
                for (int i = 0; i < 14; i++) {
                    if (invalidChannels_2_4.contains(i + 1)) continue;

                    bars_2_4.add(new Integer[]{i + 1, nivelesInterferencias[i]});
                }
                interfScanResultsEvent.setBars_2_4(bars_2_4);

                final List<Integer[]> bars_5 = new ArrayList<>();
                for (Integer chn : WifiUtils.getValidChannelsFor5Ghz()) {
                    if (invalidChannels_5.contains(chn)) continue;

                    bars_5.add(new Integer[]{chn, nivelesInterferencias5Ghz.get(chn)});
                }
                interfScanResultsEvent.setBars_5(bars_5);

                // While scanning, only the stop button is offered. The change button is enabled
                // through InterfRecChannelsEvent.
                interfScanResultsEvent.setShowStopButton(true);
                interfScanResultsEvent.setShowChangeButton(false);
            } else {
                // Without Wi-Fi no scan runs. The histogram is paused, the signal levels are
                // cleared, and espectroWifi and the recommended lists stay as they were.
                interfScanResultsEvent.setSsid_2_4(!ssid_2_4.isEmpty() ? TextUtils.join(", ", ssid_2_4) : null);
                interfScanResultsEvent.setSsid_5(!ssid_5.isEmpty() ? TextUtils.join(", ", ssid_5) : null);
                interfScanResultsEvent.setChannel_2_4(StringUtils.hasText(channel_2_4) ? channel_2_4 : null);
                interfScanResultsEvent.setChannel_5(StringUtils.hasText(channel_5) ? channel_5 : null);
                interfScanResultsEvent.setPauseHistogram(true);
                interfScanResultsEvent.setSignalLevel_2_4(null);
                interfScanResultsEvent.setSignalLevel_5(null);
                interfScanResultsEvent.setSignalConclusion_2_4(context.getString(R.string.activityWTMedidor4V2_Conclusion3));
                interfScanResultsEvent.setSignalConclusion_5(context.getString(R.string.activityWTMedidor4V2_Conclusion3));
                interfScanResultsEvent.setShowStopButton(true);
                interfScanResultsEvent.setShowChangeButton(false);
            }

            // Guardamos la informacion
            lastInterfScanResultsEvent = interfScanResultsEvent;

            // Bus events are posted on the main thread through the handler.
            post(new Runnable() {
                @Override
                public void run() {
                    BusProvider.getInstance().post(interfScanResultsEvent);
                }
            });
        }
    }

    /**
     * ShowRecommendedChannels clase
     * encargada de mostrar los canales recomendados
     *
     */
    private class ShowRecommendedChannels extends AsyncTask<Void, Void, Boolean> {
        private Context context;

        /**
         * Holds the activity as context for its strings.
         */
        private ShowRecommendedChannels(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground.
            pDialogMP.setMessage(context.getString(R.string.activityWTMedidor4V2_Deteniendo));
            pDialogMP.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // awaitTermination waits up to 30 s for a pass already running, then 500 ms more.
                // Any failure is swallowed and the result is always true.
                scheduledExecutorService.shutdown();
                scheduledExecutorService.awaitTermination(30, TimeUnit.SECONDS);
                Thread.sleep(500);
            } catch (Throwable t) {
                // Nothing to do
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            pDialogMP.dismiss();

            // Sorted and joined with commas, then the trailing comma is cut, so [11, 1, 6] becomes
            // "1,6,11". An empty list gives "".
            final StringBuilder sb_2_4 = new StringBuilder();
            Collections.sort(recommendedChannels_2_4);
            for (Integer aInteger : recommendedChannels_2_4) {
                sb_2_4.append(aInteger).append(",");
            }

            final StringBuilder sb_5 = new StringBuilder();
            Collections.sort(recommendedChannels_5);
            for (Integer aInteger : recommendedChannels_5) {
                sb_5.append(aInteger).append(",");
            }

            final InterfRecChannelsEvent interfRecChannelsEvent = new InterfRecChannelsEvent();
            interfRecChannelsEvent.setChannels_2_4(sb_2_4.toString().endsWith(",") ? sb_2_4.toString().substring(0, sb_2_4.toString().length() - 1) : sb_2_4.toString());
            interfRecChannelsEvent.setChannels_5(sb_5.toString().endsWith(",") ? sb_5.toString().substring(0, sb_5.toString().length() - 1) : sb_5.toString());
            // A band counts as already optimal only for the customer's own network and only when
            // its configured channel is among the recommended ones. Integer.valueOf parses the
            // channel string.
            interfRecChannelsEvent.setIsOptimalConfigurated_2_4(isCustomerWifi && StringUtils.hasText(channel_2_4) && recommendedChannels_2_4.contains(Integer.valueOf(channel_2_4)));
            interfRecChannelsEvent.setIsOptimalConfigurated_5(isCustomerWifi && StringUtils.hasText(channel_5) && recommendedChannels_5.contains(Integer.valueOf(channel_5)));
            // A band with no BSSIDs does not block the change button. A band in use needs its
            // set-channel action.
            final Boolean action2_4 = bssid_2_4.isEmpty() || getAction("2.4") != null;
            final Boolean action5 = bssid_5.isEmpty() || getAction("5") != null;
            interfRecChannelsEvent.setShowChangeButton(isCustomerWifi && action2_4 && action5);
            BusProvider.getInstance().post(interfRecChannelsEvent);
        }
    }

    /**
     * ExecuteActionWaitTask clase
     * encargada de ejecutar la tarea esperando el tiempo especificado
     *
     */
    private class ExecuteActionWaitTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Seconds to sleep, taken from the web service response.
         */
        private Integer wait;

        private ExecuteActionWaitTask(Integer wait) {
            this.wait = wait;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Null or 0 skips the sleep. Otherwise, for example, 20 gives 20000 ms.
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
            // Ocultamos la ventana de dialogo
            if (pDialogMP.isShowing()) {
                pDialogMP.dismiss();
            }

            // Posted with a null channel before checking starts. CheckChangeChannelExecution later
            // posts the new channel on success.
            BusProvider.getInstance().post(new InterfWaitCheckEvent(newChannel_band, null));

            // Arrancamos el timer que vigilara el cambio de canal
            checkchannelchangeTimer = new Timer(true);
            checkchannelchangeTimer.scheduleAtFixedRate(new CheckChangeChannelExecution(MedidorInterfActivity4V2.this), 0, 2000);
        }
    }

    /**
     * CheckChangeChannelExecution clase
     * encargada de comprobar si el canal se ha cambiado correctamente
     *
     */
    private class CheckChangeChannelExecution extends TimerTask {
        /**
         * Context used for scanning, strings, the toast and the rating flow.
         */
        private Context context;

        public CheckChangeChannelExecution(Context context) {
            this.context = context;

        }

        @Override
        public void run() {
            // Skips the check once the activity is finishing.
            if (isFinishing()) return;

            final WifiThread wifiThread = new WifiThread(context);
            wifiThread.start();

            // Waiting scan results
            try {
                wifiThread.join();
            } catch (InterruptedException e) {
            }

            // Obteniendo resultado
            final List<ScanResult> scanResults = WifiUtils.getScanResults(context);

            List<String> bssidsToCheck;
            // Only the BSSIDs of the band being changed are looked for.
            if ("2.4".equals(newChannel_band)) {
                bssidsToCheck = bssid_2_4;
            } else {
                bssidsToCheck = bssid_5;
            }

            for (ScanResult scanResult : scanResults) {
                for (String s : bssidsToCheck) {
                    if (s.replace(":", "").toLowerCase().equalsIgnoreCase(scanResult.BSSID.replace(":", ""))) {
                        // Detenemos el timer
                        checkchannelchangeTimer.cancel();

                        // Success means the channel derived from the frequency equals the channel
                        // requested for that band.
                        final Boolean changedOK = String.valueOf(WifiUtils.getChannelFromFrequency(scanResult.frequency)).equals("2.4".equals(newChannel_band) ? newChannel_2_4 : newChannel_5);

                        // Resultado en el hilo principal
                        post(new Runnable() {
                            @Override
                            public void run() {
                                String msg = null;

                                if (changedOK) {
                                    // Posted with the new channel, unlike the earlier event posted
                                    // with null.
                                    BusProvider.getInstance().post(new InterfWaitCheckEvent(newChannel_band, "2.4".equals(newChannel_band) ? newChannel_2_4 : newChannel_5));

                                    // Obteniendo los resultados
                                    final Action action = getAction(newChannel_band);
                                    if (action != null) {
                                        msg = action.getResultMsg();
                                    }

                                    // Toast
                                    if (StringUtils.hasText(msg)) {
                                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                    }

                                    // Valoracion app
                                    ValoracionFactory.getInstance(context, ValoracionAppFrom.CHANGE_CHANNEL).execute();
                                } else {
                                    // Obteniendo los resultados
                                    final Action action = getAction(newChannel_band);
                                    if (action != null) {
                                        msg = action.getErrorMsg();
                                    }

                                    if (!StringUtils.hasText(msg)) {
                                        // The action's own error text is preferred, with the
                                        // generic string as fallback.
                                        msg = context.getString(R.string.activityWTMedidor4V2_ErrorChangeChanel);
                                    }
                                    // This activity is the listener, so closing the error modal
                                    // reaches onDialogInfoClick, which finishes the activity.
                                    ModalPanelUtils.showInfoMP(context, R.string.error, msg, true, false, MedidorInterfActivity4V2.this);
                                }
                            }
                        });
                        // One result per check, however many of the band's BSSIDs are seen.
                        return;
                    }
                }
            }
        }
    }
}
