/*
 * Reports the state of the phone's mobile data and of its three tethering modes: Wi-Fi hotspot,
 * Bluetooth and USB. The tethering checks reach non-public platform methods by reflection and
 * catch every Throwable, so each returns true or false when the call works and null when it fails.
 */
package es.talvera.android.oneclick.util;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import es.talvera.android.oneclick.enums.mobiledata.MobileDataNetworkType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public abstract class MobileDataUtils {
	public static Boolean isConnected(Context context){
    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    	// Dispositivos sin red movil no tienen NetworkInfo de tipo movil
    	return info != null && info.isConnected();
	}
	
	public static MobileDataNetworkType getNetworkType(Context context){
		MobileDataNetworkType ret = null;

		// El telefono esta conectado
		if(isConnected(context)){
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// The enum is indexed by the raw value getNetworkType returns, so
			// MobileDataNetworkType must list its constants in the order of those values; the
			// result is null when mobile data is not connected.
			ret = MobileDataNetworkType.values()[telephonyManager.getNetworkType()];
		}
		
		return ret;
	}
	
	public static Boolean isWifiApEnabled(Context context){
	    Boolean ret = null;
		
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		    Method method = wifi.getClass().getDeclaredMethod("isWifiApEnabled");
		    method.setAccessible(true);
		    ret = (Boolean) method.invoke(wifi);
		} catch (Throwable err) {
		}
		
		return ret;
	}
	
	public static Boolean isBluetoothApEnabled(Context context){
	    Boolean ret = null;
	    
	    try {
    	    if(!BluetoothUtils.isBTSupported(context)){
    	    	// Devices without Bluetooth answer false directly instead of null.
    	    	ret = false;
    	    } else {
        	    Class<?> classBluetoothPan = Class.forName("android.bluetooth.BluetoothPan");
        	    Constructor<?> BTPanCtor = classBluetoothPan.getDeclaredConstructor(Context.class, BluetoothProfile.ServiceListener.class);
        	    BTPanCtor.setAccessible(true);

        	    // The hidden BluetoothPan constructor takes a Context and a service listener; null
        	    // is passed as the listener and only isTetheringOn is then read.
        	    Object bluetoothPan = BTPanCtor.newInstance(context, null);
        	    Method method = classBluetoothPan.getDeclaredMethod("isTetheringOn");
                method.setAccessible(true);
        	    ret = (Boolean) method.invoke(bluetoothPan);
    	    }
	    } catch (Throwable err) {
        }

	    return ret;
	}

	
	public static Boolean isUsbApEnabled(Context context)
    {
        Boolean ret = null;

        try {
        	ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            Method getTetheredIfaces = connManager.getClass().getDeclaredMethod("getTetheredIfaces");
            String[] tetherIfaces = (String[]) getTetheredIfaces.invoke(connManager);

            Method getTetherableUsbRegexs = connManager.getClass().getDeclaredMethod("getTetherableUsbRegexs");
            String[] usbRegexs = (String[]) getTetherableUsbRegexs.invoke(connManager);

            ret = false;
            for (String ifn : usbRegexs) {
            	// String.replace is literal, so only the two characters "\d" are removed: "usb\d"
            	// becomes "usb", and a tethered interface "usb0" then matches by prefix.
            	String regex = ifn.replace("\\d", "");
            	for (String iface : tetherIfaces) {
            		if(iface.startsWith(regex)){
            			// break ends only the inner loop; later patterns are still checked but
            			// cannot reset ret to false.
            			ret = true;
            			break;
            		}
            	}
            }
        } catch (Throwable ignored) {
            ret = null;
        }
        
        return ret;
    }
}
