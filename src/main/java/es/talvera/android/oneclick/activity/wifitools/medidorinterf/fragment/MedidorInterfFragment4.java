/*
 * Shows the interference results for one Wi-Fi band in a list whose single adapter holds all
 * displayed state. The band is stored in the arguments by newInstance and read back in onCreate.
 * onCreateView builds the list and passes the host activity to the adapter as its click listener.
 * Otto bus events arrive only between onResume and onPause. Each handler reads the adapter back
 * from the list, copies in the fields for this band, and invalidates the list so it redraws.
 */
package es.talvera.android.oneclick.activity.wifitools.medidorinterf.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.squareup.otto.Subscribe;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.wifitools.medidorinterf.adapter.MedidorInterf4V2ListAdapter;
import es.talvera.android.oneclick.activity.wifitools.medidorinterf.listener.OnMedidorInterf4V2ClickListener;
import es.talvera.android.oneclick.pojo.medidor.InterfInitHistogramEvent;
import es.talvera.android.oneclick.pojo.medidor.InterfRecChannelsEvent;
import es.talvera.android.oneclick.pojo.medidor.InterfScanResultsEvent;
import es.talvera.android.oneclick.pojo.medidor.InterfWaitCheckEvent;
import es.talvera.android.oneclick.util.bus.BusProvider;

import java.util.List;

public class MedidorInterfFragment4 extends Fragment {

	/**
	 * "2.4" selects the 2.4 GHz getters. Any other value, including "5", takes the 5 GHz branch.
	 * Handlers call band.equals, so it must not be null.
	 */
	private String band;
	private ListView listView;


	/**
	 * Keeps the band in the arguments Bundle so it is still there when the system recreates the
	 * fragment.
	 */
	public static MedidorInterfFragment4 newInstance(String band) {
		MedidorInterfFragment4 fragment = new MedidorInterfFragment4();
		Bundle args = new Bundle();
		args.putString("band", band);

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getArguments() returns null if the fragment was built without newInstance, and this line
		// would then throw.
		this.band = getArguments().getString("band");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_wifitools_medidor_4, container, false);

		listView = (ListView) view.findViewById(R.id.wtMedidor4ActivityV2_list);
		// The cast throws ClassCastException unless the host activity implements
		// OnMedidorInterf4V2ClickListener.
		listView.setAdapter(new MedidorInterf4V2ListAdapter((OnMedidorInterf4V2ClickListener) getActivity()));

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registering here and unregistering in onPause means handlers only run while listView
		// exists and the fragment is in front.
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		BusProvider.getInstance().unregister(this);
	}

	@Subscribe
	public void onDataUpdate(final InterfScanResultsEvent interfScanResultsEvent) {
		MedidorInterf4V2ListAdapter adapter = (MedidorInterf4V2ListAdapter) listView.getAdapter();

		String ssid;
		String channel;
		Integer signalLevel;
		String signalConclusion;
		List<Integer[]> bars;

		// Every field below comes from the same band branch, so the SSID, channel, level,
		// conclusion and bars always match each other.
		if (band.equals("2.4")) {
			ssid = interfScanResultsEvent.getSsid_2_4();
			channel = interfScanResultsEvent.getChannel_2_4();
			signalLevel = interfScanResultsEvent.getSignalLevel_2_4();
			signalConclusion = interfScanResultsEvent.getSignalConclusion_2_4();
			bars = interfScanResultsEvent.getBars_2_4();
		} else {
			ssid = interfScanResultsEvent.getSsid_5();
			channel = interfScanResultsEvent.getChannel_5();
			signalLevel = interfScanResultsEvent.getSignalLevel_5();
			signalConclusion = interfScanResultsEvent.getSignalConclusion_5();
			bars = interfScanResultsEvent.getBars_5();
		}

		adapter.setSignalSsid(ssid);
		adapter.setSignalBand(band);
		adapter.setSignalChannel(channel);
		// Switches the histogram to paused or running before the new level is set on it.
		if (interfScanResultsEvent.getPauseHistogram()) {
			adapter.pauseSignalHistogram();
		} else {
			adapter.resumeSignalHistogram();
		}
		adapter.setSignalLevel(signalLevel);
		adapter.setSignalConclusion(signalConclusion);
		adapter.setInterfChart(bars);
		adapter.setShowInterfStopButton(interfScanResultsEvent.getShowStopButton());
		adapter.setShowInterfChangeButton(interfScanResultsEvent.getShowChangeButton());
		// Runs once, after all the setters, so the rows are rebuilt a single time from the
		// complete state.
		adapter.notifyDataSetInvalidated();
	}

	@Subscribe
	public void onDataUpdate(final InterfInitHistogramEvent interfInitHistogramEvent) {
		MedidorInterf4V2ListAdapter adapter = (MedidorInterf4V2ListAdapter) listView.getAdapter();

		adapter.initSignalHistogram();
	}

	@Subscribe
	public void onDataUpdate(final InterfRecChannelsEvent interfRecChannelsEvent) {
		String interfText;
		MedidorInterf4V2ListAdapter adapter = (MedidorInterf4V2ListAdapter) listView.getAdapter();

		// Final-result handler: the live level is hidden, and the conclusion depends on whether
		// the adapter drew a low-signal point.
		adapter.hideSignalLevel();
		if (adapter.isLowSignalPointDrawed()) {
			adapter.setSignalConclusion(getActivity().getString(R.string.activityWTMedidor4V2_Conclusion1));
		} else {
			adapter.setSignalConclusion(getActivity().getString(R.string.activityWTMedidor4V2_Conclusion2));
		}

		if (band.equals("2.4")) {
			if (interfRecChannelsEvent.getIsOptimalConfigurated_2_4()) {
				interfText = getActivity().getString(R.string.activityWTMedidor4V2_InterfText1);
			} else {
				// Every literal "CHANNEL" in the template is replaced with this band's recommended
				// channel text.
				interfText = getActivity().getString(R.string.activityWTMedidor4V2_InterfText2).replace("CHANNEL", interfRecChannelsEvent.getChannels_2_4());
			}
		} else {
			if (interfRecChannelsEvent.getIsOptimalConfigurated_5()) {
				interfText = getActivity().getString(R.string.activityWTMedidor4V2_InterfText1);
			} else {
				interfText = getActivity().getString(R.string.activityWTMedidor4V2_InterfText2).replace("CHANNEL", interfRecChannelsEvent.getChannels_5());
			}
		}
		adapter.setInterfText(interfText);
		// The stop button is always hidden once recommendations arrive. Only the change button
		// follows the event.
		adapter.setShowInterfStopButton(false);
		adapter.setShowInterfChangeButton(interfRecChannelsEvent.getShowChangeButton());
		adapter.notifyDataSetInvalidated();

	}

	@Subscribe
	public void onDataUpdate(final InterfWaitCheckEvent interfWaitCheckEvent) {
		MedidorInterf4V2ListAdapter adapter = (MedidorInterf4V2ListAdapter) listView.getAdapter();

		// Unlike the scan handler, this one matches the band exactly against the event's band, so
		// only the fragment for that band changes its channel.
		if (band.equals(interfWaitCheckEvent.getBand())) {
			adapter.setSignalChannel(interfWaitCheckEvent.getChannel());
			adapter.notifyDataSetInvalidated();
		}

	}

}
