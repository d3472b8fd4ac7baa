/*
 * A code such as 13 maps through values()[13] to LTE. A code above 20 or below 0 has no constant
 * and indexes out of range.
 */
package es.talvera.android.oneclick.enums.mobiledata;

/**
 * Mobile network types. The ordinal of each constant is the TelephonyManager.NETWORK_TYPE_* value,
 * so the order must not change.
 */
public enum MobileDataNetworkType {

    UNKNOWN,    // 0
    GPRS,       // 1
    EDGE,       // 2
    UMTS,       // 3
    CDMA,       // 4
    EVDO_0,     // 5
    EVDO_A,     // 6
    RTT_1X,     // 7 (NETWORK_TYPE_1xRTT)
    HSDPA,      // 8
    HSUPA,      // 9
    HSPA,       // 10
    IDEN,       // 11
    EVDO_B,     // 12
    LTE,        // 13
    EHRPD,      // 14
    HSPAP,      // 15
    GSM,        // 16
    TD_SCDMA,   // 17
    IWLAN,      // 18
    LTE_CA,     // 19
    NR;         // 20

}
