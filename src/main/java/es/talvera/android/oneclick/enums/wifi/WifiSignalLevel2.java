package es.talvera.android.oneclick.enums.wifi;

public enum WifiSignalLevel2 {

    EXCELENTE, BUENO, REGULAR, MALO;

    /**
     * @param rssi Signal strength in dBm
     * @return WifiSignalLevel2 depending on the rssi value.
     */
    public static WifiSignalLevel2 getInstance(int rssi) {
        // Thresholds are checked from strongest down. For example, -60 dBm is BUENO, -70 is
        // REGULAR and -71 is MALO.
        return rssi >= -55 ? EXCELENTE : rssi >= -65 ? BUENO : rssi >= -70 ? REGULAR : MALO;
    }

}
