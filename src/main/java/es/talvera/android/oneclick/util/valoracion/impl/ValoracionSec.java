package es.talvera.android.oneclick.util.valoracion.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import es.talvera.android.oneclick.util.valoracion.listener.ValoracionAppListener;

/**
 * Implementación para el banner de valoración por números de segundo aproximados.
 * 
 * @see Valoracion
 * @see ValoracionBase
 *
 */
public class ValoracionSec extends ValoracionBase {
	
	/**
	 * Constructor por defecto.
	 * 
	 * @param context Context.
	 */
	public ValoracionSec(Context context) {
		super(context);
	}

	@Override
	protected void concreteExecute() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The counter is written back on every run, and only writeState clears it.
		Integer counterSec = sp.getInt("valoracionapp_counter_sec", 0);
		Integer counterFuture = sp.getInt("valoracionapp_counter_future", 0);
		
		// Incrementando contador "para siempre" de segundos aproximados
		sp.edit().putInt("valoracionapp_counter_sec", ++counterSec).commit();
		
		// Ahora mostramos el panel
		counterFuture *= 3; 
		// The threshold is 3 times the "later" count, or 1 when that count is 0, so it shows on
		// the 1st run, then the 3rd, then the 6th.
		counterFuture = counterFuture == 0 ? 1 : counterFuture;
		// equals compares the Integer values, whereas == would compare boxed references and could
		// fail above the small cached range.
		if (counterSec.equals(counterFuture)) {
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
