package es.talvera.android.oneclick.util.valoracion.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import es.talvera.android.oneclick.util.valoracion.listener.ValoracionAppListener;

/**
 * Nueva implementacion del banner de valoracion.
 * <ul>
 * 	<li>Mostrar al renderizado de la tercera cogida.</li>
 *  <li>Mostrar al renderizado de la octava cogida.</li>
 *  <li>Mostrar al renderizado de las dieciseis cogidas.</li>
 * </ul>
 * 
 * <b>Futuro:</b> Mostrar al mismo ritmo que "Ver más tarde :)".
 * 
 *
 */
public class ValoracionNueva extends ValoracionBase {
	// Ritmo base de "Ver mas tarde :)"
	private int[] counterValues = { 3, 8, 16 };

	/**
	 * Constructor por defecto.
	 * 
	 * @param context Context.
	 */
	public ValoracionNueva(Context context) {
		super(context);
	}

	@Override
	protected void concreteExecute() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		int counterSec = sp.getInt("valoracionapp_counter_sec", 0);
		// The "later" count selects the threshold: 0 gives 3, 1 gives 8, and 2 or more stays at 16
		// through Math.min. Counting restarts after each showing.
		int counterFuture = sp.getInt("valoracionapp_counter_future", 0);
		// Se incrementa porque estamos en una nueva cogida
		counterSec++;
		
		// Ya podemos mostrar el panel?
		if (counterSec == counterValues[Math.min(counterFuture, counterValues.length - 1)]) {
			// Mostrando panel
			sp.edit().putInt("valoracionapp_counter_sec", 0).commit();
			// The counter is set to 0 before showing. Answering "later" then counts toward the
			// next, larger threshold from zero, and writeState also removes it on any answer.
			showPanel();
		} else {
			// Guardamos el nuevo contador
			sp.edit().putInt("valoracionapp_counter_sec", counterSec).commit();
			// Estamos diciendo que no ha sido valorada (si la activity implementa el listener)
			if (context instanceof ValoracionAppListener) {
				((ValoracionAppListener) context).onValoracionFinishAppListener(false);
			}
		}
	}

}
