/*
 * Sets a view's background from a drawable resource, using setBackground on API 16 and later and
 * setBackgroundDrawable below that.
 */
package es.talvera.android.oneclick.util;

import android.os.Build;
import android.view.View;

public class CompatUtils {
	
	@SuppressWarnings("deprecation")
	public static void setBackground(View v, int resId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		    v.setBackground(v.getResources().getDrawable(resId));
		} else {
		    v.setBackgroundDrawable(v.getResources().getDrawable(resId));
		}
	}
	
}
