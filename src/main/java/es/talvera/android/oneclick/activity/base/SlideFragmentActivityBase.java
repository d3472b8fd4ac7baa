package es.talvera.android.oneclick.activity.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.View;
import android.widget.LinearLayout;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.SplashActivity;
import es.talvera.android.oneclick.activity.base.base.FragmentActivityBase;
import es.talvera.android.oneclick.activity.base.impl.SlideImpl;
import es.talvera.android.oneclick.singleton.MenuBar;
import es.talvera.android.oneclick.util.AppFeatures;
import es.talvera.android.oneclick.util.botonera.BotoneraListener;
import es.talvera.android.oneclick.util.slide.PanelSlideListener;
import es.talvera.android.oneclick.view.DisableSlidingPaneLayout;
import es.talvera.android.oneclick.view.MenuBarView;

/**
 * <p>
 * Base class used by <b>all</b> the activities from this application that use
 * lateral slide bar to make a FragmentActivity.
 * 
 */
public abstract class SlideFragmentActivityBase extends FragmentActivityBase implements PanelSlideListener, BotoneraListener, SlidingPaneLayout.PanelSlideListener, View.OnClickListener {
	/* ***************************************************************************** */
	/* ******************** ATTRIBUTES ********************* */
	/* ***************************************************************************** */
	// Slide bar
	private SlideImpl slideImpl;
	// Crash on creation handler
	protected boolean onCreateAborted = false;

	/* ***************************************************************************** */
	/* ******************** METHODS ********************* */
	/* ***************************************************************************** */
	/**
	 * Priority: 2 <br>
	 * Component: Activity <br>
	 * Layer: UI <br>
	 * <p>
	 * Design the slide menu. <br>
	 * <p>
	 * Crash Management:<br>
	 *  If the MenuBar state has not been loaded, the app is restarted from the Splash.
	 *  
	 * @param savedInstanceState previous state of the object if exits, null otherwise.
	 * @return void
	 * @Override
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs first so the activity is pushed onto AppStack and pDialogMP exists even when
		// creation is aborted below.
		super.onCreate(savedInstanceState);
		// CrashHandler: the MenuBar state is missing
		if (MenuBar.getInstance().getMenu() == null) {
			// Set the property is crashed
			onCreateAborted = true;
			// Start a fresh Splash in order to reload MenuBar state.
			startActivity(new Intent(this, SplashActivity.class));
			//Finish the activity which has caused the error.
			finish();
		} else {
			// Only reached when the MenuBar state exists. On the aborted path no layout is set and
			// slideImpl stays null, so subclasses must check onCreateAborted before touching views
			// or the slide.
			setContentView(R.layout.template_with_slide);
			// View: Slide Menu
			DisableSlidingPaneLayout layout = (DisableSlidingPaneLayout) findViewById(R.id.layout);
			layout.setPanelSlideListener(this);
			// Swipe opening of the side panel follows the feature flag.
			layout.setSlidingEnable(AppFeatures.FEATURE_SIDE_PANEL);
			// View: Slide Options
			LinearLayout slide = (LinearLayout) findViewById(R.id.slice);
			LinearLayout slideOptions = (LinearLayout) findViewById(R.id.slideOptions);
			// View: Content Layout
			View content = findViewById(R.id.tabhost);
			// The panel starts closed, so content starts enabled. SlideImpl disables it only while
			// the panel is open.
			content.setEnabled(true);
			// View: Menu Bar
			MenuBarView botonera = (MenuBarView) findViewById(R.id.menubar);
			// Menu bar clicks come to this activity and go through SlideImpl.onClick. They take
			// the same ActionFactory path as the slide options.
			botonera.setOnClickListener(this);
			// View: SlideImpl
			slideImpl = new SlideImpl(this, layout, slide, slideOptions, content, botonera); 
			}
	}
	
	/**
	 * Priority: 3 <br>
	 * Component: Activity <br>
	 * Layer: UI <br>
	 * <p>
	 * Update the content of the views from the Slide. (I.e: the login part)
	 * 
	 * @return void
	 */
	protected void updateLateralLoginViews() {
		// Requires a normal onCreate; slideImpl is null when creation was aborted.
		slideImpl.updateLoginViews();
	}

