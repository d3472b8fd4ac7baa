/*
 * Backs a list of rows, each with a label and a switch, built from the first Wifi entry of the
 * session's wifi config. With no SSIDs a single row is shown, and its switch is bound to the
 * action with id "wifi_enable". Otherwise there is one row per SSID, and its switch is bound to
 * that SSID's enable or disable action, whichever fits its current state. A toggle stores the row
 * view, position and action in the adapter's fields, then either opens a confirmation panel with
 * the action's warning or calls the switch listener directly. Callers read that selection through
 * the getters and can call restoreCompoundButtonState to undo the flip.
 */
package es.talvera.android.oneclick.activity.wifitools.confwifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.listener.MultipleSwitchButtonListener;
import es.talvera.android.oneclick.pojo.schamanws.Action;
import es.talvera.android.oneclick.pojo.schamanws.SSID;
import es.talvera.android.oneclick.pojo.schamanws.Wifi;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.util.StringUtils;
import es.talvera.android.oneclick.util.modalpanel.ModalPanelUtils;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogConfirmListener;

/**
 * Adaptador para el listado de la MainActivity de configuración WiFi. 
 */
public class ConfWifiMainAdapter extends BaseAdapter{
	
	/**
	 * Filled by the change listener just before the dialog or the direct callback runs, so both
	 * listeners can read which row, switch and action fired; all three stay null until the first
	 * toggle.
	 */
	private View viewSelected = null;
	private Integer positionSelected = null;
	private Action actionSelected = null;
	
	private MultipleSwitchButtonListener multipleSwitchButtonListener;
	private DialogConfirmListener dialogConfirmListener;
	
	public ConfWifiMainAdapter(MultipleSwitchButtonListener multipleSwitchButtonListener
			, DialogConfirmListener dialogConfirmListener){
		
		this.multipleSwitchButtonListener = multipleSwitchButtonListener;
		this.dialogConfirmListener = dialogConfirmListener;
		
	}
	
	public View getViewSelected() {
		return viewSelected;
	}

	public Integer getPositionSelected() {
		return positionSelected;
	}
	
	public Action getActionSelected() {
		return actionSelected;
	}

	@Override
	public int getCount() {
		
		// No wifi gives 0 rows, and a wifi with an empty SSID list gives 1 placeholder row;
		// otherwise there is one row per SSID, so 3 SSIDs give 3 rows. Only the first wifi is ever
		// read.
		return ( Session.getInstance().getWifiConfig().getWifis().isEmpty() ) ? 0 :
			Session.getInstance().getWifiConfig().getWifis().get(0).getSsids().isEmpty() ? 1 :
				Session.getInstance().getWifiConfig().getWifis().get(0).getSsids().size();
		
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
    public boolean isEnabled(int position) {
		
		// Only called for positions below getCount, so a first wifi exists here; the placeholder
		// row reports false, and SSID rows follow the SSID's enabled flag.
		return !Session.getInstance().getWifiConfig().getWifis().get(0).getSsids().isEmpty() 
				&& Session.getInstance().getWifiConfig().getWifis().get(0)
						.getSsids().get(position).getEnabled();  
    }

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Boxed and final so the anonymous listener can capture the row position.
		final Integer pos = position;
		LayoutInflater inflater = (LayoutInflater) parent.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			// Recycled rows keep the checked state and listener of their earlier binding, which is
			// why both are reset or reconciled below.
			convertView = inflater.inflate(R.layout.list_row4, null);
		}
		
		
		TextView text = (TextView) convertView.findViewById(R.id.listRow4_text);
		CompoundButton compoundButton = (CompoundButton)convertView.findViewById(R.id.listRow4_compound);
		
		//Asignamos la fuente a los botones
		text.setTypeface(Fonts.getInstance(convertView.getContext()).getTrebucFont());
		compoundButton.setTypeface(Fonts.getInstance(convertView.getContext()).getVerdanaBoldFont());
		
