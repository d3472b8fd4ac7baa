/*
 * Shows the phone-tools menu. On first creation it sends a screen view and a visit event to
 * analytics, then builds a header and a list whose rows come from getDeviceOptions, with this
 * fragment as the click listener. Clicks come back as a tool id: only the test tool opens a screen
 * (TestActivity), and every other id shows a short pending-integration toast.
 */
package es.talvera.android.oneclick.activity.phonetools.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.phonetools.test.TestActivity;
import es.talvera.android.oneclick.adapters.DeviceToolsAdapter.DeviceTool;
import es.talvera.android.oneclick.adapters.DeviceToolsAdapter.DeviceToolAdapter;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.view.HeaderView;

import java.util.LinkedList;
import java.util.List;

public class PhoneToolsFragment extends Fragment implements DeviceToolAdapter.OnDeviceToolClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tracks only when there is no saved state, so re-creation from saved state does not count
		// another visit.
		if (savedInstanceState == null) {
			
			// Track Analytics.
			TrackerAdapter t = ((OneClickApp)getActivity().getApplication()).getTracker();
			t.setScreenName("Herramientas Movil");
			t.send(new HitBuilders.AppViewBuilder().build());
			t.send(new HitBuilders.EventBuilder()
				.setCategory("Herramientas Movil")
				.setAction("Herramientas Movil")
				.setLabel("Visita")
				.build());
		}			
		
	}	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Reuses the wifi tools layout; the list id used below belongs to that layout.
		View view = inflater.inflate(R.layout.activity_wifitools, container, false);
		
		final HeaderView headerView = (HeaderView) view.findViewById(R.id.headerview);
		headerView.setTitle(R.string.activityPhoneTools_title);
		// The refresh and back buttons of the header are hidden on this menu.
		headerView.showRefresh(false);
		headerView.showBackButton(false);

		final ListView table = (ListView) view.findViewById(R.id.wifiToolsActivity_list);		
		// The adapter gets the option list, the ListView and this fragment, which receives
		// onDeviceToolClick.
		table.setAdapter(new DeviceToolAdapter(getDeviceOptions(), table, this));
		
		return view;
	}	

	@Override
	public void onDeviceToolClick(Context context, String deviceToolId) {
		// Por el momento solo tiene implementado el test de móviles.
		if ("phonetools_test_tag".equals(deviceToolId)) {
			// Matches the id given to the last entry in getDeviceOptions, so a change to either
			// string must be made in both places.
			startActivity(new Intent(context, TestActivity.class));
		} else {
			Toast.makeText(context, "Pendiente de integración", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Este método devuelve la lista de opciones que Phone Tools dispondrá en su menú principal.
	 * @return List&lt;DeviceTool&gt;.
	 */
	private List<DeviceTool> getDeviceOptions() {
		// The order of additions is the order of rows on screen; each DeviceTool pairs a click id
		// with an icon and a title resource.
		final List<DeviceTool> options = new LinkedList<DeviceTool>();

		// Añade menú de opciones.
		options.add(new DeviceTool("phonetools_conf_basic_tag",
				R.drawable.settings, R.string.activityPhoneTools_confBasica));
		
		options.add(new DeviceTool("phonetools_calidad_datos_tag",
				R.drawable.wifi_station_2, R.string.activityPhoneTools_calidadDatos));
		
		options.add(new DeviceTool("phonetools_uso_datos_tag",
				R.drawable.data_meter, R.string.activityPhoneTools_usoDatos));
		
		// The test entry reuses the settings icon of the first entry.
		options.add(new DeviceTool("phonetools_test_tag",
				R.drawable.settings, R.string.activityPhoneTools_test));
		
		return options;
	}
}
