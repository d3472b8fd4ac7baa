/*
 * Shows a diagnosis summary as an expandable list backed by a SummaryAdapter, with a loading panel
 * covering the list at first. updateTable, showLoadingView and hideLoadingView are public so a
 * caller can refresh or swap the display, and they need onCreateView to have run first. Tapping a
 * child opens DiagDetailActivity with the group and child positions. Tapping a group logs an
 * analytics event once per fragment, and the group expands only when the session's current
 * troubleshoot is complete.
 */
package es.talvera.android.oneclick.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.diagnosis.DiagDetailActivity;
import es.talvera.android.oneclick.activity.diagnosis.adapter.SummaryAdapter;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.singleton.Session;

public class DiagSummaryFragment extends Fragment implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {
	
	private static final String GROUP_CLICKED = "GROUP_CLICKED";
	
	private SummaryAdapter summaryAdapter;
	/**
	 * Set on the first group tap so the "Desplega" event is sent only once. It is saved in
	 * onSaveInstanceState and restored in onCreate, so a recreation keeps it.
	 */
	private boolean groupClicked = false;
	private ExpandableListView table;
	private LinearLayout loadingLayout; 
	

    public DiagSummaryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen and visit hits go out only on a fresh creation. On recreation, such as after
        // a rotation, the bundle is non-null, so only the flag is restored and no second visit is
        // logged.
        if (savedInstanceState == null) {
            TrackerAdapter t = ((OneClickApp) getActivity().getApplication()).getTracker();
            t.setScreenName("Diagnóstico Resumen");
            t.send(new HitBuilders.AppViewBuilder().build());
            t.send(new HitBuilders.EventBuilder()
            .setCategory("Diagnóstico")
            .setAction("Diagnóstico Resumen")
            .setLabel("Visita")
            .build());
        } else {
            groupClicked = savedInstanceState.getBoolean(GROUP_CLICKED, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(GROUP_CLICKED, groupClicked);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_diagnosis_summary, container, false);
		
		summaryAdapter = new SummaryAdapter();
		table = (ExpandableListView) view.findViewById(R.id.diagnosisActivitySummary_table);
		table.setAdapter(summaryAdapter);
		table.setOnGroupClickListener(this);
		table.setOnChildClickListener(this);
		
        // The table starts hidden behind the loading panel until hideLoadingView swaps the two.
        table.setVisibility(View.GONE);
        
		loadingLayout = (LinearLayout) view.findViewById(R.id.diagnosisActivitySummary_status);
		
		TextView status = (TextView) view.findViewById(R.id.diagnosisActivitySummary_statusText);
		status.setVisibility(View.VISIBLE);
		status.setTypeface(Fonts.getInstance(inflater.getContext()).getVerdanaFont());
        
        // On recreation the loading panel is skipped and the table is shown straight away.
        if(savedInstanceState != null){
        	hideLoadingView();
        }
        
        return view;
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		Intent intent = new Intent(v.getContext(), DiagDetailActivity.class);
		intent.putExtra("diagnosis_group_position_extra", groupPosition);
		intent.putExtra("diagnosis_child_position_extra", childPosition);
		startActivity(intent);
		// Returning true marks the tap as handled.
		return true;
	}
	
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		if(!groupClicked){
			groupClicked = true;
			TrackerAdapter t = ((OneClickApp) getActivity().getApplication()).getTracker();
            t.send(new HitBuilders.EventBuilder()
            .setCategory("Diagnóstico")
            .setAction("Diagnóstico Resumen")
            .setLabel("Desplega")
            .build());
		}
		// Returning true consumes the tap and stops the default expand or collapse, so groups open
		// only once getComplete reports true. The analytics flag is set before this point either
		// way.
		return !Session.getInstance().getCurrentTroubleShoot().getComplete();
	}
	
	// Actualiza la tabla para mostrar los resultados
	public void updateTable(){
		// Makes the list re-read its groups and children from the adapter.
		summaryAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Both view methods use fields set in onCreateView, so calling them before that throws a
	 * NullPointerException.
	 */
	public void hideLoadingView(){
		loadingLayout.setVisibility(View.GONE);
		table.setVisibility(View.VISIBLE);
	}

	public void showLoadingView(){
		loadingLayout.setVisibility(View.VISIBLE);
		table.setVisibility(View.GONE);
	}
}
