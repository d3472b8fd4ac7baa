/*
 * Two severity types, high and low, in that declaration order.
 */
package es.talvera.android.oneclick.enums.schamanws;

public enum SeverityType {

    high, low;

}
