/*
 * Hosts ConfWifiMainFragment in the content container under a header view. The fragment reports
 * its web requests through onRequestStarted and onRequestDone, which start and stop the header's
 * progress. Back finishes the activity. Refresh clears the session's cached wifi config and then
 * asks the fragment to reload through onResumeOrRefresh. The refresh analytics event is sent at
 * most once, and the flag that tracks it is kept across recreation.
 */
package es.talvera.android.oneclick.activity.wifitools.confwifi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.base.SchamanWsActivityBase;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.fragment.ConfWifiMainFragment;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.view.HeaderView;

public class ConfWifiMainActivity extends SchamanWsActivityBase implements
		ConfWifiMainFragment.OnWebRequestListener, HeaderView.OnBackClickedListener,
		HeaderView.OnRefreshClickedListener {

	private static final String CONTENT_FRAGMENT_TAG = "CONF_WIFI_FRAGMENT";
	private final static String REFRESH_CLICKED = "REFRESH_CLICKED";
	
	private boolean refreshClicked;
	
	// SCREEN COMPONENTS
	private HeaderView mHeaderView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_empty);
		mHeaderView = (HeaderView) findViewById(R.id.headerview);
		mHeaderView.setTitle(R.string.activityWTMain_title);
		mHeaderView.setOnBackClickedListener(this);
		mHeaderView.setOnRefreshClickedListener(this);
		((TextView) findViewById(R.id.headerText))
				.setText(getResources().getText(
						R.string.activityWTMain_title));
		
		// Restoring the flag keeps a rotation from resending the refresh event.
		refreshClicked = savedInstanceState == null ? false : savedInstanceState.getBoolean(REFRESH_CLICKED, false);
		
		FragmentManager fm = getSupportFragmentManager();
		// After recreation the fragment manager already holds the fragment under this tag, so it
		// is reattached rather than a second copy being added.
		ConfWifiMainFragment fg = (ConfWifiMainFragment) fm.findFragmentByTag(CONTENT_FRAGMENT_TAG);
		if (fg != null) {
			fm.beginTransaction().attach(fg).commit();
		}
		else {
			ConfWifiMainFragment newFragment = new ConfWifiMainFragment();
			fm.beginTransaction().replace(R.id.content, newFragment, CONTENT_FRAGMENT_TAG).commit();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(REFRESH_CLICKED, refreshClicked);
	}

	@Override
	public void onRequestDone() {
		mHeaderView.stop();
	}

	@Override
	public void onRequestStarted() {
		mHeaderView.start();
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onRefresh() {
		// Only the first refresh sends the event; each refresh still reloads.
		if (!refreshClicked) {
			refreshClicked = true;
			
			TrackerAdapter t = getTracker();
			t.send(new HitBuilders.EventBuilder()
			   .setCategory("Configurar Wifi")
			   .setAction("Configurar Wifi")
			   .setLabel("Actualizar")
			   .build());
		}
		
		// Do the same as onResume
		Fragment fg = getSupportFragmentManager().findFragmentByTag(CONTENT_FRAGMENT_TAG);
		// The instanceof check also covers a missing fragment. The cache is cleared before the
		// reload so the fragment fetches new data.
		if (fg instanceof ConfWifiMainFragment) {
			Session.getInstance().getWifiConfig().clearCache();
			((ConfWifiMainFragment) fg).onResumeOrRefresh();
		}
	}
}