		//Si no tiene SSID, se inhabilita la opción
		if( Session.getInstance().getWifiConfig().getWifis().get(0).getSsids().isEmpty() ){
			
			text.setText(convertView.getResources().getString(R.string.activityWTMain_mired));
			// The listener of an earlier binding is detached first, so resetting the switch does
			// not trigger its action.
			compoundButton.setOnCheckedChangeListener(null);
			compoundButton.setChecked(false);

			
			//Verificamos si debe de estar habilitado o no, segun accion wifi_enable
			Action action = new Action();
			// The probe carries only an id; indexOf relies on Action.equals matching it to the
			// configured entry, and that entry, which may hold a warning message, is then fetched.
			action.setId("wifi_enable");
			
			Integer actionPosition = Session.getInstance().getWifiConfig().getWifis().get(0).
					getActions().indexOf(action);

			if( actionPosition != -1 ){
				
				compoundButton.setEnabled(true);
				
				action = Session.getInstance().getWifiConfig().getWifis().get(0).
						getActions().get(actionPosition);
				
				this.addCompoundButtonAction(convertView, compoundButton, action, pos);
				
			}
			else{
				// With no matching action configured, the switch cannot be toggled at all.
				compoundButton.setEnabled(false);
			}
			
			
		}else{
		
			SSID mySSID = Session.getInstance().getWifiConfig().getWifis().get(0)
					.getSsids().get(position);
			
			text.setText(mySSID.getSsid());
			
			//Miramos a ver si esta en la misma posicion que los datos de la vista
			
			if( mySSID.getEnabled() != compoundButton.isChecked() ){
				
				// No action goes with the flip: the one for the restored state is bound below, and
				// without one the switch is disabled.
				this.restoreCompoundButtonState(convertView, compoundButton, null, pos);
				
				
			}
			
			
			
			// Dependiendo de si esta habilitado o no, se ejecutara la accion de "enable" o de "disable"
			Action action = new Action();
			
			// After the reconcile the checked state equals the SSID's enabled flag, so a checked
			// switch's next toggle should disable it. For an enabled SSID with id 2, the id looked
			// up is "wifi_ssid2_disable".
			if( compoundButton.isChecked() ){
				action.setId("wifi_ssidX_disable".replace("X",String.valueOf(mySSID.getId())));
			}
			else{
				action.setId("wifi_ssidX_enable".replace("X",String.valueOf(mySSID.getId())));
			}
			
			Integer actionPosition = Session.getInstance().getWifiConfig().getWifis().get(0).
					getActions().indexOf(action);

			if( actionPosition != -1 ){
				
				compoundButton.setEnabled(true);
				
				action = Session.getInstance().getWifiConfig().getWifis().get(0).
						getActions().get(actionPosition);
				
				this.addCompoundButtonAction(convertView, compoundButton, action, pos);
				
			}
			else{
				// As in the placeholder row, a missing action leaves the switch unusable.
				compoundButton.setEnabled(false);
			}
		
		}
		
		return convertView;
	}
	
	
	private void addCompoundButtonAction(final View view, CompoundButton compoundButton, 
			final Action action, final Integer position){
		
		compoundButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			// Recorded before branching because the dialog listener answers later and reads the
			// selection through the getters.
			viewSelected = view;
			positionSelected = position;
			actionSelected = action;
			
			
			// A non-empty warning defers the operation to dialogConfirmListener; with none, the
			// operation runs at once.
			if(StringUtils.hasText( action.getWarningMsg() )){
			
			//Mostramos Mensaje de advertencia
			ModalPanelUtils.showConfirmMP(null
					, view.getContext()
					, view.getResources().getString(R.string.confirmation)
					, action.getWarningMsg()
					, dialogConfirmListener);
			
			}
			else{
				
				//Ejecutamos la operacion
				multipleSwitchButtonListener.onMultipleSwitchButtonClick();		
				
			}
					

		}
			
		});
		
	}
	
	public void restoreCompoundButtonState(View view, CompoundButton compoundButton, Action action, 
			Integer position){
		
		// Detached first so the programmatic flip does not fire an action; the listener is then
		// rebound with the action passed in.
		compoundButton.setOnCheckedChangeListener(null);
		compoundButton.setChecked(!compoundButton.isChecked());
		this.addCompoundButtonAction(view, compoundButton, action, position);
		
	}

}
