package es.talvera.android.oneclick.util.valoracion;

/**
 * Interfaz general para las valoracion.
 * 
 * @see ValoracionFactory
 *
 */
public interface Valoracion {

	/**
	 * Ejecuta el banner de valoracion si procede.
	 * 
	 * Si la aplicacion ha sido valorada ya o el usuario elgio la opcion de no mostrar nuca mas el banner no se implementara.<br/>
	 * Si el programador implementa el {@code ValoracionAppListener} recibirá una notificación para saber si ha sido valorada la aplicación.
	 * 
	 * @see ValoracionAppListener
	 */
	public void execute();
}
