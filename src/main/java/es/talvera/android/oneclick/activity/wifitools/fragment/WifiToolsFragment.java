/*
 * Lists the available wifi tools and opens the screen for the one chosen, and also consumes a
 * pending deep link each time it resumes. getDeviceOptions builds the rows according to feature
 * flags. DeviceToolAdapter reports a tap back through onDeviceToolClick with the tool's id, which
 * maps that id to an Intent. onResume clears the session wifi config cache and translates the
 * DeepLink destination into one of the same ids. It then routes that id through onDeviceToolClick,
 * so deep links and taps open the same screens.
 */
package es.talvera.android.oneclick.activity.wifitools.fragment;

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
import es.talvera.android.oneclick.activity.wifitools.confwifi.ConfWifiMainActivity;
import es.talvera.android.oneclick.activity.wifitools.medidorinterf.fragment.MedidorInterfFragment1;
import es.talvera.android.oneclick.activity.wifitools.sendpass.SendPasswdActivity;
import es.talvera.android.oneclick.activity.wifitools.signalmeter.SignalMeterFragment;
import es.talvera.android.oneclick.adapters.DeviceToolsAdapter.DeviceTool;
import es.talvera.android.oneclick.adapters.DeviceToolsAdapter.DeviceToolAdapter;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.singleton.DeepLink;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.util.AppFeatures;
import es.talvera.android.oneclick.util.StringUtils;
import es.talvera.android.oneclick.view.HeaderView;

import java.util.LinkedList;
import java.util.List;

/**
 * Fragment donde el cliente puede escoger entre varias opciones relativas a dispositivos Wi-Fi.
 *
 */
public class WifiToolsFragment extends Fragment implements DeviceToolAdapter.OnDeviceToolClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Analytics are sent only on a fresh creation, not when the fragment is rebuilt from saved
        // state.
        if (savedInstanceState == null) {
            // Obtain the shared Tracker instance.
            TrackerAdapter t = ((OneClickApp) getActivity().getApplication()).getTracker();

            t.setScreenName("Herramientas Wifi");
            t.send(new HitBuilders.AppViewBuilder().build());
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Herramientas Wifi")
                    .setAction("Herramientas Wifi")
                    .setLabel("Visita")
                    .build());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Se comprueba si hay datos de un deep link
        Session.getInstance().getWifiConfig().clearCache();
        DeepLink deepLink = DeepLink.getInstance();

        // Only a non-empty destination is handled; the two known values map to tool ids.
        if (StringUtils.hasText(deepLink.getUrlDest())) {

            String deviceTool = null;

            // Any other destination leaves deviceTool null, so nothing opens, though the link is
            // still cleared below.
            switch (deepLink.getUrlDest()) {
                case "confwifi":
                    deviceTool = "wifitools_conf_wifi_tag";
                    break;
                case "interferences":
                    deviceTool = "wifitools_medidor_interf_tag";
                    break;
            }

            // Cleared before navigating so that coming back to this fragment does not open the
            // same screen again.
            deepLink.setUrlDest(null);

            //Si tenemos identificador de destino, entramos en la actividad que corresponde
            if (StringUtils.hasText(deviceTool)) {
                this.onDeviceToolClick(this.getActivity(), deviceTool);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_wifitools, container, false);

        HeaderView headerView = (HeaderView) view.findViewById(R.id.headerview);
        headerView.setTitle(R.string.activityWifiTools_title);
        headerView.showRefresh(false);
        headerView.showBackButton(false);

        ListView table = (ListView) view.findViewById(R.id.wifiToolsActivity_list);

        // The adapter receives the options, the ListView it fills and this fragment as the click
        // callback.
        table.setAdapter(new DeviceToolAdapter(getDeviceOptions(), table, this));

        return view;
    }

    @Override
    public void onDeviceToolClick(Context context, String deviceToolId) {
        // Ids are compared as constants first, so a null or unknown id simply opens nothing.
        if ("wifitools_conf_wifi_tag".equals(deviceToolId)) {
            startActivity(new Intent(context, ConfWifiMainActivity.class));
        } else if ("wifitools_send_passwd_tag".equals(deviceToolId)) {
            startActivity(new Intent(context, SendPasswdActivity.class));
        } else if ("wifitools_medidor_senyal_tag".equals(deviceToolId)) {
            Intent intent = new Intent(context, OneFragmentActivity.class);
            // OneFragmentActivity receives the fragment class to host in the "class" extra; Class
            // is Serializable, so it fits in the Intent.
            intent.putExtra("class", SignalMeterFragment.class);
            startActivity(intent);
        } else if ("wifitools_medidor_interf_tag".equals(deviceToolId)) {
            Intent intent = new Intent(context, OneFragmentActivity.class);
            intent.putExtra("class", MedidorInterfFragment1.class);
            startActivity(intent);
        }
    }

    private List<DeviceTool> getDeviceOptions() {

        List<DeviceTool> options = new LinkedList<>();

        // Row order follows insertion order, and the first two rows appear only when their feature
        // flag is on.
        if (AppFeatures.FEATURE_HERRAM_WIFI_CONF_WIFI) {
            options.add(new DeviceTool("wifitools_conf_wifi_tag",
                    R.drawable.wrench,
                    R.string.activityWifiTools_confWifi));
        }
        if (AppFeatures.FEATURE_HERRAM_WIFI_MEDIDOR_SENYAL) {
            options.add(new DeviceTool("wifitools_medidor_senyal_tag",
                    R.drawable.antenna,
                    R.string.activityWifiTools_medidorSenyal));
        }
        // Added unconditionally, so the "interferences" deep link always has a matching row.
        options.add(new DeviceTool("wifitools_medidor_interf_tag",
                R.drawable.equalizer,
                R.string.activityWifiTools_medidorInterf));

        return options;
    }
}
