/*
 * Static helpers over WifiManager and ConnectivityManager for Wi-Fi state, scan results and
 * frequency-to-channel mapping. Many queries first call isWifiSupported or isWifiEnabled and
 * return false, an empty list or "" when that check fails. getScanResults feeds the BSSID helpers
 * and getWifiConnected. It drops results whose frequency is not in the channel table, and drops 5
 * GHz ones unless AppFeatures.FEATURE_MEDIDOR_INTERF_5G is set. The BSSID helpers work on
 * colon-free BSSIDs compared without case.
 */
package es.talvera.android.oneclick.util.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import es.talvera.android.oneclick.util.AppFeatures;

import java.util.ArrayList;
import java.util.List;

public abstract class WifiUtils {

	public static Boolean isWifiSupported(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// El servicio de Wifi se obtuvo correctamente?
		return wifiManager != null;
	}

	public static Boolean isWifiEnabled(Context context) {
		if (!isWifiSupported(context)) {
			return false;
		}
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// ¿Está la wifi habilitada?
		return wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
	}

	public static Boolean isWifiEnabling(Context context) {
		if (!isWifiSupported(context)) {
			return false;
		}
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// ¿Se está habilitando la wifi?
		return wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING;
	}

	public static Boolean isWifiDisabling(Context context) {
		if (!isWifiSupported(context)) {
			return false;
		}
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// ¿Se está deshabilitando la wifi?
		return wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLING;
	}

	/**
	 * Returns a new list on each call, never null; it is empty when Wi-Fi is off or the manager
	 * returns no results.
	 */
	public static List<ScanResult> getScanResults(Context context) {
		if (!isWifiEnabled(context)) {
			return new ArrayList<ScanResult>();
		}
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> scanResults = new ArrayList<ScanResult>();
		List<ScanResult> wifis = wifiManager.getScanResults();
		if (wifis != null) {
			for (ScanResult scanResult : wifis) {
				// Si el 5G está habilitado o no es wifi de 5G
				if (getChannelFromFrequency(scanResult.frequency) != -1) {
					// 2.4 GHz results are kept; 5 GHz ones only when the feature flag is on.
					if (!is5Ghz(scanResult.frequency) || AppFeatures.FEATURE_MEDIDOR_INTERF_5G) {
						scanResults.add(scanResult);
					}
				}
			}
		}
		return scanResults;
	}

	public static List<String> getBSSIDVisibles(Context context) {
		if (!isWifiEnabled(context)) {
			return new ArrayList<String>();
		}
		List<String> bssid = new ArrayList<String>();
		for (ScanResult scanResult : getScanResults(context)) {
			// "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", the form isBSSIDVisible compares
			// against.
			bssid.add(scanResult.BSSID.replace(":", ""));
		}
		return bssid;
	}

	/**
	 * The bssid must be passed without colons, since a colon-separated value never matches; each
	 * call reads the scan results again.
	 */
	public static Boolean isBSSIDVisible(Context context, String bssid) {
		for (String bssidVisible : getBSSIDVisibles(context)) {
			if (bssidVisible.equalsIgnoreCase(bssid)) {
				return true;
			}
		}
		return false;
	}

	public static Boolean isWifiConnected(Context context) {
		if (!isWifiEnabled(context)) {
			return false;
		}
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifi.isConnected();
	}

	/**
	 * Unlike the other state queries, this skips the isWifiEnabled check, and missing TYPE_WIFI
	 * network info counts as disconnected.
	 */
	public static Boolean isWifiDisconnected(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifi == null || mWifi.getState() == NetworkInfo.State.DISCONNECTED;
	}

	public static Boolean isWifiConnecting(Context context) {
		if (!isWifiEnabled(context)) {
			return false;
		}
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifi.getState() == NetworkInfo.State.CONNECTING;
	}

