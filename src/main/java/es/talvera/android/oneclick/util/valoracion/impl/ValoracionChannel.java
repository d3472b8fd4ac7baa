package es.talvera.android.oneclick.util.valoracion.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import es.talvera.android.oneclick.util.valoracion.listener.ValoracionAppListener;

/**
 * Implementación para el banner de valoración por número de canal.
 * 
 * @see Valoracion
 * @see ValoracionBase
 *
 */
public class ValoracionChannel extends ValoracionBase {

	/**
	 * Constructor por defecto.
	 * 
	 * @param context Context.
	 */
	public ValoracionChannel(Context context) {
		super(context);
	}

	@Override
	protected void concreteExecute() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Counts channel uses across runs. writeState removes this key when the user answers the
		// banner.
		Integer counterChannel = sp.getInt("valoracionapp_counter_channel", 0);
		Integer counterFuture = sp.getInt("valoracionapp_counter_future", 0);
		
		// Incrementando contador "para siempre" de canal cogida
		sp.edit().putInt("valoracionapp_counter_channel", ++counterChannel).commit();
		
		// Ahora mostramos el panel
		counterFuture *= 3; 
		// The threshold is 3 times the "later" count, or 1 when that count is 0. So it shows on
		// the 1st channel, after one "later" on the 3rd, and after two on the 6th.
		counterFuture = counterFuture == 0 ? 1 : counterFuture;
	
		// Exact match only. Once the counter passes the threshold, the banner stays hidden until
		// writeState resets it.
		if (counterChannel.equals(counterFuture)) {
			// Mostrando panel
			showPanel();
		} else {
			// Estamos diciendo que no ha sido valorada (si la activity implementa el listener)
			if (context instanceof ValoracionAppListener) {
				((ValoracionAppListener) context).onValoracionFinishAppListener(false);
			}
		}
	}

}
