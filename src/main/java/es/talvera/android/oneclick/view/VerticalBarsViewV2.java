/*
 * A variant of the bar row in which each entry is a pair: element 0 is the label printed under the
 * bar, and element 1 the value that sets its height and colour. The width is split into equal
 * slots, each holding a narrow centred bar over a one-pixel baseline and the label. Every column
 * uses the same top-margin scheme, so bar bottoms align. Edit mode previews 14 zero bars labelled
 * 1 to 14.
 */
package es.talvera.android.oneclick.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class VerticalBarsViewV2 extends LinearLayout {

    private static final Integer BAR_BASE_HEIGHT = 5;
    private static final Integer BAR_STEP_HEIGHT = 10;
    private static final Integer BAR_WIDTH = 5;

    public VerticalBarsViewV2(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VerticalBarsViewV2(final Context context) {
        super(context);
        init();
    }

    private void init() {
        if (isInEditMode()) {
            final List<Integer[]> bars = new ArrayList<>();

            for (int i = 1; i < 15; i++) {
                bars.add(new Integer[]{ i, 0 });
            }

            setBars(bars);
        }
    }

    public void setBars(final List<Integer[]> bars) {
        removeAllViews();

        // Null or empty input leaves the view empty, which also keeps the slot division below from
        // dividing by zero.
        if ((bars == null) || (bars.isEmpty())) {
            return;
        }


        Integer widthInteriorChart = ScreenUtils.getScreenWidthInPixel(getContext());

        // Own margins are subtracted only outside edit mode, and the cast requires
        // LinearLayout.LayoutParams.
        if (!isInEditMode()) {
            widthInteriorChart = widthInteriorChart
                    - ((LinearLayout.LayoutParams) getLayoutParams()).leftMargin
                    - ((LinearLayout.LayoutParams) getLayoutParams()).rightMargin;
        }

        // Example: 1000 px over 14 bars gives 71 px slots; if getPixels returns 15 for the bar,
        // the margins are 28 on each side, and 28 + 15 + 28 = 71. A bar that would not fit fills
        // its slot with no margin.
        final Integer widthBar = widthInteriorChart / bars.size();
        Integer widthVisibleBar = ScreenUtils.getPixels(getContext(), BAR_WIDTH);
        Integer marginBar = (widthBar - widthVisibleBar) / 2;

        if (widthVisibleBar >= widthBar) {
            widthVisibleBar = widthBar;
            marginBar = 0;
        }

        for (int i = 0; i < bars.size(); i++) {
            Integer bar = bars.get(i)[1];
            // Same mapping as the first bar view: height v*10+5 and margin 105 − height, both
            // passed through getPixels, so margin plus height stays at 105.
            final Integer height = bar * BAR_STEP_HEIGHT + BAR_BASE_HEIGHT;
            final Integer marginTop = BAR_STEP_HEIGHT * 10 + BAR_BASE_HEIGHT - height;

            // Get color
            Integer color;
            if (!isInEditMode()) {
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
            params.setMargins(0, ScreenUtils.getPixels(getContext(), marginTop), 0, 0);
            view.setLayoutParams(params);

            final LinearLayout barra = new LinearLayout(getContext());
            barra.setBackgroundColor(color);
            LayoutParams layoutParams = new LayoutParams(widthVisibleBar, ScreenUtils.getPixels(getContext(), height));
            layoutParams.setMargins(marginBar, 0, marginBar, 0);
            barra.setLayoutParams(layoutParams);

            final LinearLayout separador = new LinearLayout(getContext());
            separador.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.getPixels(getContext(), 1)));

            separador.setBackgroundColor(!isInEditMode() ? getResources().getColor(R.color.black) : Color.BLACK);

            final TextView text = new TextView(getContext());
            text.setGravity(Gravity.CENTER);
            // Label size is given in dip here, not the default sp.
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 7);
            text.setText(String.valueOf(bars.get(i)[0]));
            text.setTextColor(!isInEditMode() ? getResources().getColor(R.color.black) : Color.BLACK);

            view.addView(barra);
            view.addView(separador);
            view.addView(text);

            addView(view);
        }
    }
}
