/*
 * Tutorial screen of the interference meter: it receives five modem and network values as intent
 * extras and shows the tutorial texts. When the start button is tapped with Wi-Fi on, it passes
 * the same five values on to MedidorInterfActivity4. The screen-view and visit analytics go out
 * only on first creation. Whether the "Ver más" event has already been sent survives recreation
 * through the saved instance state. Clicks not handled here are delegated to ActionFactory.
 */
package es.talvera.android.oneclick.activity.wifitools.medidorinterf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.action.ActionFactory;
import es.talvera.android.oneclick.activity.base.SchamanWsActivityBase;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.singleton.AppStack;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.util.modalpanel.ModalPanelUtils;
import es.talvera.android.oneclick.util.wifi.WifiUtils;

/**
 * Medidor de interferencias. Tutorial.
 */
public class MedidorInterfActivity3 extends SchamanWsActivityBase implements
        View.OnClickListener {

    /**
     * Bundle key under which verMasClicked is saved in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String VERMAS_CLICKED = "VERMAS_CLICKED";

    /**
     * These five values are read from the launching intent in onCreate and are only used again in
     * comenzarClick, where they are forwarded unchanged.
     */
    private String modemChannel;
    private String modemBssid;
    private String bssidToCheck;
    private String ssidToCheck;
    private String modemInvalidChannels;

    /**
     * Set on the first tap of the text2 panel so the "Ver más" analytics event is sent at most
     * once, including after the activity is recreated.
     */
    private boolean verMasClicked;

    // =====
    // Activity events
    // =====

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set layout
        setContentView(R.layout.activity_wifitools_medidor_3);

        // Get intent data
        modemChannel = getIntent().getExtras().getString(
                "medidor_modem_channel_extra");
        modemBssid = getIntent().getExtras().getString(
                "medidor_modem_bssid_extra");
        modemInvalidChannels = getIntent().getExtras().getString(
                "medidor_modem_invalid_channels_extra");
        bssidToCheck = getIntent().getExtras().getString(
                "medidor_check_bssid_extra");
        ssidToCheck = getIntent().getExtras().getString(
                "medidor_check_ssid_extra");

        // Set components
        findViewById(R.id.headerBackButton).setOnClickListener(this);

        TextView headerText = (TextView) findViewById(R.id.headerText);
        headerText.setTypeface(Fonts.getInstance(this).getTrebucBoldFont());
        headerText.setText(getResources().getString(
                R.string.activityWTMedidor3_title));

        // The header refresh control and its progress indicator are hidden because this screen has
        // nothing to reload.
        findViewById(R.id.headerRefresh).setVisibility(View.GONE);
        findViewById(R.id.headerProgress).setVisibility(View.GONE);

        TextView text = (TextView) findViewById(R.id.wtMedidor3Activity_text1);
        text.setTypeface(Fonts.getInstance(this).getVerdanaFont());

        text = (TextView) findViewById(R.id.wtMedidor3Activity_text2);
        text.setTypeface(Fonts.getInstance(this).getVerdanaFont());
        text = (TextView) findViewById(R.id.wtMedidor3Activity_text3);
        text.setTypeface(Fonts.getInstance(this).getVerdanaFont());
        // Only the panel around text2 is registered for clicks; tapping it opens the extra info
        // panel handled in onClick.
        findViewById(R.id.wtMedidor3Activity_text2Panel).setOnClickListener(
                this);

        Button button = (Button) findViewById(R.id.wtMedidor3Activity_button);
        button.setTypeface(Fonts.getInstance(this).getVerdanaBoldFont());
        button.setOnClickListener(this);

        // A null bundle means a fresh start, so the visit is tracked once; on recreation, for
        // example after rotation, no hit is sent again and the flag is restored instead.
        if (savedInstanceState == null) {

            // Send analytics
            TrackerAdapter t = ((OneClickApp) getApplication()).getTracker();
            t.setScreenName("Interferencias Tutorial");
            t.send(new HitBuilders.AppViewBuilder().build());
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Interferencias")
                    .setAction("Interferencias Tutorial")
                    .setLabel("Visita").build());

        } else {

            // Restore state
            verMasClicked = savedInstanceState.getBoolean(VERMAS_CLICKED,
                    false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Save state
        outState.putBoolean(VERMAS_CLICKED, verMasClicked);
    }

    // =====
    // Own methods
    // =====

    private void comenzarClick() {

        // Send analytics
        TrackerAdapter t = ((OneClickApp) getApplication()).getTracker();
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Interferencias")
                .setAction("Interferencias Tutorial")
                .setLabel("Comenzar").build());

        // All five extras are forwarded under the same keys they arrived with, so step 4 can read
        // them exactly as this screen did.
        Intent intent = new Intent(this, MedidorInterfActivity4.class);
        intent.putExtra("medidor_modem_channel_extra", modemChannel);
        intent.putExtra("medidor_modem_bssid_extra", modemBssid);
        intent.putExtra("medidor_check_bssid_extra", bssidToCheck);
        intent.putExtra("medidor_check_ssid_extra", ssidToCheck);
        intent.putExtra("medidor_modem_invalid_channels_extra",
                modemInvalidChannels);
        startActivity(intent);

        // The pop runs only after startActivity, so the shared stack changes once the next step
        // has been launched.
        AppStack.getInstance().pop();
    }

    // =====
    // Listeners
    // =====

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wtMedidor3Activity_button:
                // Starting the measurement needs Wi-Fi on; otherwise an error panel is shown and
                // no activity is started.
                if (WifiUtils.isWifiEnabled(this))
                    comenzarClick();
                else
                    ModalPanelUtils
                            .showInfoMP(
                                    this,
                                    getResources().getString(R.string.error),
                                    getResources()
                                            .getString(
                                                    R.string.activityWTMedidor3_errornowifi),
                                    true, false, null);

                break;
            case R.id.wtMedidor3Activity_text2Panel: {
                // Only the analytics event is guarded by the flag; the info panel below opens on
                // every tap.
                if (!verMasClicked) {

                    verMasClicked = true;

                    // Send analytics
                    TrackerAdapter t = ((OneClickApp) getApplication())
                            .getTracker();
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Interferencias")
                            .setAction("Interferencias Tutorial")
                            .setLabel("Ver m\u00e1s")
                            .build());
                }

                // This is not an Action
                ModalPanelUtils
                        .showInfoMP(
                                this,
                                getResources().getString(R.string.info),
                                getResources().getString(
                                        R.string.activityWTMedidor3_text2),
                                true, true, null);
                break;
            }
            // Any other view using this listener, including the header back button, is handled by
            // the action ActionFactory builds for that view.
            default:
                // Use ActionFactory to manage clicks
                ActionFactory.getInstance(this, v).execute();
                break;
        }
    }
}
