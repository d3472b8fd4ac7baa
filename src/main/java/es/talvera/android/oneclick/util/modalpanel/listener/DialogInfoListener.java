package es.talvera.android.oneclick.util.modalpanel.listener;

/**
 * Listener para capturar el click del ModalPanelInfo.
 * 
 * Esta interfaz debe ser implementada por la Activity para que sea notificada.
 * 
 * @see ModalPanelInfo
 *
 */
public interface DialogInfoListener {
	
	/**
	 * Metodo de callback al cerrar la ventana de informacion.
	 * @param option Numero del option pulsado.
	 */
	public void onDialogInfoClick(int option);

}
