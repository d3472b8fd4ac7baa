/*
 * Adds two hooks to WebView. getContentWidth returns the protected horizontal scroll range as the
 * content width. An optional single listener is told of every scroll after WebView's own handling.
 */
package es.talvera.android.oneclick.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that exposes its content width and reports scroll changes.
 */
public class SliderWebView extends WebView {

    /**
     * Only one listener is held: setting another replaces it, and null turns the callback off.
     */
    private OnScrollChangedCallback onScrollChangedCallback;

    public SliderWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the width of the page content, in pixels.
     */
    public int getContentWidth() {
        return computeHorizontalScrollRange();
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
        this.onScrollChangedCallback = onScrollChangedCallback;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The super call runs first, so the view's scroll state is updated before the listener
        // gets the new left and top offsets.
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangedCallback != null) {
            onScrollChangedCallback.onScroll(l, t);
        }
    }

    /**
     * Callback for scroll changes.
     */
    public interface OnScrollChangedCallback {
        void onScroll(int l, int t);
    }

}
