/*
 * A network carried by a WiFi interface. The BSSID is stored without colons, and the security type
 * text is classified as open, WEP or either one (low).
 */
package es.talvera.android.oneclick.pojo.schamanws;

public class SSID {

    private Integer id;
    private String uniqueId;
    private String bssid;
    private String ssid;
    private Boolean enabled;
    private String secType;
    private String passwd;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        // For example, "AA:BB:CC:DD:EE:FF" is stored as "AABBCCDDEEFF"; null is kept as null.
        this.bssid = bssid != null ? bssid.replace(":", "") : bssid;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getSecType() {
        return secType;
    }

    public void setSecType(String secType) {
        this.secType = secType;
    }

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    public boolean isSecurityOpen() {
        // True only for the whole word "abierta" in any letter case.
        return this.secType != null && "abierta".equalsIgnoreCase(secType);
    }

    public boolean isSecurityWEP() {
        // A substring test after upper-casing, so any type text containing "wep" in any case
        // counts.
        return this.secType != null && secType.toUpperCase().contains("WEP");
    }

    public boolean isSecurityLow() {
        return this.isSecurityOpen() || this.isSecurityWEP();
    }
}
