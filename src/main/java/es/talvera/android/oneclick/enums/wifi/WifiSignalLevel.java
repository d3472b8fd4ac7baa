/*
 * Maps an integer signal level from 0 to 5 onto six named levels, and gives a display name for
 * each.
 */
package es.talvera.android.oneclick.enums.wifi;

/**
 * Enum que define la intensidad de WiFi con la que se encuentra
 * el terminal.
 */
public enum WifiSignalLevel {

    /**
     * Declaration order matches the integer levels, so ordinal() equals the level passed to
     * getInstance.
     */
    Muy_mala, Mala, Pobre, Normal, Buena, Excelente;

    public static WifiSignalLevel getInstance(Integer signalLevel) {

        WifiSignalLevel returned = null;

        // Null, or any value outside 0 to 5 such as 6 or -1, returns null.
        if(signalLevel != null) {

            switch(signalLevel) {
                case 0:
                    returned = WifiSignalLevel.Muy_mala;
                    break;
                case 1:
                    returned = WifiSignalLevel.Mala;
                    break;
                case 2:
                    returned = WifiSignalLevel.Pobre;
                    break;
                case 3:
                    returned = WifiSignalLevel.Normal;
                    break;
                case 4:
                    returned = WifiSignalLevel.Buena;
                    break;
                case 5:
                    returned = WifiSignalLevel.Excelente;
                    break;
            }

        }

        return returned;
    }

    public String getName() {
        // Underscores become spaces, so Muy_mala yields "Muy mala".
        return name().replace("_", " ");
    }

}
