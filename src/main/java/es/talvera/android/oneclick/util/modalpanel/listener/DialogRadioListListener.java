package es.talvera.android.oneclick.util.modalpanel.listener;

/**
 * Listener para capturar el click del ModalPanelRadioList.
 * 
 * Esta interfaz debe ser implementada por la Activity para que sea notificada.
 * 
 * @see ModalPanelRadioList
 *
 */
public interface DialogRadioListListener {
	
	/**
	 * Metodo de callback al seleccionar un elemento de la lista.
	 * 
	 * @param nameOption Nombre del text del option seleccionado.
	 * @param tag Objeto asociado al texto.
	 */
	public void onDialogRadioListClick(String nameOption, Object tag);

}
