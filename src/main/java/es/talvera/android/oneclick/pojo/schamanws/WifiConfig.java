package es.talvera.android.oneclick.pojo.schamanws;

import es.talvera.android.oneclick.util.Constants;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Configuración de Wifi.
 *
 * Contiene la información necesaria para mostrar los datos y realizar las acciones sobre
 * el router WiFi
 */
public class WifiConfig {

    private Date timestamp;
    private List<Wifi> wifis;

    /**
     * A new config has no timestamp, so it reports itself as outdated until one is set.
     */
    public WifiConfig() {

        this.wifis = new ArrayList<Wifi>();
        this.clearCache();
    }

    /**
     * Outdated when it was never stamped, holds no wifis, or is older than the timeout. Both sides
     * are in milliseconds, since getTime returns milliseconds.
     */
    public Boolean isOutDated() {
        return this.timestamp == null
                || this.wifis.isEmpty()
                || (new Date().getTime() - timestamp.getTime()) > Constants.WIFICONFIG_CACHE_TIMEOUT.intValue();
    }

    public List<Wifi> getWifis() {
        return wifis;
    }

    public void addWifi(Wifi wifi) {
        this.wifis.add(wifi);
    }

    /**
     * Only the timestamp is cleared. The wifis stay in the list, and addWifi appends to them.
     */
    public void clearCache() {
        this.timestamp = null;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
