package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the flat button of the material-design views library, which no registry
 * serves: a plain platform Button that layouts can declare, showing its android:text.
 */
public class ButtonFlat extends Button {

    /**
     * Draws no ripple, unlike the library's ButtonFlat.
     */
    public ButtonFlat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
