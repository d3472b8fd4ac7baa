/*
 * Shows details of the connected Wi-Fi network and a rolling chart of its signal strength. In
 * onResume, when Wi-Fi is supported, it registers two receivers, and onPause removes them. The
 * state receiver resets the chart on every broadcast, fills the labels, and starts a two-second
 * timer when a connection is made. The RSSI receiver updates the dBm label and icon and stores
 * currentRssi. Each timer tick turns currentRssi into a percentage, appends it to rssiHistory, and
 * posts a chart redraw to the UI thread. The tick then waits, using the flag guarded by
 * lockSignal, until that redraw has run.
 */
package es.talvera.android.oneclick.activity.wifitools.medidorsenyal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.action.ActionFactory;
import es.talvera.android.oneclick.activity.base.base.ActivityBase;
import es.talvera.android.oneclick.enums.wifi.WifiSignalLevel;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.util.Constants;
import es.talvera.android.oneclick.util.wifi.WifiUtils;
import es.talvera.android.oneclick.view.HorizontalLineView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MedidorSenyalActivity extends ActivityBase implements View.OnClickListener {

	/**
	 * Null until the first CONNECTED broadcast. It is cancelled on every state broadcast and in
	 * onPause, and recreated on each connection.
	 */
	private Timer signalTimer;
	private final Object lockSignal = new Object();
	/**
	 * Set true by the timer thread at the start of a tick and set false by the UI runnable after
	 * the chart has taken the points. It is read and written only while holding lockSignal.
	 */
	private Boolean isSignalTimerRunning;
	/**
	 * Latest signal in dBm. Null means no reading yet, which the timer treats as the minimum.
	 */
	private Integer currentRssi;
	/**
	 * Percent values, capped at HorizontalLineView.TOTAL_POINTS entries. The timer thread appends
	 * to it, the chart reads it, and each state broadcast replaces it with a new list.
	 */
	private List<Integer> rssiHistory;
	/**
	 * Built on the thread that creates the activity, so runnables passed to post run on the UI
	 * thread.
	 */
	private Handler handler = new Handler();

	private TextView ssid;
	private TextView state;
	private TextView frequency;
	private TextView channel;
	private TextView sectype;
	private TextView rssi;
	private ImageView rssiImage;
	private HorizontalLineView rssiGrafica;

	private WifiStateChangeBroadcastReceiver wifiStateChangeBroadcastReceiver;
	private RssiChangeBroadcastReceiver rssiChangeBroadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifitools_medidor_senyal);

		findViewById(R.id.headerBackButton).setOnClickListener(this);

		TextView headerText = (TextView) findViewById(R.id.headerText);
		headerText.setTypeface(Fonts.getInstance(this).getTrebucBoldFont());
		headerText.setText(getResources().getString(R.string.activityWTMedidorSenyal_title));

		findViewById(R.id.headerRefresh).setVisibility(View.GONE);
		findViewById(R.id.headerProgress).setVisibility(View.GONE);

		ssid = (TextView) findViewById(R.id.wtMedidorSenyalActivity_ssid);
		state = (TextView) findViewById(R.id.wtMedidorSenyalActivity_state);
		frequency = (TextView) findViewById(R.id.wtMedidorSenyalActivity_frequency);
		channel = (TextView) findViewById(R.id.wtMedidorSenyalActivity_channel);
		sectype = (TextView) findViewById(R.id.wtMedidorSenyalActivity_sectype);
		rssi = (TextView) findViewById(R.id.wtMedidorSenyalActivity_rssi);
		rssiImage = (ImageView) findViewById(R.id.wtMedidorSenyalActivity_img);
		rssiGrafica = (HorizontalLineView) findViewById(R.id.wtMedidorSenyalActivity_graf);

		ssid.setTypeface(Fonts.getInstance(this).getVerdanaFont());
		state.setTypeface(Fonts.getInstance(this).getVerdanaFont());
		frequency.setTypeface(Fonts.getInstance(this).getVerdanaFont());
		channel.setTypeface(Fonts.getInstance(this).getVerdanaFont());
		sectype.setTypeface(Fonts.getInstance(this).getVerdanaFont());
		rssi.setTypeface(Fonts.getInstance(this).getVerdanaFont());
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (WifiUtils.isWifiSupported(this)) {
			IntentFilter wifiStateChangeFilters = new IntentFilter();
			wifiStateChangeFilters.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			wifiStateChangeFilters.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

			wifiStateChangeBroadcastReceiver = new WifiStateChangeBroadcastReceiver();
			// Both actions are sticky broadcasts, so registering delivers the current state at
			// once, and that first call sets up rssiHistory and the labels.
			this.registerReceiver(wifiStateChangeBroadcastReceiver, wifiStateChangeFilters);

			IntentFilter rssiChangeFilters = new IntentFilter();
			rssiChangeFilters.addAction(WifiManager.RSSI_CHANGED_ACTION);

			rssiChangeBroadcastReceiver = new RssiChangeBroadcastReceiver();
			this.registerReceiver(rssiChangeBroadcastReceiver, rssiChangeFilters);
		} else {
			ssid.setText(getResources().getString(R.string.activityWTMedidorSenyal_ssid));
			// Only the STATE placeholder gets text. The frequency, channel, security and RSSI
			// placeholders are replaced with empty strings.
			state.setText(getResources().getString(R.string.activityWTMedidorSenyal_state).replace("STATE", getResources().getString(R.string.activityWTMedidorSenyal_wifinotsupported)));
			frequency.setText(getResources().getString(R.string.activityWTMedidorSenyal_frequency).replace("FREQUENCY", ""));
			channel.setText(getResources().getString(R.string.activityWTMedidorSenyal_channel).replace("CHANNEL", ""));
			sectype.setText(getResources().getString(R.string.activityWTMedidorSenyal_sectype).replace("SECTYPE", ""));
			rssi.setText(getResources().getString(R.string.activityWTMedidorSenyal_rssi).replace("RSSI", ""));
			rssiImage.setImageResource(R.drawable.wifi0);

			currentRssi = null;
			rssiHistory = new ArrayList<Integer>();
			rssiGrafica.setPoints(rssiHistory);
			signalTimer = null;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		// unregisterReceiver throws when the receiver was never registered, as on devices without
		// Wi-Fi. Catching it lets the second unregister and the timer cancel still run.
		try {
			this.unregisterReceiver(wifiStateChangeBroadcastReceiver);
		} catch (Throwable e) {}

		try {
			this.unregisterReceiver(rssiChangeBroadcastReceiver);
		} catch (Throwable e) {}

		if (signalTimer != null) {
			// Stops further ticks. No new timer exists until a CONNECTED broadcast arrives after
			// the next onResume.
			signalTimer.cancel();
		}
	}

	@Override
	public void onClick(View view) {
		// Every click, including the header back button, is turned into an action chosen from the
		// clicked view.
		ActionFactory.getInstance(this, view).execute();
	}

	public void post(Runnable runnable) {
		handler.post(runnable);
	}

	private int getRssiImage(int rssi) {
		// calculateSignalLevel with 6 levels gives 0 to 5. That level is mapped to the enum, and
		// its ordinal indexes the drawable array.
		WifiSignalLevel wifiSignalLevel = WifiSignalLevel.getInstance(WifiManager.calculateSignalLevel(rssi, 6));

		// el orden de las imágenes sigue el orden de los niveles de señal
		int[] ids = new int[]{R.drawable.wifi0, R.drawable.wifi1, R.drawable.wifi2, R.drawable.wifi3, R.drawable.wifi4, R.drawable.wifi5};
		// The array needs one drawable per WifiSignalLevel constant, in declaration order, or the
		// index goes out of range.
		return ids[wifiSignalLevel.ordinal()];
	}

	/**
	 *	Tarea asíncrona que se ejecutará cada cierto tiempo para actualizar el valor de la señal
	 **/
	private class SignalTimerTask extends TimerTask {

		@Override
		public void run() {
			// Raised before the data changes, so the wait loop below blocks until the UI thread
			// has consumed this tick's points.
			synchronized (lockSignal) {
				isSignalTimerRunning = true;
			}

			// With no reading yet, Integer.MIN_VALUE is used, and the clamp below raises it to
			// Constants.RSSI_MIN.
			Integer rssi = (currentRssi != null)
					? currentRssi : Integer.MIN_VALUE;

			if (rssi > Constants.RSSI_MAX) rssi = Constants.RSSI_MAX; // por encima de -30 consideramos que la señal es el máximo 100%
			if (rssi < Constants.RSSI_MIN) rssi = Constants.RSSI_MIN; // por debajo de -100 consideramos que la señal es el mínimo 0%
			// Removing before adding keeps the list at no more than TOTAL_POINTS entries.
			if (rssiHistory.size() == HorizontalLineView.TOTAL_POINTS) rssiHistory.remove(0); // si se alcanza el máximo de puntos se descarta el más antiguo

			// Multiplying before dividing keeps integer precision. For example, -65 gives
			// 35*100/70 = 50, and -66 gives 3400/70 = 48 because the division truncates.
			rssiHistory.add((rssi + 100) * 100/70); // sumo 100 para tener todos los porcentajes en valores positivos, y multiplico por 100 para dar el resultado en un porcentaje

			// Chart updates must happen on the UI thread. The flag is cleared only after
			// setPoints, so the timer thread knows the redraw is done.
			post(new Runnable() {
				@Override
				public void run() {
					rssiGrafica.setPoints(rssiHistory);

					synchronized(lockSignal) {
						isSignalTimerRunning = false;
					}
				}
			});

			Boolean isSignalTimerRunningAux;
			synchronized(lockSignal){
				isSignalTimerRunningAux = isSignalTimerRunning;
			}

			// Polls every 500 ms. Timer runs its tasks on one thread, so this delays the next tick
			// and keeps the list from changing while the chart is still receiving it.
			while (isSignalTimerRunningAux) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}

				synchronized(lockSignal){
					isSignalTimerRunningAux = isSignalTimerRunning;
				}
			}
		}
	}

	/**
	 * Recibe un broadcast cuando cambia el valor del RSSI
	 * */
	private class RssiChangeBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			String rssiAux;
			int rssiImageAux;
			if(WifiManager.RSSI_CHANGED_ACTION.equals(intentAction)) {
				// A missing extra gives Integer.MIN_VALUE, which shows an empty RSSI text. That
				// value is still stored, and the timer clamps it to the minimum.
				int newRssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, Integer.MIN_VALUE);
				rssiAux = (newRssi != Integer.MIN_VALUE) ? String.valueOf(newRssi) : "";
				rssiImageAux = getRssiImage(newRssi);

				rssi.setText(getResources().getString(R.string.activityWTMedidorSenyal_rssi).replace("RSSI", rssiAux));
				rssiImage.setImageResource(rssiImageAux);
				currentRssi = newRssi;
			}
		}
	}

	/**
	 * Recibe un broadcast cuando la Wifi del dispositivo puede estar apagada/encendiendo/etc...
	 * También recibe el broadcast cuando se conecta a una Wifi
	 **/
	private class WifiStateChangeBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String ssidAux;
			String stateAux;
			String frequencyAux;
			String channelAux;
			String sectypeAux;
			String rssiAux;
			int rssiImageAux;

			// Every state broadcast restarts the chart and stops sampling before the action is
			// examined. Only the CONNECTED branch starts a new timer.
			currentRssi = null;
			rssiHistory = new ArrayList<Integer>();
			rssiGrafica.setPoints(rssiHistory);
			if (signalTimer != null) signalTimer.cancel();

			String intentAction = intent.getAction();
			if(WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intentAction)) {
				stateAux = "";
				// An unknown state, or any value not in the switch, leaves stateAux empty.
				int extraWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

				switch(extraWifiState){
					case WifiManager.WIFI_STATE_DISABLED:
						stateAux = getResources().getString(R.string.wifi_apagada);
						break;
					case WifiManager.WIFI_STATE_DISABLING:
						stateAux = getResources().getString(R.string.wifi_apagando);
						break;
					case WifiManager.WIFI_STATE_ENABLED:
						stateAux = getResources().getString(R.string.wifi_encendida);
						break;
					case WifiManager.WIFI_STATE_ENABLING:
						stateAux = getResources().getString(R.string.wifi_encendiendo);
						break;
				}

				// A Wi-Fi on/off change clears every network field, because no connection details
				// apply.
				ssidAux = getResources().getString(R.string.activityWTMedidorSenyal_ssid);
				ssid.setText(ssidAux);
				state.setText(getResources().getString(R.string.activityWTMedidorSenyal_state).replace("STATE", stateAux));
				frequency.setText(getResources().getString(R.string.activityWTMedidorSenyal_frequency).replace("FREQUENCY", ""));
				channel.setText(getResources().getString(R.string.activityWTMedidorSenyal_channel).replace("CHANNEL", ""));
				sectype.setText(getResources().getString(R.string.activityWTMedidorSenyal_sectype).replace("SECTYPE", ""));
				rssi.setText(getResources().getString(R.string.activityWTMedidorSenyal_rssi).replace("RSSI", ""));
				rssiImage.setImageResource(R.drawable.wifi0);
			} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intentAction)) {
				stateAux = "";
				frequencyAux = "";
				channelAux = "";
				sectypeAux = "";
				rssiAux = "";
				// Defaults for states other than a connection with scan data: empty texts and the
				// lowest-signal icon.
				rssiImageAux = getRssiImage(Integer.MIN_VALUE);

				NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// States not tested here leave the state text empty.
				if (networkInfo.getState().equals(NetworkInfo.State.CONNECTING)) {
					stateAux = getResources().getString(R.string.wifi_conectando);
				} else if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
					stateAux = getResources().getString(R.string.wifi_conectada);

					// If the connected network's scan result is null, the detail labels stay empty
					// and currentRssi stays null, but the timer below still starts.
					ScanResult scanResult = WifiUtils.getWifiConnected(MedidorSenyalActivity.this);
					if (scanResult != null) {
						if (WifiUtils.is5Ghz(scanResult.frequency)) {
							frequencyAux = getResources().getString(R.string.wifi_frequency_5);
						} else {
							frequencyAux = getResources().getString(R.string.wifi_frequency_2_4);
						}

						channelAux = String.valueOf(WifiUtils.getChannelFromFrequency(scanResult.frequency));

						// "wpa" is tested first, so a capabilities string such as
						// "[WPA2-PSK-CCMP][ESS]" counts as the high level. A string with neither
						// "wpa" nor "wep" counts as open.
						if (scanResult.capabilities.toLowerCase().contains("wpa")) {
							sectypeAux = getResources().getString(R.string.activityWTMedidorSenyal_sectypeAlta);
						} else if (scanResult.capabilities.toLowerCase().contains("wep")) {
							sectypeAux = getResources().getString(R.string.activityWTMedidorSenyal_sectypeBaja);
						} else {
							sectypeAux = getResources().getString(R.string.activityWTMedidorSenyal_sectypeAbierta);
						}

						rssiAux = String.valueOf(scanResult.level);
						rssiImageAux = getRssiImage(scanResult.level);
						// Gives the first timer tick a value before any RSSI broadcast arrives.
						currentRssi = scanResult.level; // actualizamos el rssi de forma manual
					}

					signalTimer = new Timer();
					// Delay 0 adds the first point at once. After that, one point is added every
					// 2000 ms.
					signalTimer.scheduleAtFixedRate(new SignalTimerTask(), 0, 2000);
				} else if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTING)) {
					stateAux = getResources().getString(R.string.wifi_desconectando);
				} else if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
					stateAux = getResources().getString(R.string.wifi_desconectada);
				}

				// A network name is shown only while connected. Every other state shows the base
				// SSID label.
				ssidAux = (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) ?
						WifiUtils.getWifiConnectedName(MedidorSenyalActivity.this) :
						getResources().getString(R.string.activityWTMedidorSenyal_ssid);

				ssid.setText(ssidAux);
				state.setText(getResources().getString(R.string.activityWTMedidorSenyal_state).replace("STATE", stateAux));
				frequency.setText(getResources().getString(R.string.activityWTMedidorSenyal_frequency).replace("FREQUENCY", frequencyAux));
				channel.setText(getResources().getString(R.string.activityWTMedidorSenyal_channel).replace("CHANNEL", channelAux));
				sectype.setText(getResources().getString(R.string.activityWTMedidorSenyal_sectype).replace("SECTYPE", sectypeAux));
				rssi.setText(getResources().getString(R.string.activityWTMedidorSenyal_rssi).replace("RSSI", rssiAux));
				rssiImage.setImageResource(rssiImageAux);
			}
		}
	}
}
