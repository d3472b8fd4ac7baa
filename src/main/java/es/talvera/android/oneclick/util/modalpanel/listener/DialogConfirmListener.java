package es.talvera.android.oneclick.util.modalpanel.listener;

/**
 * Listener para capturar el click del ModalPanelConfirm.
 * 
 * Esta interfaz debe ser implementada por la Activity para que sea notificada.
 * 
 * @see ModalPanelConfirm
 *
 */
public interface DialogConfirmListener {
	
	/**
	 * Metodo de callback al pulsar un boton del panel.
	 * 
	 * @param option Numero del option pulsado.
	 * @param checked {@code true} si el check aparece seleccionado; {@code false} en caso contrario.
	 */
	public void onDialogConfirmClick(Integer option, Boolean checked);

}
