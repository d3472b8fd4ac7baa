/*
 * Second step of the interference meter: it lets the user pick one network and hands it on to the
 * next step. onCreate matches the unique IDs passed in the arguments against the session's WiFi
 * configuration and splits the hits by band. onCreateView fills a radio list with those SSIDs, or
 * with nearby scan results when nothing matched. continuarClick reads the adapter's selected value
 * to tell which kind of row was chosen. It packs SSID, BSSID and channel for both bands into a
 * Bundle and opens MedidorInterfFragment3 inside OneFragmentActivity.
 */
package es.talvera.android.oneclick.activity.wifitools.medidorinterf.fragment;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.OneFragmentActivity;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.pojo.schamanws.SSID;
import es.talvera.android.oneclick.pojo.schamanws.Wifi;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.util.StringUtils;
import es.talvera.android.oneclick.util.modalpanel.ModalPanelUtils;
import es.talvera.android.oneclick.util.modalpanel.adapter.ListDialogRadioListAdapter;
import es.talvera.android.oneclick.util.wifi.WifiUtils;
import es.talvera.android.oneclick.view.HeaderView;

import java.util.ArrayList;
import java.util.List;

public class MedidorInterfFragment2 extends Fragment
		implements
			HeaderView.OnBackClickedListener,
			View.OnClickListener,
			AdapterView.OnItemClickListener {

	public static final String ARGS_MESSAGE_ID = "message_id";
	public static final String ARGS_SSID_IDS = "ssid_ids";

	// VBLES. MIEMBRO
	private List<SSID> ssids_2_4_band;
	/**
	 * Holds matched SSIDs from every configured WiFi whose band is not exactly "2.4". onCreate
	 * fills both lists; onCreateView and continuarClick read them.
	 */
	private List<SSID> ssids_5_band;
	/**
	 * Channel of the last matched 2.4 GHz WiFi, since each match overwrites it. It stays null if
	 * no 2.4 GHz SSID matched.
	 */
	private String channel_2_4;
	private String channel_5;
	
	/**
	 * String resource ID shown as the top message. Bundle.getInt returns 0 when the key is absent.
	 */
	private Integer messageId;
	
	/**
	 * Created in onCreateView and shared by onItemClick, which sets the selection, and
	 * continuarClick, which reads it.
	 */
	private ListDialogRadioListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Inicializar listas de SSIDs de ambas bandas
		ssids_2_4_band = new ArrayList<SSID>();
		ssids_5_band = new ArrayList<SSID>();
		
		// Obtenemos mensage a mostrar arriba
		messageId = getArguments().getInt(ARGS_MESSAGE_ID);
		
		// Obtenemos los SSIDs a mostrar (los UniqueIDs solamente) del Session
		List<String> ssidIds = getArguments().getStringArrayList(ARGS_SSID_IDS);
		// A unique ID can match SSIDs under several configured WiFis, and each match is added.
		// Because matching uses contains, the order of the ID list has no effect.
		for (Wifi wifi : Session.getInstance().getWifiConfig().getWifis()) {
			// Buscamos el SSID que sea igual al obtenido de la Activity anterior
			for (SSID ssid : wifi.getSsids()) {
				if (ssidIds.contains(ssid.getUniqueId())) {
					// Only the exact string "2.4" counts as 2.4 GHz. Every other band value,
					// including null-safe mismatches, falls into the 5 GHz list.
					if (wifi.getBand().equals("2.4")) {
						ssids_2_4_band.add(ssid);
						channel_2_4 = String.valueOf(wifi.getChannel());
					} else {
						ssids_5_band.add(ssid);
						channel_5 = String.valueOf(wifi.getChannel());
					}
				}
			}
		}
	}
	
	// onCreateView
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_wifitools_medidor_2, container, false);
		
		// HeaderView
		HeaderView headerView = (HeaderView) view.findViewById(R.id.headerview);
		headerView.setTitle(R.string.activityWTMedidor2_title);
		headerView.showRefresh(false);
		headerView.showBackButton(true);
		headerView.setOnBackClickedListener(this);
		
		TextView textView = (TextView) view.findViewById(R.id.wtMedidor2Activity_text);
		textView.setTypeface(Fonts.getInstance(inflater.getContext()).getVerdanaFont());
		textView.setText(messageId);
		
		// Rellenar listado
		List<String> labels = new ArrayList<String>();
		List<String> subLabels = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		
		// Si las listas de SSIDs está vacía -> ir a buscar SSIDs nearby
		if (ssids_2_4_band.isEmpty() && ssids_5_band.isEmpty()) {
			// Fallback when no configured SSID matched: the list shows nearby networks from the
			// latest scan instead.
			List<ScanResult> scanResults = WifiUtils.getScanResults(inflater.getContext());
			for (ScanResult scanResult : scanResults) {
				labels.add(scanResult.SSID);
				subLabels.add(!WifiUtils.is5Ghz(scanResult.frequency) ? inflater.getContext().getResources().getString(R.string.wifi_frequency_2_4) : inflater.getContext().getResources().getString(R.string.wifi_frequency_5) );
				// Packs the scan result into one value string split by the separator: BSSID
				// without colons, SSID, then frequency. For example "aa:bb:cc:dd:ee:ff", "Home"
				// and 2412 give "aabbccddeeff#@bluu@#Home#@bluu@#2412". continuarClick splits it
				// back in that order.
				values.add(scanResult.BSSID.replace(":", "") + "#@bluu@#" + scanResult.SSID + "#@bluu@#" + scanResult.frequency);
			}
		}
		// Sino, rellenar con los SSIDs que sabemos como anclar
		else {
			// Configured rows store the SSID's unique ID as their value, with no separator.
			// continuarClick relies on that to tell them apart from scanned rows.
			for (SSID ssid : ssids_2_4_band) {
				labels.add(ssid.getSsid());
				subLabels.add(inflater.getContext().getResources().getString(R.string.wifi_frequency_2_4));
				values.add(ssid.getUniqueId());
			}
			for (SSID ssid : ssids_5_band) {
				labels.add(ssid.getSsid());
				subLabels.add(inflater.getContext().getResources().getString(R.string.wifi_frequency_5));
				values.add(ssid.getUniqueId());
			}
		}
		
		// ListView y Button
		adapter = new ListDialogRadioListAdapter(null, labels, subLabels, values);
		ListView listView = (ListView) view.findViewById(R.id.wtMedidor2Activity_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		Button continueButton = (Button)view.findViewById(R.id.wtMedidor2Activity_button);
		continueButton.setOnClickListener(this);
		continueButton.setTypeface(Fonts.getInstance(inflater.getContext()).getVerdanaBoldFont());
		
		// Analytics
		TrackerAdapter t = OneClickApp.getInstance().getTracker();
		t.setScreenName("Interferencias No Visible");
		t.send(new HitBuilders.AppViewBuilder().build());
		t.send(new HitBuilders.EventBuilder().setCategory("Interferencias").setAction("Interferencias No Visible").setLabel("Visita").build());
		
		return view;
	}
	
	/* LISTENERS -------------------------------------------------------------------------------------------------------------------- */
	// onBack
	@Override
	public void onBack() {
		if (getActivity() != null) {
			getActivity().finish();
		}
	}
	
	/* MIS METODOS ------------------------------------------------------------------------------------------------------------------ */
	private void continuarClick() {
		// WiFi must be on before anything else is checked. Otherwise an error panel is shown and
		// nothing is launched.
		if (WifiUtils.isWifiEnabled(getActivity())) {
			// Comprobamos que el usuario haya seleccionado alguno
			if (StringUtils.hasText(adapter.getSelectedValue())) {
				Intent intent = null;
				Bundle fragArgs = new Bundle();
				
				ArrayList<String> ssid_2_4 = new ArrayList<String>();
				ArrayList<String> bssid_2_4 = new ArrayList<String>();
				ArrayList<String> ssid_5 = new ArrayList<String>();
				ArrayList<String> bssid_5 = new ArrayList<String>();
				
				// Si es un SSID de Schaman
				if (!adapter.getSelectedValue().contains("#@bluu@#")) {
					// Empaquetar
					fragArgs.putBoolean(MedidorInterfFragment3.ARGS_IS_CUSTOMER_WIFI, true);
					
					// SI ES DE 2.4Ghz ...
					if (adapter.getSelectedValue().startsWith("2.4")) {
						// Rellenamos los ARGS
						for (SSID ssid : ssids_2_4_band) {
							if (ssid.getUniqueId().equals(adapter.getSelectedValue())) {
								ssid_2_4.add(ssid.getSsid());
								bssid_2_4.add(ssid.getBssid());
								
								// Both bands' keys are always written, with the unused band's
								// lists empty and its channel null, so the next fragment finds
								// every key.
								fragArgs.putStringArrayList(MedidorInterfFragment3.ARGS_SSID_2_4, ssid_2_4);
								fragArgs.putStringArrayList(MedidorInterfFragment3.ARGS_BSSID_2_4, bssid_2_4);
								fragArgs.putString(MedidorInterfFragment3.ARGS_CHANNEL_2_4, channel_2_4);
								fragArgs.putStringArrayList(MedidorInterfFragment3.ARGS_SSID_5, ssid_5);
								fragArgs.putStringArrayList(MedidorInterfFragment3.ARGS_BSSID_5, bssid_5);
								fragArgs.putString(MedidorInterfFragment3.ARGS_CHANNEL_5, null);
								
								break;
							}
						}
					} else {
						for (SSID ssid : ssids_5_band) {
							if (ssid.getUniqueId().equals(adapter.getSelectedValue())) {
								ssid_5.add(ssid.getSsid());
								bssid_5.add(ssid.getBssid());
								
								fragArgs.putStringArrayList(MedidorInterfFragment3.ARGS_SSID_2_4, ssid_2_4);
								fragArgs.putStringArrayList(MedidorInterfFragment3.ARGS_BSSID_2_4, bssid_2_4);
								fragArgs.putString(MedidorInterfFragment3.ARGS_CHANNEL_2_4, null);
								fragArgs.putStringArrayList(MedidorInterfFragment3.ARGS_SSID_5, ssid_5);
								fragArgs.putStringArrayList(MedidorInterfFragment3.ARGS_BSSID_5, bssid_5);
								fragArgs.putString(MedidorInterfFragment3.ARGS_CHANNEL_5, channel_5);
								
								break;
							}
						}
					}
				}
				// Si es otro SSID de la zona
				else {
					// Empaquetar
					fragArgs.putBoolean(MedidorInterfFragment3.ARGS_IS_CUSTOMER_WIFI, false);
					
					// aux[0] is the BSSID without colons, aux[1] the SSID and aux[2] the frequency
					// in MHz, matching the layout built in onCreateView.
					String[] aux = adapter.getSelectedValue().split("#@bluu@#");
					
					// SI ES DE 2.4Ghz ...
					if (!WifiUtils.is5Ghz(Integer.valueOf(aux[2]))) {
						// Rellenamos los ARGS
						ssid_2_4.add(aux[1]);
						bssid_2_4.add(aux[0]);
						
						fragArgs.putStringArrayList(MedidorInterfFragment3.ARGS_SSID_2_4, ssid_2_4);
						fragArgs.putStringArrayList(MedidorInterfFragment3.ARGS_BSSID_2_4, bssid_2_4);
						// Scanned networks have no configured channel, so it is derived from the
						// scan frequency.
						fragArgs.putString(MedidorInterfFragment3.ARGS_CHANNEL_2_4, String.valueOf(WifiUtils.getChannelFromFrequency(Integer.valueOf(aux[2]))));
						fragArgs.putStringArrayList(MedidorInterfFragment3.ARGS_SSID_5, ssid_5);
						fragArgs.putStringArrayList(MedidorInterfFragment3.ARGS_BSSID_5, bssid_5);
						fragArgs.putString(MedidorInterfFragment3.ARGS_CHANNEL_5, null);
					} else {
						ssid_5.add(aux[1]);
						bssid_5.add(aux[0]);
						
						fragArgs.putStringArrayList(MedidorInterfFragment3.ARGS_SSID_2_4, ssid_2_4);
						fragArgs.putStringArrayList(MedidorInterfFragment3.ARGS_BSSID_2_4, bssid_2_4);
						fragArgs.putString(MedidorInterfFragment3.ARGS_CHANNEL_2_4, null);
						fragArgs.putStringArrayList(MedidorInterfFragment3.ARGS_SSID_5, ssid_5);
						fragArgs.putStringArrayList(MedidorInterfFragment3.ARGS_BSSID_5, bssid_5);
						fragArgs.putString(MedidorInterfFragment3.ARGS_CHANNEL_5, String.valueOf(WifiUtils.getChannelFromFrequency(Integer.valueOf(aux[2]))));
					}
				}
				
				// Lanzar actividad
				intent = new Intent(getActivity(), OneFragmentActivity.class);
				// OneFragmentActivity receives the fragment class and its arguments as extras.
				intent.putExtra("class", MedidorInterfFragment3.class);
				intent.putExtra("fgArgs", fragArgs);
				startActivity(intent);
				// Closing this screen keeps back navigation from returning to the selection list.
				getActivity().finish();
			} else {
				ModalPanelUtils.showInfoMP(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.mpradiolist_optionRequired), true, false, null);
			}
		} else {
			ModalPanelUtils.showInfoMP(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.activityWTMedidor2_errornowifi), true, false, null);
		}
	}
	
	/* LISTENERS -------------------------------------------------------------------------------------------------------------------- */
	// OnBtnCLick
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.wtMedidor2Activity_button:
				continuarClick();
				break;
				
			default:
				break;
		}
	}
	
	// OnItemClick
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Marcamos la vista y notificamos al adapter
		adapter.setSelectedIndex(position);
		// Refreshing the list lets the radio buttons show the new selection, which continuarClick
		// later reads through getSelectedValue.
		adapter.notifyDataSetChanged();
	}
}
