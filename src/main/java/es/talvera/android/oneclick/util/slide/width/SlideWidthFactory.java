package es.talvera.android.oneclick.util.slide.width;

import android.app.Activity;
import android.os.Build;
import android.widget.LinearLayout;

/**
 * Fabrica de establecedores del ancho del panel lateral.
 *
 */
public abstract class SlideWidthFactory {
	
	/**
	 * Obtine la instancia correcta de SlideWidth.
	 * 
	 * @param activity Activity con el panel lateral.
	 * @param slide El panel lateral.
	 * @param apiLevel Nivel de API de Android.
	 * @return Una instancia de SlideWidth.
	 */
	public static SlideWidth getInstance(Activity activity, LinearLayout slide, int apiLevel) {
		SlideWidth slideWidth;
		
		// API level 13 is the split point: 13 and above get SlideWidthGe13, anything lower gets
		// SlideWidthLt13 with the deprecated Display width.
		if (apiLevel >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			slideWidth = new SlideWidthGe13(activity, slide);
		} else {
			slideWidth = new SlideWidthLt13(activity, slide);
		}
		
		return slideWidth;
	}

}
