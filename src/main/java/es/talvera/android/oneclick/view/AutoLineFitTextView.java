package es.talvera.android.oneclick.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.TextView;

import es.talvera.android.oneclick.R;

/**
 * TextView that shrinks its text size until the text fits within the line count set by the first
 * styleable attribute. Zero, the default, turns fitting off.
 */
public class AutoLineFitTextView extends TextView{

	private int mMaxCustomLines = 0;

	public AutoLineFitTextView(Context context) {
		super(context);
		setSingleLine(false);
	}

	public AutoLineFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadFromAttrs(context, attrs);
	}

	public AutoLineFitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadFromAttrs(context, attrs);
	}

	private void loadFromAttrs(Context context, AttributeSet attrs) {
		setSingleLine(false);
		if (attrs != null){
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AutoLineFitTextView , 0, 0);

			try {
				mMaxCustomLines = ta.getInteger(R.styleable.AutoLineFitTextView_maxCustomLines, 0);
				if(mMaxCustomLines > 0){
					// Lifts the normal line cap so the layout reports every line, and onMeasure
					// can compare that count with mMaxCustomLines.
					setMaxLines(Integer.MAX_VALUE);
				}
			} finally {
				ta.recycle();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Layout layout = getLayout();
		// shrink the text by one sp and measure again while it takes more lines than allowed and
		// is above 1 sp
		if (mMaxCustomLines > 0 && layout != null) {
			final int lineCount = layout.getLineCount();
			if (lineCount > mMaxCustomLines && getTextSize() > Resources.getSystem().getDisplayMetrics().scaledDensity){

				DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

				// getTextSize() is in pixels, and dividing by scaledDensity gives sp for
				// setTextSize, minus 1 sp. For example, 42 px at scaledDensity 3 is 14 sp, which
				// becomes 13 sp.
				setTextSize(getTextSize() / metrics.scaledDensity - 1.0f);
				// measure() calls onMeasure again, so shrinking repeats one sp at a time until the
				// line count fits or the text is down to 1 sp.
				measure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}
}
