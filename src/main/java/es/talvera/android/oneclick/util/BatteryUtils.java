/*
 * Tracks the last charging cycle in the default shared preferences and reads battery state. As a
 * broadcast receiver it stores start time, level and charge method when power is connected, and
 * end time and level when it is disconnected; getLastCycle turns those stored values back into a
 * BatteryCycle. getLoad, isCharging and getChargingMethod each read the sticky battery-changed
 * intent, and showAppStatistics opens the system battery usage screen if one exists.
 */
package es.talvera.android.oneclick.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import es.talvera.android.oneclick.enums.battery.BatteryChargeMethod;
import es.talvera.android.oneclick.pojo.battery.BatteryCycle;

import java.util.Date;

public class BatteryUtils extends BroadcastReceiver {
	
    public void onReceive(Context context, Intent intent) {

        // A connect starts a new cycle: the end keys are removed so a later read never pairs this
        // start with the end of an earlier cycle.
        if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {

        	Integer load = getLoad(context.getApplicationContext());
        	BatteryChargeMethod chargeMethod = getChargingMethod(context.getApplicationContext());
        	
        	// -1 stands for an unknown level and a missing charge method is stored as null;
        	// getLastCycle treats both as unset.
        	PreferenceManager.getDefaultSharedPreferences(context).edit()
        	.putLong("battery_last_cycle_start", new Date().getTime())
        	.putInt("battery_last_cycle_load_start", load != null ? load : -1)
        	.putString("battery_last_cycle_charge_method", chargeMethod != null ? chargeMethod.name() : null)
        	.remove("battery_last_cycle_end")
        	.remove("battery_last_cycle_load_end")
        	.commit();
        }
        
        else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
        	
        	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        	
        	// Only closes a cycle that has a start, so a disconnect with no recorded connect
        	// writes nothing.
        	Long start = sp.getLong("battery_last_cycle_start", -1);
        	if (start != -1) {
        		
        		Integer load = getLoad(context.getApplicationContext());
            	
        		sp.edit()
	        	.putLong("battery_last_cycle_end", new Date().getTime())
	        	.putInt("battery_last_cycle_load_end", load != null ? load : -1)
	        	.commit();
        	}
        }
    }
	
	/**
	 * Copies each stored value only when it differs from its -1 or null default, so a cycle still
	 * charging has a start but no end, and with nothing stored every field stays unset. The charge
	 * method is stored by enum name and restored with valueOf.
	 */
	public static BatteryCycle getLastCycle(Context context) {
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Long start = sp.getLong("battery_last_cycle_start", -1);
		Long end = sp.getLong("battery_last_cycle_end", -1);
    	Integer loadStart = sp.getInt("battery_last_cycle_load_start", -1);
    	Integer loadEnd = sp.getInt("battery_last_cycle_load_end", -1);
    	String chargeMethodString = sp.getString("battery_last_cycle_charge_method", null);

    	BatteryCycle batteryCycle = new BatteryCycle();
    	if (start != -1) {
    		batteryCycle.setStart(new Date(start));
    	}
    	if (end != -1) {
    		batteryCycle.setEnd(new Date(end));
    	}
    	if (loadStart != -1) {
    		batteryCycle.setLoadStart(loadStart);
    	}
    	if (loadEnd != -1) {
    		batteryCycle.setLoadEnd(loadEnd);
    	}
    	if (chargeMethodString != null) {
    		batteryCycle.setChargeMethod(BatteryChargeMethod.valueOf(chargeMethodString));
    	}
    	
    	return batteryCycle;
    }
	
	/**
	 * Registering a null receiver for ACTION_BATTERY_CHANGED returns the sticky battery intent
	 * without subscribing. The level is scaled to a percentage with integer division, e.g. level
	 * 45 of scale 50 gives 90. Returns null when there is no intent or either extra is missing.
	 */
	public static Integer getLoad(Context context) {
		
		Integer load = null;
		
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        if (level != -1 && scale != -1) {
            load = level * 100 / scale;
        }

        return load;
	}
	
	/**
	 * True for charging or full; with no battery intent the status stays -1, which matches
	 * neither.
	 */
	public static Boolean isCharging(Context context) {
		
	    int estado = -1; 
	    
	    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        
        if (batteryStatus != null) {
        	estado = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        }
            
	    return estado == BatteryManager.BATTERY_STATUS_CHARGING || estado == BatteryManager.BATTERY_STATUS_FULL;
	}
	
	/**
	 * Returns null when not charging, or when plugged in by anything other than AC or USB.
	 */
	public static BatteryChargeMethod getChargingMethod(Context ctx) {

		BatteryChargeMethod chargeMethod = null;
		
		if (isCharging(ctx)) {
		
			int conexion = -1;
	        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	        Intent batteryStatus = ctx.registerReceiver(null, ifilter);
	        if (batteryStatus != null) {
	        	conexion = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
	        }
	        
	        if (conexion == BatteryManager.BATTERY_PLUGGED_AC) {
	        	chargeMethod = BatteryChargeMethod.AC;
	        }
	        
	        else if (conexion == BatteryManager.BATTERY_PLUGGED_USB) {
	        	chargeMethod = BatteryChargeMethod.USB;
	        }
		}
		
		return chargeMethod;
	}
	
	/**
	 * Checks that some activity handles the power-usage intent before starting it, since
	 * startActivity throws when none does; returns whether the screen was started.
	 */
	public static Boolean showAppStatistics(Context context) {
		Intent intentBatteryUsage = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
		ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intentBatteryUsage, 0);
		boolean isIntentSafe = resolveInfo != null;
		if (isIntentSafe) {
			context.startActivity(intentBatteryUsage);
		}
		return isIntentSafe;
	}
	
}
