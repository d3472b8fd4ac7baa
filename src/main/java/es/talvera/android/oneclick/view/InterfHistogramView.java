/*
 * Paints a horizontal strip of colour gradients over its children. drawHistograma stores an array
 * of colours and invalidates, then dispatchDraw splits the width into equal slices, each fading
 * from its colour to the next. With fewer colours than the chunk count (20, or the histogramChunks
 * attribute), the right part stays unpainted.
 */
package es.talvera.android.oneclick.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import es.talvera.android.oneclick.R;

import java.util.Arrays;

public class InterfHistogramView extends LinearLayout {

	private int chunks = 20;
	private int[] colors;

	public InterfHistogramView(Context context) {
		super(context);
	}

	public InterfHistogramView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadFromAttrs(context, attrs);
	}

	private void loadFromAttrs(Context context, AttributeSet attrs) {
		if (attrs != null){
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.InterfHistogramView , 0, 0);

			try {
				this.chunks 		= ta.getInt(R.styleable.InterfHistogramView_histogramChunks, 20);
			} finally {
				ta.recycle();
			}
		}
	}
	
	public void drawHistograma(int[] colors) {
		this.colors = colors;
		invalidate();
	}
	
	
	@Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (isInEditMode()) {
			// sample colors for the layout preview
			this.colors = new int[] { Color.GREEN, Color.YELLOW, Color.RED };
		}
		if (this.colors != null) {
			int w = getWidth();
			int h = getHeight();
			// The width is split into at least chunks slices: 5 colours in 200 px with 20 chunks
			// gives 10 px slices covering only 50 px.
			int ancho = w / (this.colors.length <= this.chunks ? this.chunks : this.colors.length);
			if (ancho < 1) {
				// With more colours than pixels, only the first w colours are kept and each slice
				// is 1 px wide; the stored array stays trimmed for later draws.
				this.colors = Arrays.copyOf(this.colors, w);
				ancho = w / this.colors.length;
			}
			for (int i = 0; i < this.colors.length; i++) {
				int xInit = ancho * i;
				int xFinish = ancho * (i + 1);
				// Once the colours fill the chunks, the last slice stretches to the right edge to
				// take up the remainder of the division.
				if (this.colors.length >= this.chunks && i == this.colors.length - 1) {
					xFinish = w;
				}
				int c1 = this.colors[i];
				int c2 = i < (this.colors.length - 1) ? this.colors[i + 1] : this.colors[i];
				Paint p = new Paint();
				p.setShader(new LinearGradient(xInit, 0, xFinish, 0, c1, c2, Shader.TileMode.MIRROR));
				canvas.drawRect(xInit, 0, xFinish , h, p);
			}
		}
	}

}
