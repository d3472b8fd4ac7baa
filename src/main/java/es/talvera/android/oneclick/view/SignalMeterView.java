/*
 * Draws a line chart of up to 23 signal readings over four stacked horizontal bands, with a legend
 * column on the left. drawGraph must run once the view has margin layout parameters. It sizes the
 * chart from the screen width minus the view's own margins, fills the shared gap, x, y and colour
 * fields, and adds a background RelativeLayout holding the four legend rows. dispatchDraw then
 * paints band dividers, stems, points and a gradient polyline over those children from the same
 * fields. Colours, legend texts and text size come from XML attributes read in the two-argument
 * constructor.
 */
package es.talvera.android.oneclick.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.enums.wifi.WifiSignalLevel2;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.util.ScreenUtils;

import java.util.List;

import static es.talvera.android.oneclick.util.Constants.RSSI_BUENO;
import static es.talvera.android.oneclick.util.Constants.RSSI_EXCELENTE;
import static es.talvera.android.oneclick.util.Constants.RSSI_MAX;
import static es.talvera.android.oneclick.util.Constants.RSSI_MIN;
import static es.talvera.android.oneclick.util.Constants.RSSI_REGULAR;

public class SignalMeterView extends LinearLayout {

    // Constantes
    public static final Integer GRAPH_POINTS = 23;
    /**
     * Chart height as a percentage of its width, applied in drawGraph: a 1000 px wide chart is 650
     * px tall.
     */
    private static final Integer PERCENTAGE_HEIGHT = 65;
    /**
     * Percentage of the width reserved on the left for legend text; drawLegend sizes the labels
     * with it and calculateXPositions keeps the points to its right.
     */
    private static final Integer PERCENTAGE_WIDTH_LEGEND = 20;


    /**
     * Set only by drawGraph and zero until then.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Heights of the four bands from top (gap1) to bottom (gap4); they always sum to viewHeight,
     * and both the legend rows and the divider lines are placed from them.
     */
    private int gap1Height;
    private int gap2Height;
    private int gap3Height;
    private int gap4Height;
    /**
     * Per-point pixel coordinates and colours indexed 0..GRAPH_POINTS-1; a null yPositions entry
     * marks a missing reading that both draw passes skip, and colors is filled in step with it.
     */
    private Integer[] xPositions;
    private Integer[] yPositions;
    private Integer[] colors;

    //Atributos
    private int backgroundColor;
    private int legendTextColor;
    private int legendLineColor;
    private String legend1Text;
    private String legend2Text;
    private String legend3Text;
    private String legend4Text;
    private int legendTextSize;
    private int pointLineColor;
    private int point1Color;
    private int point2Color;
    private int point3Color;
    private int point4Color;

    /**
     * Attributes are not read here, so colours stay 0 (transparent), legend texts stay null and
     * the text size stays 0.
     */
    public SignalMeterView(Context context) {
        super(context);
    }

