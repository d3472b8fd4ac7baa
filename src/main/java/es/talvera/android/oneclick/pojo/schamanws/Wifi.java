/*
 * One radio interface of a router: its MAC, band, channel and limits, the SSIDs it carries, the
 * security types it accepts and the actions that can be run on it. The lists are filled one entry
 * at a time through the add methods. findActionById turns a base action id into this band's
 * variant before searching, and findSsidActionById first fills in an SSID's id. findSsidByUniqueId
 * searches the SSIDs.
 */
package es.talvera.android.oneclick.pojo.schamanws;

import java.util.ArrayList;
import java.util.List;

public class Wifi {

    private String mac;
    private String band;
    private Boolean enabled;
    private Integer channel;
    private Boolean secReadable;
    private Boolean passwdRedeable;
    private Integer maxSsids;
    private List<SecType> secTypes;
    private List<SSID> ssids;
    private List<Action> actions;

    public Wifi() {
        this.secTypes = new ArrayList<SecType>();
        this.ssids = new ArrayList<SSID>();
        this.actions = new ArrayList<Action>();
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getBand() {
        return band;
    }

    public void setBand(String band) {
        this.band = band;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Integer getChannel() {
        return channel;
    }

    public Boolean getPasswdRedeable() {
        return passwdRedeable;
    }

    public void setPasswdRedeable(Boolean passwdRedeable) {
        this.passwdRedeable = passwdRedeable;
    }

    public void setChannel(Integer channel) {
        this.channel = channel;
    }

    public void addSsid(SSID ssid) {
        this.ssids.add(ssid);
    }

    public List<SSID> getSsids() {
        return ssids;
    }

    public Integer getMaxSsids() {
        return maxSsids;
    }

    public void setMaxSsids(Integer maxSsids) {
        this.maxSsids = maxSsids;
    }

    public void addSectType(SecType secType) {
        this.secTypes.add(secType);
    }

    public List<SecType> getSecTypes() {
        return secTypes;
    }

    public void addAction(Action action) {
        this.actions.add(action);
    }

    public List<Action> getActions() {
        return actions;
    }

    public Boolean getSecReadable() {
        return secReadable;
    }

    public void setSecReadable(Boolean secReadable) {
        this.secReadable = secReadable;
    }

    public Action findSsidActionById(SSID ssid, String actionId) {

        // Every uppercase "X" is replaced with the SSID's numeric id: "setX" with id 3 becomes
        // "set3". A null id gives "setnull".
        String ssidActionId = actionId.replace("X", String.valueOf(ssid.getId()));

        return this.findActionById(ssidActionId);
    }

    public Action findActionById(String actionId) {

        Action result = null;

        // Only a band equal to "2.4", in any case, keeps the id as given. Any other band,
        // including null, looks up the "_5" variant: "reboot" becomes "reboot_5".
        String checkId = "2.4".equalsIgnoreCase(this.getBand()) ? actionId : actionId + "_5";

        // Crea el objeto a comprobar
        Action actionToCheck = new Action();
        actionToCheck.setId(checkId);

        // Busca el objeto en la lista
        int actionIndex = this.actions.indexOf(actionToCheck);

        // Si se ha encontrado se devuelve
        if(actionIndex >= 0)
            result = this.actions.get(actionIndex);

        return result;
    }

    /**
     * The argument must not be null, because it is the receiver of equalsIgnoreCase. The match
     * ignores case, the first matching SSID is returned, and the result is null when there is no
     * match.
     */
    public SSID findSsidByUniqueId(String ssidUniqueId) {

        SSID result = null;

        if(this.getSsids() != null) {
            for (SSID currentSsid : this.getSsids()) {
                if (ssidUniqueId.equalsIgnoreCase(currentSsid.getUniqueId())) {
                    result = currentSsid;
                    break;
                }
            }
        }

        return result;
    }
}