	/**
	 * Returns null when not connected, when there is no connection info, or when the connected
	 * BSSID is absent from the filtered results, such as a 5 GHz network with the flag off.
	 */
	public static ScanResult getWifiConnected(Context context) {
		ScanResult scanResultConnected = null;
		if (!isWifiConnected(context)) {
			return scanResultConnected;
		}
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo != null) {
			String bssidConnected = wifiInfo.getBSSID();
			for (ScanResult scanResult : getScanResults(context)) {
				// Compares the raw colon-separated BSSIDs with equals, so case must match exactly.
				if (bssidConnected.equals(scanResult.BSSID)) {
					scanResultConnected = scanResult;
					break;
				}
			}
		}
		return scanResultConnected;
	}

	public static String getWifiConnectedName(Context context) {

		if (!isWifiConnected(context)) {
			return "";
		}

		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		return wifiInfo != null ? wifiInfo.getSSID() : "";
	}

	public static String getWifiConnectedBssid(Context context) {

		if (!isWifiConnected(context)) {
			return "";
		}

		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		// Strips colons like getBSSIDVisibles, so the value can be passed to isBSSIDVisible.
		return wifiInfo != null && wifiInfo.getBSSID() != null ? wifiInfo.getBSSID().replace(":", "") : "";
	}

	/**
	 * Maps a centre frequency in MHz to a channel. 2412 to 2472 in 5 MHz steps give 1 to 13, and
	 * 2484 gives 14. 5180 to 5320 and 5500 to 5700 in 20 MHz steps give 36 to 64 and 100 to 140.
	 * Any other value gives -1; for example 2437 gives 6 and 5500 gives 100.
	 */
	public static Integer getChannelFromFrequency(Integer frequency) {
		switch (frequency) {
			case 2412:
				return 1;

			case 2417:
				return 2;

			case 2422:
				return 3;

			case 2427:
				return 4;

			case 2432:
				return 5;

			case 2437:
				return 6;

			case 2442:
				return 7;

			case 2447:
				return 8;

			case 2452:
				return 9;

			case 2457:
				return 10;

			case 2462:
				return 11;

			case 2467:
				return 12;

			case 2472:
				return 13;

			case 2484:
				return 14;

			case 5180:
				return 36;

			case 5200:
				return 40;

			case 5220:
				return 44;

			case 5240:
				return 48;

			case 5260:
				return 52;

			case 5280:
				return 56;

			case 5300:
				return 60;

			case 5320:
				return 64;

			case 5500:
				return 100;

			case 5520:
				return 104;

			case 5540:
				return 108;

			case 5560:
				return 112;

			case 5580:
				return 116;

			case 5600:
				return 120;

			case 5620:
				return 124;

			case 5640:
				return 128;

			case 5660:
				return 132;

			case 5680:
				return 136;

			case 5700:
				return 140;
		}

		return -1;
	}

	public static Boolean is5Ghz(Integer frequency) {
		// Only the 5 GHz entries give channels above 14, so an unknown frequency (-1) counts as
		// not 5 GHz.
		return getChannelFromFrequency(frequency) > 14;
	}

	/**
	 * Lista de canales para wifi de 2.4GHz validos.
	 */
	public static List<Integer> getValidChannelsFor2_4Ghz() {
		List<Integer> validChannels = new ArrayList<Integer>();
		for (int i = 1; i < 15; i++) {
			validChannels.add(i);
		}
		return validChannels;
	}

	/**
	 * Lista de canales para wifi de 5GHz validos.
	 */
	public static List<Integer> getValidChannelsFor5Ghz() {
		// Same values and ascending order as the 5 GHz entries of getChannelFromFrequency, which
		// getCanalAdyacente5Ghz relies on.
		List<Integer> validChannels = new ArrayList<Integer>();
		validChannels.add(36);
		validChannels.add(40);
		validChannels.add(44);
		validChannels.add(48);
		validChannels.add(52);
		validChannels.add(56);
		validChannels.add(60);
		validChannels.add(64);
		validChannels.add(100);
		validChannels.add(104);
		validChannels.add(108);
		validChannels.add(112);
		validChannels.add(116);
		validChannels.add(120);
		validChannels.add(124);
		validChannels.add(128);
		validChannels.add(132);
		validChannels.add(136);
		validChannels.add(140);
		return validChannels;
	}

	/**
	 * Steps one position through the list, not by channel number: 64 with next true gives 100, 36
	 * with next false gives null, 140 with next true gives null, and a channel not in the list
	 * gives null.
	 */
	public static Integer getCanalAdyacente5Ghz(Integer chanel, Boolean next) {
		List<Integer> validChannels = WifiUtils.getValidChannelsFor5Ghz();
		int pos = validChannels.indexOf(chanel);
		// Si está el canal en los validos
		if (pos != -1) {
			if ((pos == 0 && !next) || (pos == validChannels.size() - 1 && next)) {
				return null;
			}
			return validChannels.get(next ? pos + 1 : pos - 1);
		}
		return null;
	}

	/**
	 * Returns null when no filtered result matches; a match can't give -1, since getScanResults
	 * drops unknown frequencies.
	 */
	public static Integer getChannelFromBSSID(Context context, String bssid) {
		for (ScanResult scanResult : getScanResults(context)) {
			if (scanResult.BSSID.replace(":", "").equalsIgnoreCase(bssid)) {
				return getChannelFromFrequency(scanResult.frequency);
			}
		}
		return null;
	}

	/**
	 * Returns true at once when already enabled; otherwise it returns what setWifiEnabled reports.
	 */
	public static Boolean turnOn(Context context) {
		if (!isWifiSupported(context)) {
			return false;
		}

		if (isWifiEnabled(context)) {
			return true;
		}

		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.setWifiEnabled(true);
	}

}
