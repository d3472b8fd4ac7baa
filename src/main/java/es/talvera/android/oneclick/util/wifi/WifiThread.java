/*
 * Starts a Wi-Fi scan on its own thread and waits until the scan-results broadcast arrives or five
 * seconds pass. The inner receiver and run share the lock, the receiver field and the discovering
 * flag. Whichever side ends the wait unregisters the receiver and nulls the field under the lock,
 * so it is unregistered at most once.
 */
package es.talvera.android.oneclick.util.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import java.util.Date;

public class WifiThread extends Thread {

	private Context context;
	private WifiBroadcastReceiver wifiBroadcastReceiver;
	private final Object lock = new Object();
	/**
	 * Volatile so the loop in run sees the receiver's write; it stays true on timeout, which tells
	 * the cleanup block it still has to unregister.
	 */
	private volatile Boolean discovering;

	public WifiThread(Context context) {
		super();
		this.context = context;
		discovering = true;
	}

	@Override
	public void run() {
		Date dateStart = new Date();
		wifiBroadcastReceiver = new WifiBroadcastReceiver();
		context.registerReceiver(wifiBroadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).startScan();
		// Espera activa hasta recibir resultados o agotar 5 segundos
		while (discovering) {
			Date dateActual = new Date();
			// Elapsed milliseconds since the scan started; for example, at 5000 ms the loop breaks
			// with discovering still true.
			if ((dateActual.getTime() - dateStart.getTime()) < 5000) {

			} else {
				break;
			}
		}
		// Cancelo broadcast receiver
		synchronized (lock) {
			// True only on timeout, because the receiver sets it false after unregistering itself;
			// any exception from unregisterReceiver is swallowed.
			if (discovering) {
				try {
					if (wifiBroadcastReceiver != null) {
						context.unregisterReceiver(wifiBroadcastReceiver);
						wifiBroadcastReceiver = null;
					}
				} catch (Throwable e) {
				}
			}
		}
	}

	public class WifiBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
				synchronized (lock) {
					// The null check under the lock stops a second broadcast, or the timeout path,
					// from unregistering the receiver again.
					if (wifiBroadcastReceiver != null) {
						context.unregisterReceiver(wifiBroadcastReceiver);
						wifiBroadcastReceiver = null;
					}
					discovering = false;
				}
			}
		}
	}

}
