/*
 * Holds the recommended channels for each band as ready-to-show strings, a flag per band for
 * whether it is already optimally configured, and whether a change button should show.
 */
package es.talvera.android.oneclick.pojo.medidor;

/**
 * Contains the information required for show the recommended channels in the fragment
 */
public class InterfRecChannelsEvent {

    private String channels_2_4;
    private String channels_5;
    /**
     * The boxed flags are null until set, and unboxing an unset flag into a boolean throws
     * NullPointerException.
     */
    private Boolean isOptimalConfigurated_2_4;
    private Boolean isOptimalConfigurated_5;
    private Boolean showChangeButton;

    public String getChannels_2_4() {
        return channels_2_4;
    }

    public void setChannels_2_4(String channels_2_4) {
        this.channels_2_4 = channels_2_4;
    }

    public String getChannels_5() {
        return channels_5;
    }

    public void setChannels_5(String channels_5) {
        this.channels_5 = channels_5;
    }

    public Boolean getIsOptimalConfigurated_2_4() {
        return isOptimalConfigurated_2_4;
    }

    public void setIsOptimalConfigurated_2_4(Boolean isOptimalConfigurated_2_4) {
        this.isOptimalConfigurated_2_4 = isOptimalConfigurated_2_4;
    }

    public Boolean getIsOptimalConfigurated_5() {
        return isOptimalConfigurated_5;
    }

    public void setIsOptimalConfigurated_5(Boolean isOptimalConfigurated_5) {
        this.isOptimalConfigurated_5 = isOptimalConfigurated_5;
    }

    public Boolean getShowChangeButton() {
        return showChangeButton;
    }

    public void setShowChangeButton(Boolean showChangeButton) {
        this.showChangeButton = showChangeButton;
    }
}
