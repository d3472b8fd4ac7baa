package es.talvera.android.oneclick.pojo.medidor;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains the information required for show the scan results on the fragment
 */
public class InterfScanResultsEvent {

    /**
     * SSID identifier
     */
    private String ssid_2_4;

    /**
     * SSID identifier
     */
    private String ssid_5;

    /**
     * Channel of the WiFi, band 2.4
     */
    private String channel_2_4;

    /**
     * Channel of the WiFi, band 5
     */
    private String channel_5;

    /**
     * Whether the histogram is paused
     */
    private Boolean pauseHistogram;

    /**
     * Level of the signal
     */
    private Integer signalLevel_2_4, signalLevel_5;
    /**
     * What conclusion do we have with this signal
     */
    private String signalConclusion_2_4, signalConclusion_5;


    /**
     * All the information about the bars on the histogram in Band 2.4
     */
    List<Integer[]> bars_2_4 = new ArrayList<>();

    /**
     * All the information about the bars on the histogram in Band 5
     */
    List<Integer[]> bars_5 = new ArrayList<>();

    /**
     * Whether to show the Stop button
     */
    private Boolean showStopButton;

    /**
     * Whether to show the Change button
     */
    private Boolean showChangeButton;


    /**
     * Every value is stored exactly as given and returned without copying.
     */
    public String getSsid_2_4() {
        return ssid_2_4;
    }

    public void setSsid_2_4(String ssid_2_4) {
        this.ssid_2_4 = ssid_2_4;
    }

    public String getSsid_5() {
        return ssid_5;
    }

    public void setSsid_5(String ssid_5) {
        this.ssid_5 = ssid_5;
    }

    public String getChannel_2_4() {
        return channel_2_4;
    }

    public void setChannel_2_4(String channel_2_4) {
        this.channel_2_4 = channel_2_4;
    }

    public String getChannel_5() {
        return channel_5;
    }

    public void setChannel_5(String channel_5) {
        this.channel_5 = channel_5;
    }

    /**
     * Boolean fields start as null and must be set before being unboxed.
     */
    public Boolean getPauseHistogram() {
        return pauseHistogram;
    }

    public void setPauseHistogram(Boolean pauseHistogram) {
        this.pauseHistogram = pauseHistogram;
    }

    public Integer getSignalLevel_2_4() {
        return signalLevel_2_4;
    }

    public void setSignalLevel_2_4(Integer signalLevel_2_4) {
        this.signalLevel_2_4 = signalLevel_2_4;
    }

    public Integer getSignalLevel_5() {
        return signalLevel_5;
    }

    public void setSignalLevel_5(Integer signalLevel_5) {
        this.signalLevel_5 = signalLevel_5;
    }

    public String getSignalConclusion_2_4() {
        return signalConclusion_2_4;
    }

    public void setSignalConclusion_2_4(String signalConclusion_2_4) {
        this.signalConclusion_2_4 = signalConclusion_2_4;
    }

    public String getSignalConclusion_5() {
        return signalConclusion_5;
    }

    public void setSignalConclusion_5(String signalConclusion_5) {
        this.signalConclusion_5 = signalConclusion_5;
    }

    /**
     * Returns the live list, so changes made by the caller change this event. It starts empty
     * rather than null.
     */
    public List<Integer[]> getBars_2_4() {
        return bars_2_4;
    }

    /**
     * Replaces the list outright, and null is stored as given.
     */
    public void setBars_2_4(List<Integer[]> bars_2_4) {
        this.bars_2_4 = bars_2_4;
    }

    /**
     * Same rules as the 2.4 band: live list, empty by default.
     */
    public List<Integer[]> getBars_5() {
        return bars_5;
    }

    public void setBars_5(List<Integer[]> bars_5) {
        this.bars_5 = bars_5;
    }

    public Boolean getShowStopButton() {
        return showStopButton;
    }

    public void setShowStopButton(Boolean showStopButton) {
        this.showStopButton = showStopButton;
    }

    public Boolean getShowChangeButton() {
        return showChangeButton;
    }

    public void setShowChangeButton(Boolean showChangeButton) {
        this.showChangeButton = showChangeButton;
    }

}
