/*
 * Lays out a horizontal row of bar columns, one per integer passed to setBars. Each column stacks
 * a coloured bar, a one-pixel black baseline and its 1-based index. A bar's height grows with its
 * value while its top margin shrinks by the same amount, so all bar bottoms line up. The first
 * column also carries a thin black vertical axis, and edit mode previews 14 zero-valued bars.
 */
package es.talvera.android.oneclick.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class VerticalBarsView extends LinearLayout {

    /**
     * These are sizes before ScreenUtils.getPixels: value v gives height v*10+5, and the margin
     * 105 − height keeps margin plus height at 105. Value 3 gives height 35 and margin 70; value
     * 10 gives margin 0, and larger values give a negative margin.
     */
    private static final Integer BAR_BASE_HEIGHT = 5;
    private static final Integer BAR_STEP_HEIGHT = 10;

    public VerticalBarsView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VerticalBarsView(final Context context) {
        super(context);
        init();
    }

    private void init() {
        if (isInEditMode()) {
            final List<Integer> bars = new ArrayList<>();

            for (int i = 1; i < 15; i++) {
                bars.add(0);
            }

            setBars(bars);
        }
    }


    /**
     * Rebuilds all children on each call. Each bar's width is the screen width less the axis
     * width, 2 per bar of right spacing and 16 more, divided by the bar count, so an empty list
     * throws ArithmeticException.
     */
    public void setBars(final List<Integer> bars) {
        removeAllViews();

        // The axis width is floored at one pixel so it never shrinks to zero; the baseline uses
        // the same floor.
        Integer widthAvailable = ScreenUtils.getScreenWidthInPixel(getContext())
                - (ScreenUtils.getPixels(getContext(), 1) >= 1 ? ScreenUtils.getPixels(getContext(), 1) : 1)
                - bars.size() * ScreenUtils.getPixels(getContext(), 2)
                - ScreenUtils.getPixels(getContext(), 16);

        final Integer width = widthAvailable / bars.size();

        for (int i = 0; i < bars.size(); i++) {
            Integer bar = bars.get(i);
            final Integer height = bar * BAR_STEP_HEIGHT + BAR_BASE_HEIGHT;
            final Integer marginTop = BAR_STEP_HEIGHT * 10 + BAR_BASE_HEIGHT - height;

            // Get color
            Integer color;
            if (!isInEditMode()) {
                // Value bands: below 3 green, 3–5 yellow, 6–7 orange, 8 and up red; edit mode uses
                // Color.GREEN instead of resource colours.
                if (bar < 3) {
                    color = getResources().getColor(R.color.green);
                } else if (bar >= 3 && bar < 6) {
                    color = getResources().getColor(R.color.yellow);
                } else if (bar >= 6 && bar < 8) {
                    color = getResources().getColor(R.color.orange);
                } else {
                    color = getResources().getColor(R.color.red);
                }
            } else {
                color = Color.GREEN;
            }


            final LinearLayout view = new LinearLayout(getContext());
            view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            view.setOrientation(VERTICAL);

            final LayoutParams params = (LayoutParams) view.getLayoutParams();
            // The first column gets no top margin. Instead, its bar container holds the
            // full-height axis line and applies the margin to the coloured bar inside. That bar is
            // narrowed by the axis width, so the column keeps the same total width.
            if (i == 0) {
                params.setMargins(0, 0, 0, 0);
            } else {
                params.setMargins(0, ScreenUtils.getPixels(getContext(), marginTop), 0, 0);
            }
            view.setLayoutParams(params);

            final LinearLayout barra = new LinearLayout(getContext());
            if (i == 0) {
                LayoutParams layoutParams = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, ScreenUtils.getPixels(getContext(), 2), 0);
                barra.setLayoutParams(layoutParams);

                final LinearLayout sep = new LinearLayout(getContext());
                sep.setLayoutParams(new LayoutParams((ScreenUtils.getPixels(getContext(), 1) >= 1 ? ScreenUtils.getPixels(getContext(), 1) : 1), ScreenUtils.getPixels(getContext(), marginTop) + ScreenUtils.getPixels(getContext(), height)));
                sep.setBackgroundColor((!isInEditMode() ? getResources().getColor(R.color.black) : Color.BLACK));
                final LinearLayout aBar = new LinearLayout(getContext());
                Integer aBarWidth = width - (ScreenUtils.getPixels(getContext(), 1) >= 1 ? ScreenUtils.getPixels(getContext(), 1) : 1);
                LayoutParams barParams = new LayoutParams(aBarWidth, ScreenUtils.getPixels(getContext(), height));
                barParams.setMargins(0, ScreenUtils.getPixels(getContext(), marginTop), 0, 0);
                aBar.setLayoutParams(barParams);
                aBar.setBackgroundColor(color);
                barra.addView(sep);
                barra.addView(aBar);
            } else {
                barra.setBackgroundColor(color);
                LayoutParams layoutParams = new LayoutParams(width, ScreenUtils.getPixels(getContext(), height));
                layoutParams.setMargins(0, 0, ScreenUtils.getPixels(getContext(), 2), 0);
                barra.setLayoutParams(layoutParams);
            }

            final LinearLayout separador = new LinearLayout(getContext());
            separador.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                    (ScreenUtils.getPixels(getContext(), 1) >= 1 ? ScreenUtils.getPixels(getContext(), 1) : 1)));

            separador.setBackgroundColor(!isInEditMode() ? getResources().getColor(R.color.black) : Color.BLACK);

            final TextView text = new TextView(getContext());
            text.setGravity(Gravity.CENTER);
            // setTextSize(float) takes sp.
            text.setTextSize(10);
            text.setText(String.valueOf(i + 1));
            text.setTextColor(!isInEditMode() ? getResources().getColor(R.color.black) : Color.BLACK);

            view.addView(barra);
            view.addView(separador);
            view.addView(text);

            addView(view);
        }

    }
}
