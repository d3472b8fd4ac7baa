/*
 * Describes one scanned network: BSSID, SSID, channel and signal level. Identity rests on the
 * BSSID alone, ignoring case, so setLevel can update the level without changing equality or hash.
 */
package es.talvera.android.oneclick.pojo.medidor;

import java.util.Locale;

public class NetworkScanned {

    private String BSSID;
    private String SSID;

    private Integer channel;
    private Integer level;

    public NetworkScanned(String BSSID, String SSID, Integer channel, Integer level) {
        this.BSSID = BSSID;
        this.SSID = SSID;
        this.channel = channel;
        this.level = level;
    }

    public String getBSSID() {
        return BSSID;
    }

    public String getSSID() {
        return SSID;
    }

    public Integer getChannel() {
        return channel;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NetworkScanned)) return false;

        NetworkScanned that = (NetworkScanned) o;

        // Compares BSSIDs only: "AA:BB" equals "aa:bb", two null BSSIDs are equal, and a null
        // never equals a non-null one.
        return !(BSSID != null ? !BSSID.equalsIgnoreCase(that.BSSID) : that.BSSID != null);

    }

    @Override
    public int hashCode() {
        // case-insensitive, consistent with equals
        return BSSID != null ? BSSID.toLowerCase(Locale.ROOT).hashCode() : 0;
    }
}
