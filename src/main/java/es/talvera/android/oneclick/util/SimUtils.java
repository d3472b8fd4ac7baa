/*
 * Maps the platform SIM state onto this app's SimState, one constant per handled case; only five
 * platform states are mapped.
 */
package es.talvera.android.oneclick.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import es.talvera.android.oneclick.enums.sim.SimState;

public abstract class SimUtils {

	/**
	 * The SIM state, or null for states SimState has no constant for (unknown, not ready...).
	 */
	public static SimState getState(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		switch (tm.getSimState()) {
			case TelephonyManager.SIM_STATE_READY:
				return SimState.OK;
			case TelephonyManager.SIM_STATE_ABSENT:
				return SimState.AUSENTE;
			case TelephonyManager.SIM_STATE_PIN_REQUIRED:
				return SimState.REQUIERE_PIN;
			case TelephonyManager.SIM_STATE_PUK_REQUIRED:
				return SimState.REQUIERE_PUK;
			// Any other state, including other lock states, falls through to default and returns
			// null.
			case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
				return SimState.BLOQUEADA;
			default:
				return null;
		}
	}
}
