/*
 * Feeds a ListView with exactly four fixed rows: a title, the signal-level row, a second title and
 * the interference chart row. The caller pushes state through the setters and the histogram
 * controls, and each getView call inflates a fresh row from that state without reusing
 * convertView. Building the signal row also records history: while the histogram is on and not
 * paused, every build appends that row's level colour to the histogram list and may latch the
 * low-signal flag. The stop and change buttons in the chart row report to the optional
 * OnMedidorInterf4V2ClickListener.
 */
package es.talvera.android.oneclick.activity.wifitools.medidorinterf.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.wifitools.medidorinterf.listener.OnMedidorInterf4V2ClickListener;
import es.talvera.android.oneclick.enums.wifi.WifiSignalLevel2;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.util.StringUtils;
import es.talvera.android.oneclick.view.InterfHistogramView;
import es.talvera.android.oneclick.view.VerticalBarsViewV2;

import java.util.ArrayList;
import java.util.List;

public class MedidorInterf4V2ListAdapter extends BaseAdapter {

    // ListView data
    private String signalSsid;
    private Integer signalLevel;
    private String signalBand;
    private String signalChannel;
    private String signalConclusion;
    private String interfText;
    /**
     * Bar data handed as-is to VerticalBarsViewV2 each time the chart row is built.
     */
    List<Integer[]> interfChart;

    // ListView properties
    private Boolean showSignalLevel;
    /**
     * While true, the signal row shows the histogram; initSignalHistogram turns it on and only the
     * constructor sets it false.
     */
    private Boolean drawSignalHistogram;
    /**
     * While paused, the histogram stays visible but no new colours are appended and the low-signal
     * flag is not set.
     */
    private Boolean signalHistogramPause;
    /**
     * One colour per recorded build of the signal row, in order; the histogram draws them as
     * given, so it grows by one bar per recorded rebuild.
     */
    private List<Integer> signalHistogramColors;
    /**
     * Latches true once a bad or missing level is recorded; only the constructor sets it false,
     * and initSignalHistogram does not clear it.
     */
    private Boolean lowSignalPointDrawed;
    private Boolean showInterfStopButton;
    private Boolean showInterfChangeButton;

    // Listener
    private OnMedidorInterf4V2ClickListener listener;

    public MedidorInterf4V2ListAdapter(OnMedidorInterf4V2ClickListener listener) {

        this.listener = listener;

        // Set default property values
        showSignalLevel = true;
        drawSignalHistogram = false;
        signalHistogramPause = false;
        signalHistogramColors = new ArrayList<Integer>();
        lowSignalPointDrawed = false;
        showInterfStopButton = false;
        showInterfChangeButton = false;
    }

    // =====
    // Class methods
    // =====

    public void setSignalLevel(Integer signalLevel) {
        this.signalLevel = signalLevel;
    }

    /**
     * One-way: no method here shows the level and its label again afterwards.
     */
    public void hideSignalLevel() {
        this.showSignalLevel = false;
    }

    public void setSignalSsid(String signalSsid) {
        this.signalSsid = signalSsid;
    }

    public void setSignalBand(String signalBand) {
        this.signalBand = signalBand;
    }

    public void setSignalChannel(String signalChannel) {
        this.signalChannel = signalChannel;
    }

    /**
     * Turns recording on and starts a new empty colour list, discarding earlier history; the
     * low-signal flag keeps its value.
     */
    public void initSignalHistogram() {
        drawSignalHistogram = true;
        signalHistogramColors = new ArrayList<Integer>();
    }

    public void pauseSignalHistogram() {
        this.signalHistogramPause = true;
    }

    public void resumeSignalHistogram() {
        this.signalHistogramPause = false;
    }

    public void setSignalConclusion(String signalConclusion) {
        this.signalConclusion = signalConclusion;
    }

    /**
     * Lets the caller learn whether any recorded reading has been bad or missing since the adapter
     * was created.
     */
    public Boolean isLowSignalPointDrawed() {
        return lowSignalPointDrawed;
    }

    public void setInterfText(String interfText) {
        this.interfText = interfText;
    }

    public void setShowInterfStopButton(Boolean showInterfStopButton) {
        this.showInterfStopButton = showInterfStopButton;
    }

    public void setShowInterfChangeButton(Boolean showInterfChangeButton) {
        this.showInterfChangeButton = showInterfChangeButton;
    }

