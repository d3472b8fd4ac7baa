/*
 * Click callbacks the host activity implements for the interference list adapter.
 */
package es.talvera.android.oneclick.activity.wifitools.medidorinterf.listener;

public interface OnMedidorInterf4V2ClickListener {

	void onChangeClick(String band);

	void onStopClick();

}
