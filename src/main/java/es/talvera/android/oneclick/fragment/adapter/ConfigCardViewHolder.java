/*
 * Holds references to one inflated config card's labels, alert area and five action buttons. They
 * are looked up once, in the constructor, so the adapter can rebind a recycled card without
 * searching its view tree again.
 */
package es.talvera.android.oneclick.fragment.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonFlat;

import es.talvera.android.oneclick.R;

public class ConfigCardViewHolder extends RecyclerView.ViewHolder {

    public TextView ssidNameLabel;
    public TextView bandLabel;
    public TextView bodyLabel;
    // alert
    public ViewGroup alertLayout;
    public TextView alertBodyLabel;
    // actions
    public ButtonFlat switchOnButton;
    public ButtonFlat switchOffButton;
    public ButtonFlat shareButton;
    public ButtonFlat configureButton;
    public ButtonFlat resolveButton;


    public ConfigCardViewHolder(View itemView) {
        super(itemView);

        // Each cast assumes the layout gives that id a view of the matching type; any other type
        // throws ClassCastException when the holder is built.
        ssidNameLabel = (TextView) itemView.findViewById(R.id.ssidNameLabel);
        bandLabel = (TextView) itemView.findViewById(R.id.bandLabel);
        // The body text is found under the messageBody id, not under an id named after the field.
        bodyLabel = (TextView) itemView.findViewById(R.id.messageBody);

        alertLayout = (ViewGroup) itemView.findViewById(R.id.alertLayout);
        alertBodyLabel = (TextView) itemView.findViewById(R.id.alertBodyLabel);

        switchOnButton = (ButtonFlat) itemView.findViewById(R.id.action_switch_on);
        switchOffButton = (ButtonFlat) itemView.findViewById(R.id.action_switch_off);
        shareButton = (ButtonFlat) itemView.findViewById(R.id.action_share);
        configureButton = (ButtonFlat) itemView.findViewById(R.id.action_configure);
        resolveButton = (ButtonFlat) itemView.findViewById(R.id.action_alert_resolve);

    }

}
