package es.talvera.android.oneclick.enums.wifi;

/**
 * Enum que define todos los estados posibles de WiFi.
 */
public enum WifiState {

    /**
     * Declaration order fixes ordinal(). CONNECTED_CAPTIVE is last, after DISCONNECTING.
     */
    DISABLED, ENABLING, ENABLED, DISABLING,
    DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING,

    // Connected behind a captive portal
    CONNECTED_CAPTIVE;
}