    public SignalMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadFromAttrs(context, attrs);
    }

    private void loadFromAttrs(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Each colour falls back to white or black when its attribute is absent;
            // legendTextSize defaults to 10 and is later applied in sp.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SignalMeterView, 0, 0);
            try {

                this.backgroundColor = typedArray.getColor(R.styleable.SignalMeterView_smv00_backgroundColor, Color.WHITE);

                this.legendTextColor = typedArray.getColor(R.styleable.SignalMeterView_smv01_legendTextColor, Color.BLACK);
                this.legendLineColor = typedArray.getColor(R.styleable.SignalMeterView_smv02_legendLineColor, Color.BLACK);
                this.legend1Text = typedArray.getString(R.styleable.SignalMeterView_smv03_legendText1);
                this.legend2Text = typedArray.getString(R.styleable.SignalMeterView_smv04_legendText2);
                this.legend3Text = typedArray.getString(R.styleable.SignalMeterView_smv05_legendText3);
                this.legend4Text = typedArray.getString(R.styleable.SignalMeterView_smv06_legendText4);
                this.legendTextSize = typedArray.getInt(R.styleable.SignalMeterView_smv07_legendTextSize, 10);


                this.pointLineColor = typedArray.getColor(R.styleable.SignalMeterView_smv08_pointStemColor, Color.BLACK);
                this.point1Color = typedArray.getColor(R.styleable.SignalMeterView_smv09_point1Color, Color.BLACK);
                this.point2Color = typedArray.getColor(R.styleable.SignalMeterView_smv10_point2Color, Color.BLACK);
                this.point3Color = typedArray.getColor(R.styleable.SignalMeterView_smv11_point3Color, Color.BLACK);
                this.point4Color = typedArray.getColor(R.styleable.SignalMeterView_smv12_point4Color, Color.BLACK);

            } finally {
                // Recycled in finally so the TypedArray goes back even if a lookup throws.
                typedArray.recycle();
            }

        }
    }

    /**
     * Draws the three dividers at the cumulative band boundaries; with bands of 163, 163, 163 and
     * 161 px they sit at y = 163, 326 and 489, and the bottom edge gets no line.
     */
    private void drawLegendLines(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(legendLineColor);

        int y1 = gap1Height;
        int y2 = gap1Height + gap2Height;
        int y3 = gap1Height + gap2Height + gap3Height;

        canvas.drawLine(0, y1, viewWidth, y1, paint);
        canvas.drawLine(0, y2, viewWidth, y2, paint);
        canvas.drawLine(0, y3, viewWidth, y3, paint);
    }

    /**
     * Builds one RelativeLayout per band, each as tall as its gap and chained BELOW the previous
     * one by id, so the rows stack exactly between the divider lines; each row holds a vertically
     * centred label 20% of the chart wide.
     */
    private void drawLegend(RelativeLayout parent) {

        for (int i = 0; i < 4; i++) {
            RelativeLayout.LayoutParams layoutParams;
            RelativeLayout contenedor = new RelativeLayout(getContext());
            String legendTextString = "";

            switch (i) {
                case 0:
                    // These ids must be set because each later row's BELOW rule points at the row
                    // above it.
                    contenedor.setId(R.id.medidor_señal_graph_leyenda_excelente);
                    layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, gap1Height);
                    contenedor.setLayoutParams(layoutParams);
                    legendTextString = legend1Text;
                    break;
                case 1:
                    contenedor.setId(R.id.medidor_señal_graph_leyenda_buena);
                    layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, gap2Height);
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.medidor_señal_graph_leyenda_excelente);
                    contenedor.setLayoutParams(layoutParams);
                    legendTextString = legend2Text;
                    break;
                case 2:
                    contenedor.setId(R.id.medidor_señal_graph_leyenda_regular);
                    layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, gap3Height);
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.medidor_señal_graph_leyenda_buena);
                    contenedor.setLayoutParams(layoutParams);
                    legendTextString = legend3Text;
                    break;
                case 3:
                    contenedor.setId(R.id.medidor_señal_graph_leyenda_mala);
                    layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, gap4Height);
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.medidor_señal_graph_leyenda_regular);
                    contenedor.setLayoutParams(layoutParams);
                    legendTextString = legend4Text;
                    break;
            }

            final TextView legendText = new TextView(getContext());
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(viewWidth * PERCENTAGE_WIDTH_LEGEND / 100, LinearLayout.LayoutParams.MATCH_PARENT);
            legendText.setLayoutParams(layoutParam);
            legendText.setText(legendTextString);
            legendText.setGravity(Gravity.CENTER_VERTICAL);
            legendText.setTextColor(legendTextColor);
            legendText.setTypeface(Fonts.getInstance(getContext()).getVerdanaFont());
            legendText.setTextSize(TypedValue.COMPLEX_UNIT_SP, legendTextSize);


            contenedor.addView(legendText);
            parent.addView(contenedor);
        }
    }

    /**
     * For each present point, draws a stem from the bottom edge up to one pixel below the point,
     * then the point in its band colour; a point lying on the bottom edge gets no stem.
     */
    private void drawPoints(Canvas canvas) {
        Paint paint = new Paint();

        for (int i = 0; i < GRAPH_POINTS; i++) {

            if (yPositions == null || yPositions[i] == null) {
                continue;
            }

            int yPos = yPositions[i];
            if (yPos != viewHeight) {
                paint.setColor(pointLineColor);
                canvas.drawLine(xPositions[i], viewHeight, xPositions[i], yPos + 1, paint);
            }
            paint.setColor(colors[i]);
            canvas.drawPoint(xPositions[i], yPos, paint);
        }
    }

    /**
     * Joins consecutive points with 3 px segments whose gradient runs from one point's colour to
     * the next, so a segment crossing bands blends between them; a pair with either end missing is
     * skipped, leaving a gap in the line.
     */
    private void drawPointsLine(Canvas canvas) {
        Paint paint = new Paint();

        for (int i = 0; i < GRAPH_POINTS - 1; i++) {
            if (yPositions == null || yPositions[i] == null || yPositions[i + 1] == null) {
                continue;
            }

            int color0 = colors[i];
            int color1 = colors[i + 1];
            LinearGradient linearGradient = new LinearGradient(xPositions[i], yPositions[i], xPositions[i + 1], yPositions[i + 1], color0, color1, Shader.TileMode.MIRROR);
            paint.setShader(linearGradient);
            paint.setStrokeWidth(3.0f);
            canvas.drawLine(xPositions[i], yPositions[i], xPositions[i + 1], yPositions[i + 1], paint);
        }
    }

    /**
     * The first three bands are rounded quarters and the last takes the remainder so the total
     * matches; for 650 px, round(162.5) = 163 three times and 650 − 489 = 161.
     */
    private void calculateGaps() {
        gap1Height = (int) Math.round(viewHeight / 4.0);
        gap2Height = (int) Math.round(viewHeight / 4.0);
        gap3Height = (int) Math.round(viewHeight / 4.0);
        gap4Height = viewHeight - gap1Height - gap2Height - gap3Height;
    }

    /**
     * Spreads the points evenly over the right 80% of the width, aligned to the right edge. For
     * viewWidth 1000, xGap = 800 / 23 = 34 (integer division) and x0 = 1000 − 782 = 218, so x runs
     * 218, 252 … 966, and the truncated remainder pushes the first point past the 200 px legend
     * column.
     */
    private void calculateXPositions() {

        xPositions = new Integer[GRAPH_POINTS];

        int xGap = (viewWidth - (viewWidth * PERCENTAGE_WIDTH_LEGEND) / 100) / GRAPH_POINTS;
        int x0 = viewWidth - (GRAPH_POINTS * xGap);

        for (int i = 0; i < GRAPH_POINTS; i++) {
            xPositions[i] = x0 + i * xGap;
        }
    }

    /**
     * Maps each reading to a colour and a y inside the band chosen by its WifiSignalLevel2 level.
     * A null or empty array, a null entry, or any index beyond the array's length leaves a null
     * entry that the draw passes treat as a gap. Readings past index 22 are ignored.
     */
    private void calculateYPositions(Integer[] values) {

        colors = new Integer[GRAPH_POINTS];
        yPositions = new Integer[GRAPH_POINTS];

        if (values == null || values.length == 0) {
            for (int i = 0; i < GRAPH_POINTS; i++) {
                colors[i] = null;
                yPositions[i] = null;
            }
            return;
        }

        for (int i = 0; i < GRAPH_POINTS; i++) {

            if (i >= values.length || values[i] == null) {
                colors[i] = null;
                yPositions[i] = null;
                continue;
            }
            // Clamping keeps the point inside the chart; it rewrites the array built in drawGraph,
            // not the caller's list.
            if (values[i] > RSSI_MAX) {
                values[i] = RSSI_MAX;
            }
            if (values[i] < RSSI_MIN) {
                values[i] = RSSI_MIN;
            }
            WifiSignalLevel2 level = WifiSignalLevel2.getInstance(values[i]);
            switch (level) {
                case EXCELENTE:
                    colors[i] = point1Color;
                    // perct is the reading's offset within the band's RSSI span as a percentage,
                    // computed in int arithmetic, so it is a whole number before widening. y is
                    // the band's bottom edge minus that share of the band height: perct 40 in a
                    // 163 px top band gives round(65.2) = 65, so y = 163 − 65 = 98.
                    int rssiDif = Math.abs(RSSI_EXCELENTE) - Math.abs(RSSI_MAX);
                    double perct = (Math.abs(RSSI_EXCELENTE) + values[i]) * 100 / rssiDif;
                    int height = (int) Math.round(gap1Height * perct / 100);
                    yPositions[i] = gap1Height - height;
                    break;
                // Lower bands use the same scheme, with the cumulative bottom edge of the band as
                // base and the span between this band's constant and the one above it.
                case BUENO:
                    colors[i] = point2Color;
                    rssiDif = Math.abs(RSSI_BUENO) - Math.abs(RSSI_EXCELENTE);
                    perct = (Math.abs(RSSI_BUENO) + values[i]) * 100 / rssiDif;
                    height = (int) Math.round(gap2Height * perct / 100);
                    yPositions[i] = gap1Height + gap2Height - height;
                    break;
                case REGULAR:
                    colors[i] = point3Color;
                    rssiDif = Math.abs(RSSI_REGULAR) - Math.abs(RSSI_BUENO);
                    perct = (Math.abs(RSSI_REGULAR) + values[i]) * 100 / rssiDif;
                    height = (int) Math.round(gap3Height * perct / 100);
                    yPositions[i] = gap1Height + gap2Height + gap3Height - height;
                    break;
                case MALO:
                    colors[i] = point4Color;
                    rssiDif = Math.abs(RSSI_MIN) - Math.abs(RSSI_REGULAR);
                    perct = (Math.abs(RSSI_MIN) + values[i]) * 100 / rssiDif;
                    height = (int) Math.round(gap4Height * perct / 100);
                    yPositions[i] = gap1Height + gap2Height + gap3Height + gap4Height - height;
                    break;


            }
        }
    }

    /**
     * Rebuilds the chart for the given readings and clears earlier children first, so repeated
     * calls replace the background and legend. values must be non-null and the layout params must
     * be MarginLayoutParams, or the call throws. The width comes from the screen, not from
     * measurement.
     */
    public void drawGraph(List<Integer> values) {

        removeAllViews();

        int leftmargin = ((ViewGroup.MarginLayoutParams) this.getLayoutParams()).leftMargin;
        int rightmargin = ((ViewGroup.MarginLayoutParams) this.getLayoutParams()).rightMargin;

        viewWidth = ScreenUtils.getScreenWidthInPixel(getContext()) - leftmargin - rightmargin;
        viewHeight = (viewWidth * PERCENTAGE_HEIGHT) / 100;

        // Gaps must come first, since the y positions and the legend row heights read them.
        calculateGaps();
        calculateXPositions();
        calculateYPositions(values.toArray(new Integer[values.size()]));

        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
        relativeLayout.setLayoutParams(params);
        relativeLayout.setBackgroundColor(backgroundColor);
        drawLegend(relativeLayout);

        addView(relativeLayout);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // super runs first so the background and legend children are painted beneath the chart;
        // the polyline is drawn last, over the points, and none of this is drawn in edit mode.
        super.dispatchDraw(canvas);
        if (!isInEditMode()) {
            drawLegendLines(canvas);
            drawPoints(canvas);
            drawPointsLine(canvas);
        }
    }
}
