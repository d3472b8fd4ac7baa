/*
 * Shows live data about the current Wi-Fi link and plots its signal strength over time. onResume
 * registers a receiver for Wi-Fi state, network and RSSI broadcasts. Each broadcast updates the
 * text rows through showInfo or showRssi, and state or network changes clear the graph through
 * resetGraph. A CONNECTED network event seeds currentRssi and posts sampleRunnable, which copies
 * currentRssi into rssiHistory and redraws on the main-thread handler until a reset or onPause
 * removes it. onCreateView must have run before any broadcast arrives, because the handlers write
 * to the views it looks up.
 */
package es.talvera.android.oneclick.activity.wifitools.signalmeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.util.wifi.WifiUtils;
import es.talvera.android.oneclick.view.HeaderView;
import es.talvera.android.oneclick.view.SignalMeterView;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi signal meter: data of the connected network and a graph of its RSSI, sampled every
 * SAMPLE_PERIOD ms while connected. Wi-Fi broadcasts are listened to only while resumed.
 */
public class SignalMeterFragment extends Fragment implements HeaderView.OnBackClickedListener {

    /**
     * At 2000 ms per sample, a graph of N points covers 2·N seconds; for example, 30 points would
     * span one minute.
     */
    private static final long SAMPLE_PERIOD = 2000;

    /**
     * Assigned in onCreateView. The broadcast handlers write to these rows, so the receiver must
     * not fire before the view exists.
     */
    private TextView ssid;
    private TextView state;
    private TextView frequency;
    private TextView channel;
    private TextView sectype;
    private TextView rssi;
    private SignalMeterView graph;

    /**
     * Last RSSI in dBm, null while unknown. Sampled into rssiHistory, oldest first.
     */
    private Integer currentRssi;
    /**
     * As a fragment field it outlives view recreation, so onCreateView redraws samples already
     * taken. An entry is null where no RSSI was known when that sample was taken.
     */
    private List<Integer> rssiHistory = new ArrayList<Integer>();

    /**
     * Bound to the main looper, so sampleRunnable runs on the UI thread like the receiver does,
     * and currentRssi and rssiHistory are only touched from that thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private WifiBroadcastReceiver wifiBroadcastReceiver = new WifiBroadcastReceiver();
    /**
     * Guards onPause, because unregistering a receiver that was never registered throws
     * IllegalArgumentException. It stays false when Wi-Fi isn't supported.
     */
    private boolean receiverRegistered = false;

