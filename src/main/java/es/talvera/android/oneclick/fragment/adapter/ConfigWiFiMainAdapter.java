/*
 * Binds each Wifi in the Session's wifi configuration to a card. The Wifi's band, enabled flag and
 * first SSID decide the labels, colours and visible action buttons. On a card, each button that
 * gets a click handler gets the same one, which passes the press to onActionClicked; that method
 * picks the ConfWiFiActionsListener method from the clicked view's id. Presses reach a listener
 * only once setListener has supplied one.
 */
package es.talvera.android.oneclick.fragment.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.pojo.schamanws.SSID;
import es.talvera.android.oneclick.pojo.schamanws.Wifi;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.singleton.Session;

import java.util.List;

public class ConfigWiFiMainAdapter extends RecyclerView.Adapter<ConfigCardViewHolder> {

    /**
     * Null until setListener is called; onActionClicked checks it on every press, so it can be set
     * or replaced after cards are already bound.
     */
    private ConfWiFiActionsListener listener;


    @Override
    public ConfigCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context ctx = parent.getContext();

        // attachToRoot is false because the RecyclerView attaches the card itself; passing parent
        // still lets the card's layout params be resolved.
        View v = LayoutInflater.from(ctx).inflate(R.layout.list_card_conf_wifi, parent, false);

        return new ConfigCardViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ConfigCardViewHolder vh, int position) {

        // This is the list whose size getItemCount returns, so position indexes it directly.
        List<Wifi> wifis = Session.getInstance().getWifiConfig().getWifis();

        Fonts.setVerdanaBoldFont(vh.bandLabel);
        Fonts.setVerdanaBoldFont(vh.ssidNameLabel);
        Fonts.setVerdanaFont(vh.bodyLabel);

        Fonts.setVerdanaFont(vh.alertBodyLabel);

        final Wifi wifi = wifis.get(position);

        vh.bandLabel.setText(wifi.getBand() + " GHz");
        // Only a band equal to "2.4", ignoring case, gets the 2.4 colour; any other value, such as
        // "5", gets the 5 colour. The text is the band plus " GHz", e.g. "2.4 GHz".
        vh.bandLabel.setBackgroundResource(wifi.getBand().equalsIgnoreCase("2.4") ? R.color.wifi_band_2_4 : R.color.wifi_band_5);


        vh.bodyLabel.setText(wifi.getEnabled() ? R.string.activityWTMain_wifi_ok : R.string.activityWTMain_wifi_off);


        // A Wifi with no SSIDs shows a generic name and only the switch-on button, and its clicks
        // pass a null SSID. Visibilities are set in both branches because a recycled card keeps
        // the state left by its previous item.
        if (wifi.getSsids().isEmpty()) {

            vh.ssidNameLabel.setText(R.string.activityWTMain_mired);

            View.OnClickListener actionListeners = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionClicked(v, wifi, null);
                }
            };

            vh.switchOnButton.setVisibility(View.VISIBLE);
            vh.switchOnButton.setOnClickListener(actionListeners);

            vh.switchOffButton.setVisibility(View.INVISIBLE);

            vh.configureButton.setVisibility(View.INVISIBLE);

            vh.shareButton.setVisibility(View.INVISIBLE);

            vh.alertLayout.setVisibility(View.GONE);

        } else {

            // Only the first SSID drives the card; any later ones are not shown.
            final SSID ssid = wifi.getSsids().get(0);

            // The alert shows only for low security; its text then tells an open network apart
            // from one with merely weak security.
            vh.alertLayout.setVisibility(ssid.isSecurityLow() ? View.VISIBLE : View.GONE);

            vh.alertBodyLabel.setText(ssid.isSecurityOpen() ?
                    R.string.activityWTMain_wifi_alert_nosecurity :
                    R.string.activityWTMain_wifi_alert_lowsecurity);

            vh.ssidNameLabel.setText(ssid.getSsid());

            View.OnClickListener actionListeners = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionClicked(v, wifi, ssid);
                }
            };

            // Switch on and switch off never show together: an enabled Wifi shows only switch off,
            // a disabled one only switch on.
            vh.switchOnButton.setVisibility(wifi.getEnabled() ? View.INVISIBLE : View.VISIBLE);
            vh.switchOnButton.setOnClickListener(actionListeners);

            vh.switchOffButton.setVisibility(wifi.getEnabled() ? View.VISIBLE : View.INVISIBLE);
            vh.switchOffButton.setOnClickListener(actionListeners);

            // Sharing is offered only when the Wifi is enabled and its password is readable.
            if (wifi.getEnabled() && wifi.getPasswdRedeable()) {
                vh.shareButton.setVisibility(View.VISIBLE);
            } else {
                vh.shareButton.setVisibility(View.INVISIBLE);
            }
            vh.shareButton.setOnClickListener(actionListeners);

            vh.configureButton.setVisibility(wifi.getEnabled() ? View.VISIBLE : View.INVISIBLE);
            vh.configureButton.setOnClickListener(actionListeners);
            vh.resolveButton.setOnClickListener(actionListeners);

        }

    }

    @Override
    public int getItemCount() {
        return Session.getInstance().getWifiConfig().getWifis().size();
    }


    public interface ConfWiFiActionsListener {

        void onSwitchOnActionClicked(Wifi wifi, SSID ssid);

        void onSwitchOffActionClicked(Wifi wifi, SSID ssid);

        void onShareActionClicked(Wifi wifi, SSID ssid);

        void onConfigureActionClicked(Wifi wifi, SSID ssid);

        void onResolveActionClicked(Wifi wifi, SSID ssid);

    }

    /**
     * Maps the pressed view's id to one listener method. A press does nothing when no listener is
     * set or the id is not one of the five actions.
     */
    private void onActionClicked(View v, Wifi wifi, SSID ssid) {
        if (listener != null) {
            switch (v.getId()) {
                case R.id.action_switch_on:
                    listener.onSwitchOnActionClicked(wifi, ssid);
                    break;
                case R.id.action_switch_off:
                    listener.onSwitchOffActionClicked(wifi, ssid);
                    break;
                case R.id.action_share:
                    listener.onShareActionClicked(wifi, ssid);
                    break;
                case R.id.action_configure:
                    listener.onConfigureActionClicked(wifi, ssid);
                    break;
                case R.id.action_alert_resolve:
                    listener.onResolveActionClicked(wifi, ssid);
                    break;
            }
        }

    }


    public void setListener(ConfWiFiActionsListener someListener) {
        listener = someListener;
    }

}
