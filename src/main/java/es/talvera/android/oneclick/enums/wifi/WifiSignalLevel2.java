package es.talvera.android.oneclick.enums.wifi;

import es.talvera.android.oneclick.util.Constants;

public enum WifiSignalLevel2 {

    EXCELENTE, BUENO, REGULAR, MALO;

    /**
     * @param rssi Signal strength in dBm
     * @return WifiSignalLevel2 depending on the rssi value.
     */
    public static WifiSignalLevel2 getInstance(int rssi) {
        // Thresholds are checked from strongest down. For example, -60 dBm is BUENO, -70 is
        // REGULAR and -71 is MALO.
        return rssi >= Constants.RSSI_EXCELENTE ? EXCELENTE : rssi >= Constants.RSSI_BUENO ? BUENO : rssi >= Constants.RSSI_REGULAR ? REGULAR : MALO;
    }

}
