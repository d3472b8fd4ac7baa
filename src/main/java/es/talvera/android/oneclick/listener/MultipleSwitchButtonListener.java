/*
 * Callback with a single no-argument click notification.
 */
package es.talvera.android.oneclick.listener;

public interface MultipleSwitchButtonListener {

    void onMultipleSwitchButtonClick();

}
