package es.talvera.android.oneclick.util.valoracion.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import es.talvera.android.oneclick.util.valoracion.listener.ValoracionAppListener;

/**
 * Implementación para el banner de valoración en las diagnosis correctas.
 * 
 * @see Valoracion
 * @see ValoracionBase
 *
 */
public class ValoracionDiagnosisOK extends ValoracionBase {

	/**
	 * Constructor por defecto.
	 * 
	 * @param context Context.
	 */
	public ValoracionDiagnosisOK(Context context) {
		super(context);
	}

	@Override
	protected void concreteExecute() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads and writes the same channel counter key as ValoracionChannel, so both triggers
		// advance one shared count.
		Integer counterChannel = sp.getInt("valoracionapp_counter_channel", 0);
		Integer counterFuture = sp.getInt("valoracionapp_counter_future", 0);
		
		// Incrementando contador "para siempre" de diagnosis OK
		sp.edit().putInt("valoracionapp_counter_channel", ++counterChannel).commit();
		
		// Ahora mostramos el panel
		counterFuture *= (2 * 3); 
		// The threshold is 6 times the "later" count, or 2 when that count is 0: 0 gives 2, 1
		// gives 6, 2 gives 12. Only an exact match shows the banner.
		counterFuture = counterFuture == 0 ? 2 : counterFuture;
	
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
