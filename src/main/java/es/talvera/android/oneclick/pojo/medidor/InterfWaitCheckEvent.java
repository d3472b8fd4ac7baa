/*
 * Immutable band and channel pair, fixed in the constructor, with no setters.
 */
package es.talvera.android.oneclick.pojo.medidor;

public class InterfWaitCheckEvent {

    private String band;
    private String channel;

    public InterfWaitCheckEvent(String band, String channel) {
        this.band = band;
        this.channel = channel;
    }

    public String getBand() {
        return band;
    }

    public String getChannel() {
        return channel;
    }

}