    /**
     * Each run reschedules itself, so one chain keeps running until it is removed. The only post
     * happens right after resetGraph, which removes any pending run, so a second CONNECTED event
     * never starts a parallel chain.
     */
    private Runnable sampleRunnable = new Runnable() {
        @Override
        public void run() {
            // Once the graph is full the oldest sample is dropped.
            if (rssiHistory.size() == SignalMeterView.GRAPH_POINTS) {
                // Only this runnable and resetGraph change the list, so it never grows past
                // GRAPH_POINTS and an equality check is enough.
                rssiHistory.remove(0);
            }
            rssiHistory.add(currentRssi);
            graph.drawGraph(rssiHistory);
            handler.postDelayed(this, SAMPLE_PERIOD);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null only on a fresh creation, so a rotation or restore doesn't send the screen view and
        // visit event again.
        if (savedInstanceState == null) {
            TrackerAdapter t = OneClickApp.getInstance().getTracker();
            t.setScreenName("Medidor Señal");
            t.send(new HitBuilders.AppViewBuilder().build());
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Medidor Señal")
                    .setAction("Medidor Señal")
                    .setLabel("Visita")
                    .build());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signal_meter, container, false);

        HeaderView headerView = (HeaderView) view.findViewById(R.id.headerview);
        headerView.setTitle(R.string.activityWTMedidorSenyal_title);
        headerView.showRefresh(false);
        headerView.showBackButton(true);
        // Back taps arrive in onBack, which finishes the host activity.
        headerView.setOnBackClickedListener(this);

        Fonts fonts = Fonts.getInstance(inflater.getContext());
        ssid = (TextView) view.findViewById(R.id.signalMeter_ssid);
        ssid.setTypeface(fonts.getVerdanaBoldFont());
        state = (TextView) view.findViewById(R.id.signalMeter_state);
        state.setTypeface(fonts.getVerdanaFont());
        frequency = (TextView) view.findViewById(R.id.signalMeter_frequency);
        frequency.setTypeface(fonts.getVerdanaFont());
        channel = (TextView) view.findViewById(R.id.signalMeter_channel);
        channel.setTypeface(fonts.getVerdanaFont());
        sectype = (TextView) view.findViewById(R.id.signalMeter_sectype);
        sectype.setTypeface(fonts.getVerdanaFont());
        rssi = (TextView) view.findViewById(R.id.signalMeter_rssi);
        rssi.setTypeface(fonts.getVerdanaFont());

        graph = (SignalMeterView) view.findViewById(R.id.signalMeter_graph);
        // Shows any history kept from before a view recreation; the list is empty on first
        // creation.
        graph.drawGraph(rssiHistory);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without Wi-Fi support nothing is registered, and sampling never starts.
        if (WifiUtils.isWifiSupported(getActivity())) {
            // WIFI_STATE_CHANGED goes first, so its sticky broadcast is delivered before the
            // network one and doesn't hide a current connection.
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
            // Registration delivers the current sticky broadcasts at once. These fill the rows
            // and, if connected, start sampling again on every resume.
            getActivity().registerReceiver(wifiBroadcastReceiver, filter);
            receiverRegistered = true;
        } else {
            // Runs before showInfo so that any samples left from an earlier resume are cleared.
            resetGraph();
            showInfo(getString(R.string.activityWTMedidorSenyal_ssid),
                    getString(R.string.activityWTMedidorSenyal_wifinotsupported), "", "", "", "");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (receiverRegistered) {
            getActivity().unregisterReceiver(wifiBroadcastReceiver);
            receiverRegistered = false;
        }
        // Stops sampling while paused. On the next resume, the sticky network broadcast clears the
        // history and restarts sampling if the link is still connected.
        handler.removeCallbacks(sampleRunnable);
    }

    @Override
    public void onBack() {
        // getActivity() is null once the fragment is detached, and the tap is then ignored.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Stops the sampling and empties the graph.
     */
    private void resetGraph() {
        // Pending runs are removed first, so no sample can be added after the clear.
        handler.removeCallbacks(sampleRunnable);
        currentRssi = null;
        rssiHistory.clear();
        graph.drawGraph(rssiHistory);
    }

    private void showInfo(String ssidText, String stateText, String frequencyText, String channelText,
                          String sectypeText, String rssiText) {
        ssid.setText(ssidText);
        // Each label resource holds a placeholder word that is replaced by the value. With a label
        // such as "State: STATE" and the value "Connected", the row reads "State: Connected"; an
        // empty value leaves the bare label.
        state.setText(getString(R.string.activityWTMedidorSenyal_state).replace("STATE", stateText));
        frequency.setText(getString(R.string.activityWTMedidorSenyal_frequency).replace("FREQUENCY", frequencyText));
        channel.setText(getString(R.string.activityWTMedidorSenyal_channel).replace("CHANNEL", channelText));
        sectype.setText(getString(R.string.activityWTMedidorSenyal_sectype).replace("SECTYPE", sectypeText));
        showRssi(rssiText);
    }

    private void showRssi(String rssiText) {
        rssi.setText(getString(R.string.activityWTMedidorSenyal_rssi).replace("RSSI", rssiText));
    }

    /**
     * Wi-Fi state and network changes restart the graph, which is sampled again only once
     * connected. RSSI changes update the current value.
     */
    private class WifiBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
                // MIN_VALUE marks a missing extra. It becomes null, which blanks the row and makes
                // the next samples null.
                int newRssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, Integer.MIN_VALUE);
                currentRssi = (newRssi != Integer.MIN_VALUE) ? Integer.valueOf(newRssi) : null;
                showRssi(currentRssi != null ? String.valueOf(currentRssi) : "");

            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // Any Wi-Fi on/off change drops the history and blanks the link rows. Only a later
                // network broadcast fills them again.
                resetGraph();
                String stateText = "";
                // WIFI_STATE_UNKNOWN, or any other value, matches no case and leaves the state
                // text empty.
                switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        stateText = getString(R.string.wifi_apagada);
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        stateText = getString(R.string.wifi_apagando);
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        stateText = getString(R.string.wifi_encendida);
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        stateText = getString(R.string.wifi_encendiendo);
                        break;
                }
                showInfo(getString(R.string.activityWTMedidorSenyal_ssid), stateText, "", "", "", "");

            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                // Also sets currentRssi to null, so every state except CONNECTED ends with an
                // empty RSSI row.
                resetGraph();
                String stateText = "";
                String frequencyText = "";
                String channelText = "";
                String sectypeText = "";
                String ssidText = getString(R.string.activityWTMedidorSenyal_ssid);

