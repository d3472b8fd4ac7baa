package es.talvera.android.oneclick.util.modalpanel.listener;

/**
 * Listener para capturar el click del ModalPanelCheck.
 * 
 * Esta interfaz debe ser implementada por la Activity para que sea notificada.
 * 
 * @see ModalPanelCheck
 *
 */
public interface DialogCheckListener {
	
	/**
	 * Metodo de callback al seleccionar un elemento de la lista.
	 * 
	 * @param nameOption Nombre del text del option seleccionado.
	 * @param checked {@code true}: checked a {@code true}; {@code false} checked a false.
	 */
	public void onDialogCheckClick(String nameOption, Boolean checked);

}