    public void setInterfChart(List<Integer[]> interfChart) {
        this.interfChart = interfChart;
    }

    // =====
    // Override methods
    // =====

    @Override
    public int getCount() {
        // The count is fixed at four regardless of data; positions 0 to 3 map to the rows built in
        // getView.
        return 4;
    }

    @Override
    public Object getItem(int position) {
        // Rows are not backed by data items, so no item or stable id is exposed.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private View getTitleRow(LayoutInflater inflater, int id) {

        // Inflated without a parent, so each call yields a new detached view.
        View v = inflater.inflate(R.layout.list_row_interf4_v2_title, null);

        TextView text = (TextView) v
                .findViewById(R.id.listRowInterf4V2Title_text);
        text.setTypeface(Fonts.getInstance(v.getContext()).getTrebucBoldFont());
        text.setText(v.getContext().getString(id));

        return v;
    }

    private View getSignalLevel(LayoutInflater inflater) {

        View v = inflater.inflate(R.layout.list_row_interf4_v2_signallevel,
                null);

        // Level label
        TextView textLevel = (TextView) v
                .findViewById(R.id.listRowInterf4V2SignalLevel_dmb);
        textLevel.setTypeface(Fonts
                .getInstance(v.getContext()).getTrebucBoldFont());
        // The number and its label are hidden together once hideSignalLevel has been called.
        textLevel.setVisibility(showSignalLevel ? View.VISIBLE : View.GONE);

        TextView textLevelLabel = (TextView) v
                .findViewById(R.id.listRowInterf4V2SignalLevel_dmbLabel);
        textLevelLabel.setTypeface(Fonts
                .getInstance(v.getContext()).getTrebucBoldFont());
        textLevelLabel.setVisibility(showSignalLevel ? View.VISIBLE : View.GONE);

        // Red is the default and stays for a null or zero level and for any level class not listed
        // in the switch.
        int signalLevelColor = v.getResources().getColor(R.color.red);
        // Null or zero counts as no reading: the text becomes "--", the colour stays red and, when
        // recording, the low-signal flag is set.
        if (signalLevel != null && signalLevel != 0) {

            textLevel.setText(String.valueOf(signalLevel));

            switch (WifiSignalLevel2.getInstance(signalLevel)) {
                case EXCELENTE:
                case BUENO:
                    signalLevelColor = v.getResources().getColor(
                            R.color.green);
                    break;
                case REGULAR:
                    signalLevelColor = v.getResources().getColor(
                            R.color.yellow);
                    break;
                case MALO: {
                    signalLevelColor = v.getResources().getColor(
                            R.color.orange);

                    // A MALO level latches the low-signal flag only while the histogram is
                    // recording.
                    if (drawSignalHistogram && !signalHistogramPause)
                        lowSignalPointDrawed = true;
                    break;
                }
            }
        } else {
            textLevel.setText("--");

            if (drawSignalHistogram && !signalHistogramPause)
                lowSignalPointDrawed = true;
        }
        textLevel.setTextColor(signalLevelColor);
        textLevelLabel.setTextColor(signalLevelColor);

        // Each recording build appends exactly one colour; for example, three builds with a BUENO,
        // a missing and a MALO level append green, red and orange.
        if (drawSignalHistogram && !signalHistogramPause)
            signalHistogramColors.add(signalLevelColor);

        // Texts
        TextView text = (TextView) v.findViewById(R.id.listRowInterf4V2SignalLevel_NivelSsid);
        text.setTypeface(Fonts.getInstance(v.getContext()).getVerdanaFont());
        // #SSID# becomes a bold block with a line break before the SSID, for example MyNet gives
        // <b><br/>MyNet</b>; without an SSID it becomes an empty <b></b>.
        final String ssid = v.getResources().getString(R.string.activityWTMedidor4V2_NivelRed).
                replace("#SSID#", "<b>" + (StringUtils.hasText(signalSsid) ? "<br/>" + signalSsid : "") + "</b>");
        text.setText(Html.fromHtml(ssid));

        text = (TextView) v.findViewById(R.id.listRowInterf4V2SignalLevel_NivelBanda);
        text.setTypeface(Fonts.getInstance(v.getContext()).getVerdanaFont());
        // The band gets a Ghz suffix, for example 5 becomes <b>5Ghz</b>.
        final String band = v.getResources().getString(R.string.activityWTMedidor4V2_NivelBanda).
                replace("#BAND#", "<b>" + (StringUtils.hasText(signalBand) ? signalBand + "Ghz" : "") + "</b>");
        text.setText(Html.fromHtml(band));

        text = (TextView) v.findViewById(R.id.listRowInterf4V2SignalLevel_NivelCanal);
        text.setTypeface(Fonts.getInstance(v.getContext()).getVerdanaFont());
        final String channel = v.getResources().getString(R.string.activityWTMedidor4V2_NivelCanal).
                replace("#CHANNEL#", "<b>" + (StringUtils.hasText(signalChannel) ? signalChannel : "") + "</b>");
        text.setText(Html.fromHtml(channel));

        // Histogram
        int[] colors = new int[signalHistogramColors.size()];
        // Copied into a primitive array for drawHistograma, while the list itself is kept for
        // later appends.
        for (int i = 0; i < signalHistogramColors.size(); i++)
            colors[i] = signalHistogramColors.get(i);

        InterfHistogramView histograma = (InterfHistogramView) v
                .findViewById(R.id.listRowInterf4V2SignalLevel_histogram);

        // Draw histograma
        if (drawSignalHistogram) {
            // Drawn even while paused, using the colours recorded so far.
            histograma.setVisibility(View.VISIBLE);
            histograma.drawHistograma(colors);
        } else
            histograma.setVisibility(View.GONE);

        // Conclusion
        TextView conclusion = (TextView) v
                .findViewById(R.id.listRowInterf4V2SignalLevel_conclusion);
        conclusion.setTypeface(Fonts.getInstance(v.getContext()).getVerdanaFont());
        conclusion.setText(signalConclusion);
        // The conclusion row is shown only when StringUtils.hasText accepts the text.
        conclusion.setVisibility(StringUtils.hasText(signalConclusion) ? View.VISIBLE
                : View.GONE);

        return v;
    }

