package es.talvera.android.oneclick.enums.battery;

/**
 * Enum with all the available ways of charging a battery.
 */
public enum BatteryChargeMethod {

    /**
     * Declaration order fixes ordinal() and compareTo, so reordering changes both.
     */
    AC, USB;

}
