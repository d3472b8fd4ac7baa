/*
 * Builds a bar chart out of nested LinearLayouts whose bars are one pixel wide. setPoints turns a
 * list of dp heights into pixel columns, interpolating between consecutive values so each point
 * spans a fixed number of columns, then pads with zero-height columns up to a fixed total. Each
 * column is a vertical layout holding a coloured bar and a thin black baseline, and the first
 * column also carries a full-height black axis line. Every call removes and rebuilds all child
 * views.
 */
package es.talvera.android.oneclick.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class HorizontalLineView extends LinearLayout {

	/**
	 * The screen width is divided by this count to get the number of columns each point spans.
	 */
	public static final Integer TOTAL_POINTS = 30;

	public HorizontalLineView(Context context) {
		super(context);
		init();
	}

	public HorizontalLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Only the layout preview gets sample data: ten points of 50 dp.
		if (isInEditMode()) {
			List<Integer> points = new ArrayList<Integer>();
			for (int i = 0; i < 10; i++) {
				points.add(50);
			}
			this.setPoints(points);
		}
	}

	public void setPoints(List<Integer> points) {
		removeAllViews();

		// Screen width minus a one-pixel axis (at least 1 px) and 16 dp.
		Integer widthAvailable = ScreenUtils.getScreenWidthInPixel(getContext()) - (ScreenUtils.getPixels(getContext(), 1) >= 1 ? ScreenUtils.getPixels(getContext(), 1) : 1) - ScreenUtils.getPixels(getContext(), 16);
		// Integer division: with 1080 px, 3 px per dp, 1080 - 3 - 48 = 1029 px, and 1029 / 30 = 34
		// columns per point.
		Integer width = widthAvailable / TOTAL_POINTS;
		List<Integer> pointsToDrawInPixel = new ArrayList<Integer>();
		for (int i = 0; i < points.size(); i++) {
			// add first point
			Integer currentPointInPixel = ScreenUtils.getPixels(getContext(), points.get(i));
			pointsToDrawInPixel.add(currentPointInPixel);

			// The last point, or every point when width is 1 or less, gets a single column with no
			// interpolation.
			if (i < points.size() - 1 && width > 1) {
				// complete the point step space with next steps
				Integer nextPointInPixel = ScreenUtils.getPixels(getContext(), points.get(i + 1));
				Integer stepsNumber = width - 1;
				for (int j = 0; j < stepsNumber; j++) {
					// Dividing the remaining gap by the remaining steps spreads the rounding, so
					// the final step lands exactly on the next point: a gap of 10 over 3 steps
					// gives 3, then 7/2 rounds to 4, then 3/1 = 3.
					Integer stepInPixel = (int) Math.round(((nextPointInPixel)  - (currentPointInPixel) ) / ((double) stepsNumber - j));
					currentPointInPixel = currentPointInPixel + stepInPixel;
					pointsToDrawInPixel.add(currentPointInPixel);
				}
			}
		}
		// Pads to (TOTAL_POINTS - 1) * width + 1 columns, which is 987 when width is 34; 30 input
		// points fill this exactly, and a negative count adds nothing.
		Integer blanks = ((TOTAL_POINTS - 1) * width) + 1 - pointsToDrawInPixel.size();
		for(int i = 0; i < blanks; i++) {
			pointsToDrawInPixel.add(0);
		}
		Integer heightMaxInPixel = ScreenUtils.getPixels(getContext(), 100);

		for (int i = 0; i < pointsToDrawInPixel.size(); i++) {
			Integer heightInPixel = pointsToDrawInPixel.get(i);
			// The top margin puts the bottom of each bar on a 100 dp baseline; heights above 100
			// dp give a negative margin.
			Integer marginTopInPixel = heightMaxInPixel - heightInPixel;

			LinearLayout view = new LinearLayout(getContext());
			view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			view.setOrientation(LinearLayout.VERTICAL);
			LayoutParams params = (LayoutParams) view.getLayoutParams();
			// The first column's container gets no margin; instead, its bar takes the offset as
			// its own margin beside the full-height axis line.
			if (i == 0) {
				params.setMargins(0, 0, 0, 0);
			} else {
				params.setMargins(0, marginTopInPixel, 0, 0);
			}
			view.setLayoutParams(params);

			LinearLayout barra = new LinearLayout(getContext());
			if (i == 0) {
				LayoutParams params1 = new LayoutParams(1, LayoutParams.WRAP_CONTENT);
				params1.setMargins(0, 0, 0, 0);
				barra.setLayoutParams(params1);

				// generate the vertical axis line
				LinearLayout sep = new LinearLayout(getContext());
				sep.setLayoutParams(new LayoutParams(1, heightMaxInPixel));
				sep.setBackgroundColor(!isInEditMode() ? getResources().getColor(R.color.black) : Color.BLACK);

				// generate the bar item
				LinearLayout aBar = new LinearLayout(getContext());
				LayoutParams barParams = new LayoutParams(1, heightInPixel);
				barParams.setMargins(0, marginTopInPixel, 0, 0);
				aBar.setLayoutParams(barParams);
				aBar.setBackgroundColor(!isInEditMode() ? getResources().getColor(R.color.medidor_senyal_chart) : Color.GREEN);
				barra.addView(sep);
				barra.addView(aBar);
			} else {
				barra.setBackgroundColor(!isInEditMode() ? getResources().getColor(R.color.medidor_senyal_chart) : Color.GREEN);
				LayoutParams barParams = new LayoutParams(1, heightInPixel);
				barParams.setMargins(0, 0, 0, 0);
				barra.setLayoutParams(barParams);
			}

			LinearLayout separador = new LinearLayout(getContext());
			// The baseline under each column is 1 dp tall, at least 1 px.
			LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.getPixels(getContext(), 1) >= 1 ? ScreenUtils.getPixels(getContext(), 1) : 1);
			separador.setLayoutParams(param);
			separador.setBackgroundColor(!isInEditMode() ? getResources().getColor(R.color.black) : Color.BLACK);

			view.addView(barra);
			view.addView(separador);

			addView(view);


		}
	}

}
