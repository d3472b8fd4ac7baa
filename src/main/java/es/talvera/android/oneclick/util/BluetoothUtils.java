/*
 * Reports Bluetooth support by whether an adapter exists. On API 18 and later it gets the adapter
 * from BluetoothManager, and on older versions it uses the default adapter.
 */
package es.talvera.android.oneclick.util;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

public abstract class BluetoothUtils {
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static Boolean isBTSupported(final Context context) {
		
		BluetoothAdapter bluetoothAdapter = null;
		
		if (VersionUtils.isJellyBeanMr2OrHigher()) {
			
			final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
		}
		else {
			
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		
		// A null adapter means the device has no Bluetooth.
		return bluetoothAdapter != null;
	}
	
}