                // Dereferenced without a check, so the broadcast must carry this extra.
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                switch (networkInfo.getState()) {
                    case CONNECTING:
                        stateText = getString(R.string.wifi_conectando);
                        break;
                    case CONNECTED:
                        stateText = getString(R.string.wifi_conectada);
                        // Taken from WifiUtils independently of scanResult, so the name shows even
                        // when no scan result is found.
                        ssidText = WifiUtils.getWifiConnectedName(context);
                        ScanResult scanResult = WifiUtils.getWifiConnected(context);
                        if (scanResult != null) {
                            // A frequency that WifiUtils.is5Ghz accepts gets the 5 GHz label, and
                            // any other gets the 2.4 GHz one. The channel is derived from the same
                            // frequency.
                            frequencyText = getString(WifiUtils.is5Ghz(scanResult.frequency)
                                    ? R.string.wifi_frequency_5 : R.string.wifi_frequency_2_4);
                            channelText = String.valueOf(WifiUtils.getChannelFromFrequency(scanResult.frequency));
                            // WPA (WPA2 included) is high security, WEP low, anything else open.
                            String capabilities = scanResult.capabilities.toLowerCase();
                            if (capabilities.contains("wpa")) {
                                sectypeText = getString(R.string.activityWTMedidorSenyal_sectypeAlta);
                            } else if (capabilities.contains("wep")) {
                                sectypeText = getString(R.string.activityWTMedidorSenyal_sectypeBaja);
                            } else {
                                sectypeText = getString(R.string.activityWTMedidorSenyal_sectypeAbierta);
                            }
                            // Seeds the first sample; later RSSI_CHANGED broadcasts overwrite it
                            // between samples.
                            currentRssi = scanResult.level;
                        } else {
                            // Without a scan result (e.g. no scan permission) the RSSI comes from
                            // the connection info.
                            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            currentRssi = wifiManager.getConnectionInfo().getRssi();
                        }
                        // First sample now, then one every SAMPLE_PERIOD.
                        handler.post(sampleRunnable);
                        break;
                    case DISCONNECTING:
                        stateText = getString(R.string.wifi_desconectando);
                        break;
                    case DISCONNECTED:
                        stateText = getString(R.string.wifi_desconectada);
                        break;
                    default:
                        break;
                }
                // Non-null only when the CONNECTED case set it, because resetGraph cleared it at
                // the start of this branch.
                showInfo(ssidText, stateText, frequencyText, channelText, sectypeText,
                        currentRssi != null ? String.valueOf(currentRssi) : "");
            }
        }
    }

}