	/**
	 * Priority: 3
	 * <p>
	 * Component: Activity
	 * <p>
	 * Layer: UI
	 * <p>
	 * The views from the Slide are loaded.
	 * 
	 * @Override
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the slide on every resume so login changes made elsewhere show. Options stay
		// unclickable while the panel is closed.
		slideImpl.onResume();
	}

	/**
	 * Priority: 3
	 * <p>
	 * Component: Activity
	 * <p>
	 * Layer: UI
	 * <p>
	 * Calls to ActionFactory through the Slide.
	 * 
	 * @Override
	 */
	@Override
	public void onClick(View v) {
		// Single click entry for the menu bar and every slide option, since SlideImpl wires those
		// views to this activity.
		slideImpl.onClick(v);
	}

	/**
	 * Priority: 4 <br>
	 * Component: Activity <br>
	 * Layer: UI <br>
	 * <p>
	 * Set the background of the MainView to white.
	 * 
	 * @param view
	 *            panel
	 * @param slideOffset
	 *            slide offset
	 * @return void
	 * @Override
	 */
	@Override
	public void onPanelSlide(View view, float slideOffset) {
		slideImpl.onPanelSlide(view, slideOffset);
	}

	/**
	 * Priority: 3 <br>
	 * Component: Activity <br>
	 * Layer: UI <br>
	 * <p>
	 * Disable the MainView and enable the slide menu.
	 * 
	 * @param view
	 *            panel
	 * @return void
	 * @Override
	 */
	@Override
	public void onPanelOpened(View view) {
		slideImpl.onPanelOpened(view);
	}

	/**
	 * Priority: 3 <br>
	 * Component: Activity <br>
	 * Layer: UI <br>
	 * <p>
	 * Disable the slide menu and enable the MainView.
	 * 
	 * @param view
	 *            panel
	 * @return void
	 * @Override
	 */
	@Override
	public void onPanelClosed(View view) {
		slideImpl.onPanelClosed(view);
	}

	/**
	 * Priority: 3 <br>
	 * Component: Activity <br>
	 * Layer: UI <br>
	 * <p>
	 * Opens the lateral menu.
	 * 
	 * @return void
	 * @Override
	 */
	@Override
	public void openSlide() {
		slideImpl.openSlide();
	}

	/**
	 * Priority: 3 <br>
	 * Component: Activity <br>
	 * Layer: UI <br>
	 * <p>
	 * Closes the lateral menu.
	 * 
	 * @return void
	 * @Override
	 */
	@Override
	public void closeSlide() {
		slideImpl.closeSlide();
	}

	/**
	 * Priority: 3
	 * <p>
	 * Component: Activity
	 * <p>
	 * Layer: UI
	 * <p>
	 * Checks if the slide is open.
	 * 
	 * @return boolean
	 */

	public boolean isSlideOpen() {
		return slideImpl.isOpen();
	}
	
	/**
	 * Priority: 3
	 * <p>
	 * Component: Activity
	 * <p>
	 * Layer: UI
	 * <p>
	 * Opens the next page of the botonera.
	 * 
	 * @return void
	 * @Override
	 */
	@Override
	public void botNextPage() {
		slideImpl.botNextPage();
	}
	
	/** 
	 * Priority: 2 
	 * <p> 
	 * Component: Activity
	 * <p>
	 * Layer: UI
	 * <p>
	 * Disables possibility to open the slide.
	 * 
	 * @return void
	 */
	public void disableSliding() {
		// Looked up on each call and relies on the layout set in onCreate; it has no such view
		// when creation was aborted.
		DisableSlidingPaneLayout layout = (DisableSlidingPaneLayout) findViewById(R.id.layout); 
		layout.disableSwipeSliding();
	}
	
	
	/** 
	 * Priority: 2 
	 * <p> 
	 * Component: Activity
	 * <p>
	 * Layer: UI
	 * <p>
	 * Enables possibility to open the slide.
	 * 
	 * @return void
	 */
	public void enableSliding() {
		DisableSlidingPaneLayout layout = (DisableSlidingPaneLayout) findViewById(R.id.layout); 
		layout.enableSwipeSliding();
	}

		
}
