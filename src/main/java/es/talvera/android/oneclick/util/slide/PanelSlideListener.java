package es.talvera.android.oneclick.util.slide;

/**
 * Interfaz para informar de la apertura y cierre de la barra lateral.
 *
 */
public interface PanelSlideListener {

	/**
	 * El slide ha sido cerrado.
	 */
	public void closeSlide();

	/**
	 * El slide ha sido abierto.
	 */
	public void openSlide();

}
