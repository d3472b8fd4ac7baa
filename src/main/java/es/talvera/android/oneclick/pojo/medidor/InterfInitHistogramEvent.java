/*
 * Carries no data; the type of the instance is the whole message.
 */
package es.talvera.android.oneclick.pojo.medidor;

public class InterfInitHistogramEvent {
    public InterfInitHistogramEvent() {
        // intentionally blank
    }
}
