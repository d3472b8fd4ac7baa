/*
 * A SlidingPaneLayout whose swipe sliding can be switched off. Touch interception is granted only
 * when sliding is enabled, the parent wants to intercept, and swipe interception is not disabled.
 * An open pane is the exception and still intercepts while swipe sliding is disabled. Exceptions
 * thrown by the parent touch handlers are absorbed and reported as not intercepted or not handled.
 */
package es.talvera.android.oneclick.view;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DisableSlidingPaneLayout extends SlidingPaneLayout {

	private boolean slidingEnable;
	private boolean disableInterception;

	public DisableSlidingPaneLayout(Context context) {
		super(context);
		disableInterception = false;
	}

	public DisableSlidingPaneLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		disableInterception = false;
	}

	public DisableSlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		disableInterception = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean interceptTap = false;
		try{
			interceptTap = super.onInterceptTouchEvent(ev);
		}catch (ArrayIndexOutOfBoundsException e){}
		// slidingEnable starts false, so nothing is intercepted until setSlidingEnable(true) is
		// called.
		return slidingEnable && (isOpen() || !disableInterception) && interceptTap;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = false;
		try{
			handled = super.onTouchEvent(ev);
		}catch (Throwable t){}
		return handled;
	}

	public void setSlidingEnable(boolean slidingEnable){
		this.slidingEnable = slidingEnable;
	}

	public void disableSwipeSliding(){
		disableInterception = true;
	}

	public void enableSwipeSliding(){
		disableInterception = false;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}

}
