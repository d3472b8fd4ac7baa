/*
 * Shows a list of debug tools and opens the matching screen when one is tapped. The list is built
 * by getDeviceOptions and handed to a DeviceToolAdapter with this fragment as its click listener.
 * The only tool, the send-report entry, opens SendReportFragment inside OneFragmentActivity. The
 * header's back button finishes the host activity.
 */
package es.talvera.android.oneclick.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.OneFragmentActivity;
import es.talvera.android.oneclick.adapters.DeviceToolsAdapter.DeviceTool;
import es.talvera.android.oneclick.adapters.DeviceToolsAdapter.DeviceToolAdapter;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.view.HeaderView;

import java.util.LinkedList;
import java.util.List;

public class DebugToolsFragment extends Fragment implements DeviceToolAdapter.OnDeviceToolClickListener, HeaderView.OnBackClickedListener {

    // Tags
    private static final String SEND_REPORT_TAG = "es.talvera.android.oneclick.sendreport";

    // Vars.
    private ProgressDialog pDialogMP;

    /**
     * The screen-view and visit events are sent only when savedInstanceState is null, so a
     * recreation isn't counted as a new visit.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            TrackerAdapter t = ((OneClickApp) getActivity().getApplication()).getTracker();
            t.setScreenName("Herramientas Debug");
            t.send(new HitBuilders.AppViewBuilder().build());
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Herramientas Debug")
                    .setAction("Herramientas Debug")
                    .setLabel("Visita")
                    .build());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_debugtools, container, false);

        ListView table = (ListView)view.findViewById(R.id.wifiToolsActivity_list);
        table.setAdapter(new DeviceToolAdapter(getDeviceOptions(), table, this));

        HeaderView headerView = (HeaderView) view.findViewById(R.id.headerview);
        headerView.showRefresh(false);
        headerView.setOnBackClickedListener(this);

        pDialogMP = new ProgressDialog(inflater.getContext());
        pDialogMP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialogMP.setMessage(getResources().getString(R.string.generando_informe));
        pDialogMP.setCancelable(false);

        return view;
    }

    @Override
    public void onBack() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onDeviceToolClick(Context context, String deviceToolId) {
        if (SEND_REPORT_TAG.equals(deviceToolId)) {
            final Intent sendReportIntent = new Intent(context, OneFragmentActivity.class);
            sendReportIntent.putExtra("class", SendReportFragment.class);
            startActivity(sendReportIntent);
        }
    }

    /**
     * Each DeviceTool pairs the id that onDeviceToolClick matches with an icon and a label string.
     */
    private List<DeviceTool> getDeviceOptions() {
        final List<DeviceTool> options = new LinkedList<DeviceTool>();
        options.add(new DeviceTool(SEND_REPORT_TAG, R.drawable.settings, R.string.activityDebugTools_sendReport));
        return options;
    }
}
