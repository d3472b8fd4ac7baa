package es.talvera.android.oneclick.util.valoracion;

import android.content.Context;

import es.talvera.android.oneclick.enums.valoracionapp.ValoracionAppFrom;
import es.talvera.android.oneclick.util.valoracion.impl.ValoracionNueva;

/**
 * Clase fabrica de instancias.
 * 
 * @see Valoracion
 *
 */
public class ValoracionFactory {
	
	/**
	 * Crea una instancia de {@code Valoracion}.
	 * 
	 * @param context Context.
	 * @param from Lugar desde donde se ejecuta el banner.
	 * @return Instancia compleata o null en caso de que no haya sido encontrada.
	 */
	public static Valoracion getInstance(Context context, ValoracionAppFrom from) {
		Valoracion valoracion = null;
		
		// All three sources map to ValoracionNueva, and any other value returns null, so callers
		// must check. A null from throws NullPointerException at the switch.
		switch (from) {
			case CHANGE_SEC: 
			case CHANGE_CHANNEL: 
			case DIAGNOSIS_OK: 
				valoracion = new ValoracionNueva(context); break;
		}
		
		return valoracion;
	}

}
