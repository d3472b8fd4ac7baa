/*
 * Callback for a clicked input row, passing the row's view, its Input and its position.
 */
package es.talvera.android.oneclick.activity.diagnosis.listener;

import android.view.View;

import es.talvera.android.oneclick.pojo.schamanws.Input;

public interface InputRowListener {
	void onInputRowClick(final View rowClicked, Input input, Integer position);
}
