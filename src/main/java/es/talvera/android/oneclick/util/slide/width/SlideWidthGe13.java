/*
 * Sizes the side panel as a percentage of the display width, read through Display.getSize. The
 * activity's default display is read on each setWidth call, and only the panel's existing layout
 * params object is changed.
 */
package es.talvera.android.oneclick.util.slide.width;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import es.talvera.android.oneclick.util.Constants;

/**
 * Estrablecedor del ancho de la barra lateral para Android 3.2 en adelante.
 *
 */
public class SlideWidthGe13 implements SlideWidth{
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
	public SlideWidthGe13(Activity activity, LinearLayout slide) {
		this.activity = activity;
		this.slide = slide;
	}
	
	@Override
	public void setWidth() {
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		// If the display reports a width of 0 or less, the panel keeps its current layout width.
		if (size.x > 0) {
			ViewGroup.LayoutParams lp = slide.getLayoutParams();
			// The width is multiplied before dividing, so integer division loses less than one
			// pixel. For example, with a percentage of 75 and a 1080-pixel display, the panel gets
			// 1080 * 75 / 100 = 810. The params object is changed in place.
			lp.width = size.x * Constants.SLIDE_PERCENTAGE.intValue() / 100;
		}
	}

}
