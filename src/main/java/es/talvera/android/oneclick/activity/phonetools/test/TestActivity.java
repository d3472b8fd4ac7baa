/*
 * Runs a live device test screen. onCreate binds the header and one text view per area (network,
 * tethering, battery, SIM, CPU, storage, RAM, airplane mode), and onResume starts the sources that
 * fill them. A phone-state listener redraws the network and tethering text, a power broadcast
 * receiver redraws battery data three seconds after plugging or unplugging, and a Timer samples
 * the CPU every second off the main thread, posting its text through a Handler. onPause stops all
 * three, so onResume and onPause must stay paired; SIM, storage and RAM are read once per resume.
 */
package es.talvera.android.oneclick.activity.phonetools.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.action.ActionFactory;
import es.talvera.android.oneclick.activity.base.base.ActivityBase;
import es.talvera.android.oneclick.enums.battery.BatteryChargeMethod;
import es.talvera.android.oneclick.enums.mobiledata.MobileDataNetworkType;
import es.talvera.android.oneclick.pojo.battery.BatteryCycle;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.util.AirplaneUtils;
import es.talvera.android.oneclick.util.BatteryUtils;
import es.talvera.android.oneclick.util.MobileDataUtils;
import es.talvera.android.oneclick.util.SimUtils;
import es.talvera.android.oneclick.util.StorageMemUtils;
import es.talvera.android.oneclick.util.cpu.CpuUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TestActivity extends ActivityBase implements View.OnClickListener{
	
	private TextView networkText;
	private TextView tetheringtext;
	private TextView batteryText;
	private TextView simText;
	private TextView cpuText;
	private TextView storageText;
	private TextView ramText;
	private TextView airplaneText;
	/**
	 * Only one of the two airplane buttons is visible at a time, chosen from the current airplane
	 * state.
	 */
	private Button airplaneOn;
	private Button airplaneOff;
	
	/**
	 * Created afresh on each onResume and unregistered in onPause.
	 */
	private BatteryChangeBroadcastReceiver batteryChangeBroadcastReceiver;
	private NetworkTypeChangeListener networkTypeChangeListener;
	/**
	 * A cancelled java.util.Timer cannot be scheduled again, so onPause cancels it and onResume
	 * builds a new one.
	 */
	private Timer cpuTimer;
	
	/**
	 * Formats the time of each CPU sample, e.g. 14:05:09.250; it is used only from the timer
	 * thread.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.S");
	/**
	 * Created during construction on the main thread, so runnables posted to it may touch views.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phonetools_test);
		// Clicks on the back button go to onClick, which hands them to ActionFactory.
		findViewById(R.id.headerBackButton).setOnClickListener(this);

		// Cabecera
		final TextView headerText = (TextView) findViewById(R.id.headerText);
		headerText.setTypeface(Fonts.getInstance(this).getTrebucBoldFont());
		headerText.setText(getResources().getString(R.string.activityPTTest_title));
        findViewById(R.id.headerRefresh).setVisibility(View.GONE);
        findViewById(R.id.headerProgress).setVisibility(View.GONE);
		
		// The listener object is kept so that onPause can detach the same instance it registered.
		networkTypeChangeListener = new NetworkTypeChangeListener();
		networkText = (TextView) findViewById(R.id.ptTestActivity_networktext);
		networkText.setTypeface(Fonts.getInstance(this).getVerdanaFont());
		tetheringtext = (TextView) findViewById(R.id.ptTestActivity_tetheringtext);
		tetheringtext.setTypeface(Fonts.getInstance(this).getVerdanaFont());
		batteryText = (TextView) findViewById(R.id.ptTestActivity_batterytext);
		batteryText.setTypeface(Fonts.getInstance(this).getVerdanaFont());
		simText = (TextView) findViewById(R.id.ptTestActivity_simtext);
		simText.setTypeface(Fonts.getInstance(this).getVerdanaFont());
		cpuText = (TextView) findViewById(R.id.ptTestActivity_cputext);
		cpuText.setTypeface(Fonts.getInstance(this).getVerdanaFont());
		storageText = (TextView) findViewById(R.id.ptTestActivity_storagetext);
		storageText.setTypeface(Fonts.getInstance(this).getVerdanaFont());
		ramText = (TextView) findViewById(R.id.ptTestActivity_ramtext);
		ramText.setTypeface(Fonts.getInstance(this).getVerdanaFont());
		airplaneText = (TextView) findViewById(R.id.ptTestActivity_airplanetext);
		airplaneText.setTypeface(Fonts.getInstance(this).getVerdanaFont());
		airplaneOn = (Button) findViewById(R.id.ptTestActivity_airplaneButtonOn);
		airplaneOff = (Button) findViewById(R.id.ptTestActivity_airplaneButtonOff);
		
		// Anonymous listeners keep airplane clicks away from onClick, which in this class serves
		// only the header back button.
		airplaneOn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				airplaneTurnOn();
			}
		});
		
		airplaneOff.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				airplaneTurnOff();
			}
		});
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Listens for data connection and service state; only onDataConnectionStateChanged is
		// overridden, so service-state events change nothing on screen.
		tm.listen(networkTypeChangeListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
		
		IntentFilter batteryChangeFilters = new IntentFilter();
		batteryChangeFilters.addAction(Intent.ACTION_POWER_CONNECTED);
		batteryChangeFilters.addAction(Intent.ACTION_POWER_DISCONNECTED);		
		
		batteryChangeBroadcastReceiver = new BatteryChangeBroadcastReceiver();	
		// The receiver only gets the power connected and disconnected actions added to the filter.
		registerReceiver(batteryChangeBroadcastReceiver, batteryChangeFilters);
		
		// Ver estado bateria inicial
		drawBatteryData();
		
		// Ver estado SIM
		simText.setText("Estado de la SIM: " + SimUtils.getState(this));

		
		// Ver estado CPU
		cpuTimer = new Timer();
		// The first sample runs at once, then one per second at a fixed rate.
		cpuTimer.scheduleAtFixedRate(new CpuData(), 0L, 1000L);		
		
		// Ver estado memoria
		storageText.setText(StorageMemUtils.getStorageInfo().toString());
		ramText.setText(StorageMemUtils.getRamInfo(this).toString());
		
		// Ver estado avion
		drawAirplaneData();
		
		// Shows the button for the opposite action: with airplane mode on, only the off button is
		// visible.
		if (AirplaneUtils.isOn(this)){
			airplaneOff.setVisibility(View.VISIBLE);
			airplaneOn.setVisibility(View.GONE);
		} else {
			airplaneOff.setVisibility(View.GONE);
			airplaneOn.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
				
		// Any error from unregistering is ignored so that the rest of the cleanup still runs.
		try{unregisterReceiver(batteryChangeBroadcastReceiver);} catch(Throwable t){}
		
		// onResume registers the phone-state listener again.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// LISTEN_NONE stops all phone-state callbacks to this listener.
		tm.listen(networkTypeChangeListener, PhoneStateListener.LISTEN_NONE);
		
		// Cancelling does not interrupt a sample already running, which may still post one more
		// update.
		if (cpuTimer!=null) cpuTimer.cancel();
		
	}

	@Override
	public void onClick(View v) {		
		// ActionFactory chooses the action from the clicked view and runs it.
		ActionFactory.getInstance(this, v).execute();		
	}
	
	/**
	 * Moves work onto the main thread; the timer thread calls this.
	 */
	private void post(Runnable r){
		handler.post(r);
	}
	
	private void postDelayed(Runnable r){
		// Runs the task after a fixed 3000 ms delay.
		handler.postDelayed(r, 3000L);
	}
	
	private class CpuData extends TimerTask{

		@Override
		public void run() {
			
			// A null usage leaves the percentage blank; otherwise it is rounded, e.g. 37.6 becomes
			// 38%.
			Double cpuUsage = CpuUtils.getSystemCpuUsage(100L);
			final StringBuilder sb = new StringBuilder();
			
			sb.append("Uso de CPU: ")
			.append(cpuUsage != null ? Math.round(cpuUsage) + "%" : "")
			.append(" (")
			.append(sdf.format(new Date()))										
			.append(")")
			.append("\n")
			.append(CpuUtils.getInfo().toString());
			
			// The text is built on the timer thread, but the view is set on the main thread
			// through the handler.
			post(new Runnable() {
				
				@Override
				public void run() {
					cpuText.setText(sb.toString());
				}
			});
			
		}
		
	}
	
	private class BatteryChangeBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both power actions lead to the same delayed battery redraw.
			if (Intent.ACTION_POWER_CONNECTED.equals(action) || Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
				
				postDelayed(new Runnable() {
					
					@Override
					public void run() {
						drawBatteryData();
					}
				});
				
			}
		}

	}
	
	private void drawBatteryData(){
		// A null load or charging method prints as blank text; the other two values are used
		// directly.
		Integer batteryLoad = BatteryUtils.getLoad(this);
		Boolean isChargin = BatteryUtils.isCharging(this);
		BatteryChargeMethod chargeMethod = BatteryUtils.getChargingMethod(this);
		BatteryCycle batteryCycle = BatteryUtils.getLastCycle(this);
		
		StringBuilder sb = new StringBuilder();
		sb.append("Carga de batería: ").append(batteryLoad != null ? batteryLoad + "%" : "").append("\n");
		sb.append("Está cargando?: ").append(isChargin ? "Sí" : "No").append("\n");
		sb.append("Método de carga: ").append(chargeMethod != null ? chargeMethod.name() : "").append("\n");
		sb.append(batteryCycle.toString());
		batteryText.setText(sb.toString());		
		
	}
	
	private class NetworkTypeChangeListener extends PhoneStateListener {

		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {
			StringBuilder networkSB = new StringBuilder();
			// Any state other than DATA_CONNECTED, e.g. connecting, counts as not connected.
			networkSB.append("Datos móviles conectados: ").append((state == TelephonyManager.DATA_CONNECTED) ? "Sí" : "No").append("\n");
			networkSB.append("Tipo de red (calidad datos móviles): ");
			if (state != TelephonyManager.DATA_CONNECTED) {
				networkSB.append("Red no conectada");
			} else {
				// The network type number is used as an index into the enum's declaration order,
				// so the constants must follow the TelephonyManager type numbers; e.g. type 13
				// picks the fourteenth constant.
				networkSB.append(MobileDataNetworkType.values()[networkType].name());
			}	
			networkText.setText(networkSB.toString());	
			
			StringBuilder tetheringSB = new StringBuilder();
			// The tethering flags print as true or false, unlike the Sí/No used above.
			tetheringSB.append("Compartiendo conexión via Wifi: ").append(MobileDataUtils.isWifiApEnabled(TestActivity.this)).append("\n");
			tetheringSB.append("Compartiendo conexión via BT: ").append(MobileDataUtils.isBluetoothApEnabled(TestActivity.this)).append("\n");
			tetheringSB.append("Compartiendo conexión via USB: ").append(MobileDataUtils.isUsbApEnabled(TestActivity.this));
			tetheringtext.setText(tetheringSB.toString());			
		}
		
	}
	
	private void drawAirplaneData(){
		StringBuilder sb = new StringBuilder();
		// Reads the live airplane setting each time, so after a toggle it shows the new state.
		sb.append("Modo avión activo: ").append(AirplaneUtils.isOn(this) ? "Sí" : "No");
		airplaneText.setText(sb.toString());
	}
	
	private void airplaneTurnOn(){
		
		// If switching fails, the buttons keep their visibility and the error message replaces the
		// airplane text.
		try{
			//Usuario habilita MODO AVION
			AirplaneUtils.turnOn(this);

			airplaneOn.setVisibility(View.GONE);
			airplaneOff.setVisibility(View.VISIBLE);
			drawAirplaneData();
		}catch(Throwable t){
			airplaneText.setText(t.getMessage());
		}
	}
	
	private void airplaneTurnOff(){
		
		// As when turning on, a failure leaves the buttons unchanged and shows the error message
		// instead of the airplane state.
		try{
			//Usuario deshabilita MODO AVION
			AirplaneUtils.turnOff(this);
			
			airplaneOff.setVisibility(View.GONE);
			airplaneOn.setVisibility(View.VISIBLE);
			drawAirplaneData();
		}catch(Throwable t){
			airplaneText.setText(t.getMessage());
		}
	}

}
