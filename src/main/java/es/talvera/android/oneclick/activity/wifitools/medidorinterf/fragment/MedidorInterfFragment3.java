/*
 * Third step of the interference meter: it shows an animated tutorial and, on "start", works out
 * which channels must be excluded before launching MedidorInterfActivity4V2. onCreate copies the
 * band data packed by MedidorInterfFragment2. For the customer's WiFi, comenzarClick asks
 * fillInvalidChannels to compare each band's theoretical channels with those the first configured
 * WiFi of that band accepts in its set-channel action. For other networks, only channel 14 of the
 * 2.4 GHz band is excluded. Everything is then forwarded as intent extras.
 */
package es.talvera.android.oneclick.activity.wifitools.medidorinterf.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.wifitools.medidorinterf.MedidorInterfActivity4V2;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.pojo.schamanws.Action;
import es.talvera.android.oneclick.pojo.schamanws.Input;
import es.talvera.android.oneclick.pojo.schamanws.Value;
import es.talvera.android.oneclick.pojo.schamanws.Wifi;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.util.modalpanel.ModalPanelUtils;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogInfoListener;
import es.talvera.android.oneclick.util.wifi.WifiUtils;
import es.talvera.android.oneclick.view.HeaderView;
import es.talvera.android.oneclick.view.animatedgif.GifImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MedidorInterfFragment3 extends Fragment
		implements
			HeaderView.OnBackClickedListener,
			View.OnClickListener {

	public static final String ARGS_SSID_2_4 = "ssid_2_4";
	public static final String ARGS_BSSID_2_4 = "bssid_2_4";
	public static final String ARGS_CHANNEL_2_4 = "channel_2_4";
	public static final String ARGS_SSID_5 = "ssid_5";
	public static final String ARGS_BSSID_5 = "bssid_5";
	public static final String ARGS_CHANNEL_5 = "channel_5";
	
	public static final String ARGS_IS_CUSTOMER_WIFI = "is_customer_wifi";
	
	// MIEMBROS
	private ArrayList<String> ssid_2_4;
	private ArrayList<String> bssid_2_4;
	private String channel_2_4;
	
	private ArrayList<String> ssid_5;
	private ArrayList<String> bssid_5;
	private String channel_5;
	
	/**
	 * Bundle.getBoolean gives false when the flag is missing, so such arguments are handled as a
	 * non-customer network.
	 */
	private Boolean isCustomerWifi;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Obtenemos argumentos
		this.ssid_2_4 = getArguments().getStringArrayList(ARGS_SSID_2_4);
		this.bssid_2_4 = getArguments().getStringArrayList(ARGS_BSSID_2_4);
		this.channel_2_4 = getArguments().getString(ARGS_CHANNEL_2_4);
		
		this.ssid_5 = getArguments().getStringArrayList(ARGS_SSID_5);
		this.bssid_5 = getArguments().getStringArrayList(ARGS_BSSID_5);
		this.channel_5 = getArguments().getString(ARGS_CHANNEL_5);
		
		this.isCustomerWifi = getArguments().getBoolean(ARGS_IS_CUSTOMER_WIFI);
	}
	
	// onCreateView
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_wifitools_medidor_3_v2, container, false);
		
		// HeaderView
		HeaderView headerView = (HeaderView) view.findViewById(R.id.headerview);
		headerView.setTitle(R.string.activityWTMedidor3_title);
		headerView.showRefresh(false);
		headerView.showBackButton(true);
		headerView.setOnBackClickedListener(this);
		
		// Image View
		byte[] bytes = null;
		try {
			InputStream is = view.getContext().getAssets().open("interferencias.gif");
			// The buffer is sized from available() and filled by a single read. If opening or
			// reading fails, null bytes are passed to the GIF view.
			bytes = new byte[is.available()];
			is.read(bytes);
			is.close();
		} catch (IOException ioe) {
			bytes = null;
		}
		GifImageView gifImage = (GifImageView) view.findViewById(R.id.wtMedidor3Activity_gif);
		gifImage.setBytes(bytes);
		gifImage.startAnimation();
		
		// Fonts
		Fonts fonts = Fonts.getInstance(view.getContext());
		
		// Textviews
		TextView textView = (TextView) view.findViewById(R.id.wtMedidor3Activity_text1_1);
		textView.setTypeface(fonts.getVerdanaFont());
		textView = (TextView) view.findViewById(R.id.wtMedidor3Activity_text1_2);
		textView.setTypeface(fonts.getVerdanaFont());
		textView = (TextView) view.findViewById(R.id.wtMedidor3Activity_text2);
		textView.setTypeface(fonts.getVerdanaFont());
		
		// Button
		Button button = (Button) view.findViewById(R.id.wtMedidor3Activity_button);
		button.setTypeface(fonts.getVerdanaBoldFont());
		button.setOnClickListener(this);
		
		// Analytics
		TrackerAdapter t = OneClickApp.getInstance().getTracker();
		t.setScreenName("Interferencias Tutorial");
		t.send(new HitBuilders.AppViewBuilder().build());
		t.send(new HitBuilders.EventBuilder().setCategory("Interferencias").setAction("Interferencias Tutorial").setLabel("Visita").build());		
		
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
	/** Añade a la lista los canales teóricos no soportados por la acción; devuelve si existe la acción de canal */
	private Boolean fillInvalidChannels(List<Integer> invalidChannels, Wifi wifi, String channelActionId, List<Integer> theoricValidChannels) {
		// Obtenemos scan channel del Schaman
		Action channelAction = null;
		// Looks up the action by ID, ignoring case, and keeps the first match.
		for (Action action : wifi.getActions()) {
			if (action.getId().equalsIgnoreCase(channelActionId)) {
				channelAction = action;
				break;
			}
		}

		// Si no hay acción de CHANNEL, error
		if (channelAction != null) {
			List<String> actionValidChannels = new ArrayList<String>();
			// Only the first input with ID "chnl" supplies the accepted channel values.
			for (Input input : channelAction.getInputs()) {
				if (input.getId().equalsIgnoreCase("chnl")) {
					for (Value value : input.getValues()) {
						actionValidChannels.add(value.getValue());
					}
					break;
				}
			}

			// An empty accepted list adds nothing, so every theoretical channel stays allowed.
			// Otherwise each theoretical channel missing from the list is added. For example,
			// theoretical 1..13 with accepted "1","6","11" adds 2–5, 7–10, 12 and 13. Values are
			// compared as strings.
			if (!actionValidChannels.isEmpty()) {
				for (Integer channel : theoricValidChannels) {
					if (!actionValidChannels.contains(String.valueOf(channel))) {
						invalidChannels.add(channel);
					}
				}
			}
		}
		
		// True whenever the action exists, even if it had no "chnl" input. The caller treats false
		// as an error.
		return channelAction != null;
	}
	
	private void comenzarClick() {
		// Analytics
		TrackerAdapter t = OneClickApp.getInstance().getTracker();
		t.send(new HitBuilders.EventBuilder().setCategory("Interferencias").setAction("Interferencias Tutorial").setLabel("Comenzar").build());
		
		// Comprobar los Schamans involucrados
		// Para ver, de cada uno, qué canales soporta
		ArrayList<Integer> invalidChannels_2_4 = new ArrayList<Integer>();
		ArrayList<Integer> invalidChannels_5 = new ArrayList<Integer>();
		
		// Si el wifiMaster es el Customer
		if (isCustomerWifi) {
			// Si hay canales en 2.4Ghz, parsear
			if (!bssid_2_4.isEmpty()) {
				// Obtener los canales válidos de Schaman 2.4Ghz si hay alguno
				for (Wifi schaman : Session.getInstance().getWifiConfig().getWifis()) {
					// Only the first configured WiFi with band "2.4" is checked; the loop breaks
					// after it.
					if (schaman.getBand().equals("2.4")) {
						// Find valid channels for this schaman
						Boolean correcto = fillInvalidChannels(invalidChannels_2_4, schaman, "wifi_setchannel", WifiUtils.getValidChannelsFor2_4Ghz());
						// Without a channel action the measurement cannot go on: the error panel
						// finishes the activity when dismissed, and the return skips the launch.
						if (!correcto) {
							ModalPanelUtils.showInfoMP(getActivity(), R.string.error, R.string.activityWTMedidor3_text4, true, false, new DialogInfoListener() {
								@Override
								public void onDialogInfoClick(int requestCode) {
									if (getActivity() != null && !getActivity().isFinishing()) {
										getActivity().finish();
									}
								}
									
							});
							return;
						}
						break;
					}
				}
			}
			
			// Si hay canales en 5Ghz, parsear
			if (!bssid_5.isEmpty()) {
				for (Wifi schaman : Session.getInstance().getWifiConfig().getWifis()) {
					if (schaman.getBand().equals("5")) {
						// Find valid channels for this schaman
						Boolean correcto = fillInvalidChannels(invalidChannels_5, schaman, "wifi_setchannel_5", WifiUtils.getValidChannelsFor5Ghz());
						if (!correcto) {
							ModalPanelUtils.showInfoMP(getActivity(), R.string.error, R.string.activityWTMedidor3_text4, true, false, new DialogInfoListener() {
								@Override
								public void onDialogInfoClick(int requestCode) {
									if (getActivity() != null && !getActivity().isFinishing()) {
										getActivity().finish();
									}
								}
									
							});
							return;
						}
						// If no configured WiFi has band "5", the 5 GHz invalid list stays empty.
						break;
					}
				}
			}
		} else {
			// Si es un WiFi que no es del cliente, el canal 14 se marca como inválido
			invalidChannels_2_4.add(14);			
		}

		// Lanzar actividad
		Intent intent = new Intent(getActivity(), MedidorInterfActivity4V2.class);
		intent.putExtra(MedidorInterfFragment3.ARGS_SSID_2_4, ssid_2_4);
		intent.putExtra(MedidorInterfFragment3.ARGS_BSSID_2_4, bssid_2_4);
		intent.putExtra(MedidorInterfFragment3.ARGS_CHANNEL_2_4, channel_2_4);
		intent.putExtra(MedidorInterfFragment3.ARGS_SSID_5, ssid_5);
		intent.putExtra(MedidorInterfFragment3.ARGS_BSSID_5, bssid_5);
		intent.putExtra(MedidorInterfFragment3.ARGS_CHANNEL_5, channel_5);
		
		intent.putExtra(MedidorInterfFragment3.ARGS_IS_CUSTOMER_WIFI, isCustomerWifi);
		
		// The invalid-channel lists use literal keys rather than the ARGS constants, so the
		// receiving activity must read these exact names.
		intent.putExtra("invalid_channels_2_4", invalidChannels_2_4);
		intent.putExtra("invalid_channels_5", invalidChannels_5);
		startActivity(intent);
		getActivity().finish();
	}
	
	/* LISTENERS -------------------------------------------------------------------------------------------------------------------- */
	// OnClick
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.wtMedidor3Activity_button:
				// WiFi must be enabled before comenzarClick runs. Otherwise only an error panel is
				// shown.
				if (WifiUtils.isWifiEnabled(getActivity())) {
					comenzarClick();
				} else {
					ModalPanelUtils.showInfoMP(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.activityWTMedidor3_errornowifi), true, false, null);
				}
				break;
				
			default:
				break;
		}
	}

}
