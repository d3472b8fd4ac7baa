/*
 * Feeds a single-choice dialog list of user login services. Each row is a checked text showing one
 * service's descriptor, and it is checked when its position equals the selectedIndex held by
 * DialogRadioListAdapter. getSelectedValue maps that same index back to the service object.
 */
package es.talvera.android.oneclick.activity.login.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.pojo.loginws.UserLoginService;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.util.modalpanel.adapter.DialogRadioListAdapter;

import java.util.List;

/**
 * Adapter mostrado en forma de dialog para seleccionar un servicio de login de usuario
 * de entre una lista de elementos.
 * 
 */
public class LoginAdapter extends DialogRadioListAdapter {
	/**
	 * Services shown, in row order; when the list is null, getCount reports zero rows.
	 */
	private List<UserLoginService> userLoginServices;
	
	public LoginAdapter(Integer selectedIndex, List<UserLoginService> userLoginServices) {
		super(selectedIndex);
		this.userLoginServices = userLoginServices;
	}
	
	/**
	 * Devuelve el valor seleccionado.
	 * @return Devuelve el valor seleccionado.
	 */
	@Override
	public Object getSelectedValue() {
		// With no selection this yields null; otherwise the index must lie within the list, e.g.
		// index 1 returns the second service.
		return this.selectedIndex != null ? userLoginServices.get(selectedIndex) : null;
	}
	
	@Override
	public int getCount() {
		return this.userLoginServices != null ? this.userLoginServices.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the row position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Reuses the recycled row the list hands over, and inflates list_row2 only when none is
        // given.
        View view = convertView;
        
        if (null == view) {
        	view = inflater.inflate(R.layout.list_row2, null);	            
        }
        
        CheckedTextView text = (CheckedTextView) view.findViewById(R.id.listRow2_checked);
        text.setTypeface(Fonts.getInstance(view.getContext()).getVerdanaFont());
        text.setText(this.userLoginServices.get(position).getDescriptor());
        
        // The check state is set in both branches because a recycled view may still carry the
        // check of the row it showed before.
        if (this.selectedIndex != null && this.selectedIndex == position) {
        	text.setChecked(true);
        } else {
        	text.setChecked(false);
        }
        
        return view;
	}

}
