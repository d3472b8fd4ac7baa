/*
 * Compares two MAC address strings by a middle slice only.
 */
package es.talvera.android.oneclick.util;

public abstract class MacUtils {

    public static boolean isEqualToMac(String mac1, String mac2) {
        if (StringUtils.hasText(mac1) && StringUtils.hasText(mac2)) {
            // Characters 2 to 9, case-insensitively: "AA:bb:cc:dd:ee:ff" gives ":bb:cc:d"; empty
            // or null input returns false.
            final String middleMac1 = mac1.substring(2, 10);
            final String middleMac2 = mac2.substring(2, 10);

            return middleMac1.equalsIgnoreCase(middleMac2);
        } else {
            return false;
        }
    }
}
