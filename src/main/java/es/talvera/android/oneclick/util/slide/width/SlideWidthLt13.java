package es.talvera.android.oneclick.util.slide.width;

import android.app.Activity;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import es.talvera.android.oneclick.util.Constants;

/**
 * Estrablecedor del ancho de la barra lateral para Android 3.1 hacia atras.
 * 
 *
 */
public class SlideWidthLt13 implements SlideWidth{
	// Activity
	private Activity activity;
	// Panel lateral
	private LinearLayout slide;
	
	/**
	 * Constructor por defecto.
	 * 
	 * @param activity Activity que contiene la barra lateral.
	 * @param slide Panel lateral.
	 */
	public SlideWidthLt13(Activity activity, LinearLayout slide) {
		this.activity = activity;
		this.slide = slide;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void setWidth() {
		Display display = activity.getWindowManager().getDefaultDisplay(); 
		
		// If the display reports a width of 0 or less, the panel keeps its current layout width.
		if (display.getWidth() > 0) {
			ViewGroup.LayoutParams lp = slide.getLayoutParams();
			// Multiplied before dividing so integer division keeps the percentage, e.g. 480 px at
			// 80 gives 384 px.
			lp.width = display.getWidth() * Constants.SLIDE_PERCENTAGE.intValue() / 100;
		}
	}

}
