/*
 * Lets the user pick a visible Wi-Fi network when the config-based check cannot choose one, then
 * opens MedidorInterfActivity3 for it. The intro message depends on the connectivity and
 * web-service-error extras. Each scan result becomes a label and a value "BSSID without
 * colons#@sep@#SSID". onItemClick stores the selection in the adapter, and continuarClick splits
 * the selected value back into its parts for the next screen's extras.
 */
package es.talvera.android.oneclick.activity.wifitools.medidorinterf;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.action.ActionFactory;
import es.talvera.android.oneclick.activity.base.base.ActivityBase;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.singleton.AppStack;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.util.StringUtils;
import es.talvera.android.oneclick.util.modalpanel.ModalPanelUtils;
import es.talvera.android.oneclick.util.modalpanel.adapter.ListDialogRadioListAdapter;
import es.talvera.android.oneclick.util.wifi.WifiUtils;

import java.util.ArrayList;
import java.util.List;

public class MedidorInterfActivity2 extends ActivityBase implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Holds the labels, the encoded values and the selected index; continuarClick reads the
     * selection from here.
     */
    private ListDialogRadioListAdapter adapter;

    private boolean fromSchamanError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_wifitools_medidor_2);

        // Expects the caller to pass extras; the connectivity flag defaults to false when absent.
        boolean connectivity = this.getIntent().getExtras().getBoolean("medidor_connectivity_extra");
        this.fromSchamanError = this.getIntent().getExtras().getBoolean("medidor_schaman_error_extra", false);

        //HEADER
        this.findViewById(R.id.headerBackButton).setOnClickListener(this);

        TextView headerText = (TextView)this.findViewById(R.id.headerText);
        headerText.setTypeface(Fonts.getInstance(this).getTrebucBoldFont());
        headerText.setText(this.getResources().getString(R.string.activityWTMedidor2_title));

        this.findViewById(R.id.headerRefresh).setVisibility(View.GONE);
        this.findViewById(R.id.headerProgress).setVisibility(View.GONE);
        //HEADER

        TextView textView = (TextView)this.findViewById(R.id.wtMedidor2Activity_text);
        textView.setTypeface(Fonts.getInstance(this).getVerdanaFont());

        // Seleccionamos el mensaje a mostrar
        if(fromSchamanError){
            textView.setText(R.string.activityWTMedidor2_text3);
        }else{
            textView.setText(connectivity?R.string.activityWTMedidor2_text1:R.string.activityWTMedidor2_text2);
        }

        // Listado de redes WiFi visibles
        List<String> labels = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        for(ScanResult wifi : WifiUtils.getScanResults(this)){

            // Label example: SSID "Home" on a 5 GHz frequency shows as "Home (5GHz)".
            labels.add(wifi.SSID + " (" + (WifiUtils.is5Ghz(wifi.frequency)?"5GHz":"2.4GHz") + ")");
            // Value example: BSSID aa:bb:cc:dd:ee:ff with SSID "Home" becomes
            // "aabbccddeeff#@sep@#Home".
            values.add(wifi.BSSID.replace(":", "") + "#@sep@#" + wifi.SSID);
        }

        this.adapter = new ListDialogRadioListAdapter(null, labels, values);

        //Continuar boton
        Button continuarButton =  (Button)this.findViewById(R.id.wtMedidor2Activity_button);
        continuarButton.setOnClickListener(this);
        continuarButton.setTypeface(Fonts.getInstance(this).getVerdanaBoldFont());

        //LIST
        ListView list = (ListView)this.findViewById(R.id.wtMedidor2Activity_list);
        list.setAdapter(this.adapter);
        list.setOnItemClickListener(this);

        // Tracking
        TrackerAdapter t = ((OneClickApp) this.getApplication()).getTracker();

        // Visita
        t.setScreenName("Interferencias No Visible");
        t.send(new HitBuilders.AppViewBuilder().build());
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Interferencias")
                .setAction("Interferencias No Visible")
                .setLabel("Visita")
                .build());
        // Visita
    }

    private void continuarClick(){

        // Wi-Fi is checked again because it may have been switched off while this screen was open.
        if(WifiUtils.isWifiEnabled(this)){
            if(StringUtils.hasText(this.adapter.getSelectedValue())){

                Intent i = new Intent(this, MedidorInterfActivity3.class);
                // The channel is looked up from the colon-less BSSID; when the lookup returns
                // null, 0 is passed instead.
                i.putExtra("medidor_modem_channel_extra", WifiUtils.getChannelFromBSSID(this, this.adapter.getSelectedValue().split("#@sep@#")[0])!=null?String.valueOf(WifiUtils.getChannelFromBSSID(this, this.adapter.getSelectedValue().split("#@sep@#")[0])):0);
                // The modem BSSID is left empty because the network was picked by the user, not
                // taken from the config.
                i.putExtra("medidor_modem_bssid_extra", "");

                i.putExtra("medidor_check_bssid_extra", this.adapter.getSelectedValue().split("#@sep@#")[0]);

                try{
                    // An empty SSID leaves no second element, since split drops trailing empty
                    // strings: "aabbccddeeff#@sep@#" splits to one element. The index error is
                    // caught and an empty SSID is passed.
                    i.putExtra("medidor_check_ssid_extra", this.adapter.getSelectedValue().split("#@sep@#")[1]);
                }catch (IndexOutOfBoundsException e){
                    i.putExtra("medidor_check_ssid_extra", "");
                }

                // Por defecto todos los canales se consideran validos salvo el 14
                String invalidChannels = "14";

                i.putExtra("medidor_modem_invalid_channels_extra", invalidChannels);

                this.startActivity(i);
                AppStack.getInstance().pop();
            }else{
                ModalPanelUtils.showInfoMP(this, this.getResources().getString(R.string.error), this.getResources().getString(R.string.mpradiolist_optionRequired), true, false, null);
            }
        }else{
            ModalPanelUtils.showInfoMP(this, this.getResources().getString(R.string.error), this.getResources().getString(R.string.activityWTMedidor2_errornowifi), true, false, null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.wtMedidor2Activity_button:
                this.continuarClick();
                break;
            default:
                ActionFactory.getInstance(this, v).execute();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter keeps the single selected position; notifyDataSetChanged redraws the list so
        // the radio mark moves.
        this.adapter.setSelectedIndex(position);
        this.adapter.notifyDataSetChanged();
    }
}