    private View getInterfChart(LayoutInflater inflater) {

        View v = inflater.inflate(R.layout.list_row_interf4_v2_interfchart, null);

        VerticalBarsViewV2 interfChartView = (VerticalBarsViewV2) v
                .findViewById(R.id.listRowInterf4V2Interf_chart);
        interfChartView.setBars(interfChart);

        // Texts
        TextView text = (TextView) v.findViewById(R.id.listRowInterf4V2Interf_text);
        text.setTypeface(Fonts.getInstance(v.getContext()).getVerdanaFont());
        // With no interference text, the view is hidden instead of showing an empty line.
        if (StringUtils.hasText(interfText)) {
            text.setVisibility(View.VISIBLE);
            text.setText(interfText);
        } else
            text.setVisibility(View.GONE);

        Button bStop = (Button) v.findViewById(R.id.listRowInterf4V2Interf_buttonStop);
        bStop.setTypeface(Fonts.getInstance(v.getContext()).getVerdanaBoldFont());
        // Visibility follows the flag at build time, so changing it takes effect only when this
        // row is built again.
        bStop.setVisibility(showInterfStopButton ? View.VISIBLE : View.GONE);
        bStop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (listener != null)
                    listener.onStopClick();
            }
        });

        Button bChange = (Button) v.findViewById(R.id.listRowInterf4V2Interf_buttonChange);
        bChange.setTypeface(Fonts.getInstance(v.getContext()).getVerdanaBoldFont());
        bChange.setVisibility(showInterfChangeButton ? View.VISIBLE : View.GONE);
        bChange.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // signalBand is read when the button is clicked, not when the row was built, so it
                // reports the band most recently set.
                if (listener != null)
                    listener.onChangeClick(signalBand);
            }
        });

        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // v stays null only for positions outside 0 to 3, which the ListView does not request
        // because getCount returns 4.
        View v = null;

        switch (position) {
            case 0:
                v = getTitleRow(inflater, R.string.activityWTMedidor4V2_NivelTitle);
                break;
            case 1:
                v = getSignalLevel(inflater);
                break;
            case 2:
                v = getTitleRow(inflater, R.string.activityWTMedidor4V2_InterfTitle);
                break;
            case 3:
                v = getInterfChart(inflater);
                break;
        }

        return v;
    }
}
