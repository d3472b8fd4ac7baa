/*
 * Start screen for diagnosis: it sets its fonts, and the start button opens DiagSummaryActivity
 * and sends a "Comenzar" event. Each onResume sends the screen-view and visit events, then checks
 * the DeepLink singleton. A "start" destination is cleared and then acts as a click on the start
 * button, so a deep link launches the diagnosis automatically.
 */
package es.talvera.android.oneclick.fragment;

import android.content.Intent;
import android.graphics.Typeface;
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
import es.talvera.android.oneclick.activity.diagnosis.DiagSummaryActivity;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.singleton.DeepLink;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.util.StringUtils;

public class DiagMainFragment extends Fragment implements View.OnClickListener {

    /**
     * Kept as a field so onResume can click it programmatically for a deep link.
     */
    private Button startButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_diagnosis_main, container, false);

        Typeface trbBold = Fonts.getInstance(inflater.getContext()).getTrebucBoldFont();
        Typeface verdanaBold = Fonts.getInstance(inflater.getContext()).getVerdanaBoldFont();
        Typeface verdana = Fonts.getInstance(inflater.getContext()).getVerdanaFont();

        ((TextView) view.findViewById(R.id.diagnosisActivityMain_text1)).setTypeface(trbBold);
        ((TextView) view.findViewById(R.id.diagnosisActivityMain_text2)).setTypeface(verdana);
        startButton = (Button) view.findViewById(R.id.diagnosisActivityMain_startbutton);
        startButton.setTypeface(verdanaBold);

        startButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        TrackerAdapter t = ((OneClickApp) getActivity().getApplication()).getTracker();
        t.setScreenName("Diagnóstico Inicio");
        t.send(new HitBuilders.AppViewBuilder().build());
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Diagnóstico")
                .setAction("Diagnóstico Inicio")
                .setLabel("Visita")
                .build());

        DeepLink deepLink = DeepLink.getInstance();

        if (StringUtils.hasText(deepLink.getUrlDest())) {
            // The destination is cleared before the click, so a later resume doesn't start the
            // diagnosis again; any other value is left untouched.
            switch (deepLink.getUrlDest()) {
                case "start":
                    deepLink.setUrlDest(null);
                    startButton.performClick();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.diagnosisActivityMain_startbutton) {
            startActivity(new Intent(v.getContext(), DiagSummaryActivity.class));
            TrackerAdapter t = ((OneClickApp) getActivity().getApplication()).getTracker();
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Diagnóstico")
                    .setAction("Diagnóstico Inicio")
                    .setLabel("Comenzar")
                    .build());
        }
    }

}
