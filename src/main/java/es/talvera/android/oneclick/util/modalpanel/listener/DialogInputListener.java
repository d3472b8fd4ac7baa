package es.talvera.android.oneclick.util.modalpanel.listener;

/**
 * Listener para capturar el click del ModalPanelInput.
 * 
 * Esta interfaz debe ser implementada por la Activity para que sea notificada.
 * 
 * @see ModalPanelInput
 *
 */
public interface DialogInputListener {
	
	/**
	 * Metodo de callback al pulsa el boton Aceptar.
	 * 
	 * @param option Nombre del text del option seleccionado.
	 * @param input Texto introducido por el usuario.
	 */
	public void onDialogInputClick(String option, String input);

}
