package es.talvera.android.oneclick.util.slide.width;

/**
 * Interfaz para estrablecer el ancho del panel lateral.
 * 
 * @see SlideWidthLt13
 * @see SlideWidthGe13
 * 
 */
public interface SlideWidth {
	
	/**
	 * Metodo para establecer el ancho del panel lateral.
	 */
	public void setWidth();

}
