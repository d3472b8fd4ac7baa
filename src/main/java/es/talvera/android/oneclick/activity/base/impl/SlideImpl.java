package es.talvera.android.oneclick.activity.base.impl;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.action.Action;
import es.talvera.android.oneclick.action.ActionFactory;
import es.talvera.android.oneclick.action.impl.Report;
import es.talvera.android.oneclick.pojo.loginapp.UserLogged;
import es.talvera.android.oneclick.singleton.AppStack;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.util.LoginUtils;
import es.talvera.android.oneclick.util.bus.LoginEvent;
import es.talvera.android.oneclick.util.slide.width.SlideWidthFactory;
import es.talvera.android.oneclick.view.MenuBarView;

/**
 * Side panel behaviour shared by slide activities. The activity must implement
 * View.OnClickListener, because slide options are wired to it and it forwards clicks to onClick
 * here.
 */
public class SlideImpl implements View.OnClickListener {

	private SlidingPaneLayout layout;
	private LinearLayout slideOptions;
	private View content;
	// Slide
	TextView slideHeaderUser;
	TextView slideHeaderAddress;
	TextView slideOptDirecciones;
	TextView slideOptAbrirSesion;
	TextView slideOptCerrarSesion;
	TextView slideOptSugerencias;
	// MenuBar
	private MenuBarView botonera;
	private FragmentActivity fragmentActivity;


	public SlideImpl(final FragmentActivity fragmentActivity, SlidingPaneLayout layout, LinearLayout slide, LinearLayout slideOptions, View content, MenuBarView botonera) {
		super();
		this.fragmentActivity = fragmentActivity;
		this.layout = layout;
		this.slideOptions = slideOptions;
		this.content = content;
		this.botonera = botonera;
		// The slide width is chosen from the device API level once, at construction.
		SlideWidthFactory.getInstance(fragmentActivity, slide, Build.VERSION.SDK_INT).setWidth();	
	}
	
    /** 
     * Priority: 2 
     * <p> 
     * Component: Activity
     * <p>
     * Layer: UI
     * <p>
     * This method initializes Lateral Slide Bar and its views, setting its listener and associated font.
     */
    private void drawSlide() {
    	// slide initialization
    	slideHeaderUser = (TextView) fragmentActivity.findViewById(R.id.slideHeaderUser);
    	slideHeaderAddress = (TextView) fragmentActivity.findViewById(R.id.slideHeaderAddress);
      	
    	slideOptDirecciones = (TextView) fragmentActivity.findViewById(R.id.slideOptDirecciones);
    	slideOptAbrirSesion = (TextView) fragmentActivity.findViewById(R.id.slideOptAbrirSesion);
    	slideOptCerrarSesion = (TextView) fragmentActivity.findViewById(R.id.slideOptCerrarSesion);
    	slideOptSugerencias = (TextView) fragmentActivity.findViewById(R.id.slideOptSugerencias);
    	TextView slideOptFaq = (TextView) fragmentActivity.findViewById(R.id.slideOptFaq);
    	TextView slideVersion = (TextView) fragmentActivity.findViewById(R.id.slideVersion);

    	// setting Slide fonts
    	slideHeaderUser.setTypeface(Fonts.getInstance(fragmentActivity).getTrebucBoldFont());
    	slideHeaderAddress.setTypeface(Fonts.getInstance(fragmentActivity).getTrebucFont());
    	slideOptDirecciones.setTypeface(Fonts.getInstance(fragmentActivity).getVerdanaFont());
    	slideOptAbrirSesion.setTypeface(Fonts.getInstance(fragmentActivity).getVerdanaFont());
    	slideOptCerrarSesion.setTypeface(Fonts.getInstance(fragmentActivity).getVerdanaFont());
    	slideOptSugerencias.setTypeface(Fonts.getInstance(fragmentActivity).getVerdanaFont());
    	slideOptFaq.setTypeface(Fonts.getInstance(fragmentActivity).getVerdanaFont());
    	slideVersion.setTypeface(Fonts.getInstance(fragmentActivity).getVerdanaFont());
         
    	// setting Slide listeners
    	slideOptDirecciones.setOnClickListener((View.OnClickListener)fragmentActivity);
    	slideOptAbrirSesion.setOnClickListener((View.OnClickListener)fragmentActivity);
    	slideOptCerrarSesion.setOnClickListener((View.OnClickListener)fragmentActivity);
    	slideOptSugerencias.setOnClickListener((View.OnClickListener)fragmentActivity);
    	slideOptFaq.setOnClickListener((View.OnClickListener)fragmentActivity);
    	slideVersion.setOnClickListener((View.OnClickListener)fragmentActivity);
    	// version constant 
    	try {
    		// Label is app name, " v-" and versionName. For example, "App" with versionName "2.1"
    		// reads "App v-2.1".
    		slideVersion.setText(fragmentActivity.getResources().getString(R.string.app_name)+" v-"+ fragmentActivity.getPackageManager().getPackageInfo(fragmentActivity.getPackageName(), 0).versionName);
    	} catch (PackageManager.NameNotFoundException e) {
    		// The label is left blank when the package info cannot be read.
    		slideVersion.setText(null);
    	}
    	// Login views need the fields found above. updateLoginViews must not run before the first
    	// drawSlide.
    	updateLoginViews();
    }
    
    /**
     * Updates the login related views of the Slide.
     */
    public void updateLoginViews() {
     	// login options Slide options
        if (LoginUtils.isUserLogged(fragmentActivity)) {
        	// Logged in shows user and address, enables addresses and suggestions, and shows close
        	// session instead of open session.
        	UserLogged userLogged = LoginUtils.getUserLogged(fragmentActivity);
        	slideHeaderUser.setText(userLogged.getUser());
        	slideHeaderAddress.setText(userLogged.getAddress());
        	slideOptDirecciones.setEnabled(true);
        	slideOptDirecciones.setTextColor(fragmentActivity.getResources().getColor(R.color.slide_option));
        	slideOptAbrirSesion.setVisibility(View.GONE);
        	slideOptCerrarSesion.setVisibility(View.VISIBLE);
        	slideOptSugerencias.setEnabled(true);
        	slideOptSugerencias.setTextColor(fragmentActivity.getResources().getColor(R.color.slide_option));
        } else {
        	// Logged out does the reverse and greys out the disabled options.
        	slideHeaderUser.setText(R.string.slide_noLogged);
        	slideHeaderAddress.setText(null);
        	slideOptDirecciones.setEnabled(false);
        	slideOptDirecciones.setTextColor(fragmentActivity.getResources().getColor(R.color.slide_disabled));
        	slideOptAbrirSesion.setVisibility(View.VISIBLE);
        	slideOptCerrarSesion.setVisibility(View.GONE);
        	slideOptSugerencias.setEnabled(false);
        	slideOptSugerencias.setTextColor(fragmentActivity.getResources().getColor(R.color.slide_disabled));
        }
    }
    
    /**
     * Priority: 3
     * <p>
     * Component: Activity
     * <p>
     * Layer: UI
     * <p>
     * Disable all childs of the slideOptions
     * 
     * @return void
     */
    private void disableSlide() {
    	// Only direct children of slideOptions are changed.
    	for(int i =0; i < slideOptions.getChildCount(); i++){
    		slideOptions.getChildAt(i).setClickable(false);
    	}
    }
    
    /**
     * Priority: 5
     * <p>
     * Component: Activity
     * <p>
     * Layer: UI
     * <p>
     * Enable all childs of the slideOptions
     * 
     * @return void
     */
    private void enableSlide() {
    	for(int i =0; i < slideOptions.getChildCount(); i++){
    		slideOptions.getChildAt(i).setClickable(true);
    	}
    }
    
	/**
	 * Priority: 3
	 * <p>
	 * Component: Activity
	 * <p>
	 * Layer: UI
	 * <p>
	 * The views from the Slide are loaded.
	 */
	public void onResume() {
		drawSlide();
		// Must follow drawSlide, because setting a click listener makes a view clickable again.
		// A closed panel keeps its options inert until onPanelOpened.
		disableSlide();
		// A panel still open, or restored open after a recreation, gets no onPanelOpened. Once laid
		// out (before that, isOpen is true of any panel), it is opened here again, so its options
		// take taps.
		layout.post(new Runnable() {
			@Override
			public void run() {
				if (layout.isSlideable() && layout.isOpen()) {
					onPanelOpened(layout);
				}
			}
		});
	}
    
    
	/**
	 * Priority: 5
	 * <p>
	 * Component: Activity
	 * <p>
	 * Layer: UI
	 * <p>
	 * Calls to ActionFactory and executes the resulting action.
	 * 
	 * @Override
	 */
	@Override
	public void onClick(View v) {
		// Close the pane unless the version label was clicked
		if(v.getId() != R.id.slideVersion && layout.isOpen()) {
			layout.closePane();
		} 
		// ActionFactory may return null for a view with no action; then only the pane handling
		// applies.
		Action action = ActionFactory.getInstance(fragmentActivity, v);
		if (action != null) {
			action.execute();
		}
		// Checked after execute so success() reflects this click. Clicks on the version label skip
		// the first close, so the pane closes here only when a Report succeeds.
		if (action instanceof Report && ((Report)action).success() && layout.isOpen()) {
			layout.closePane();
		}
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
	 */
    public void onPanelSlide(View view, float slideOffset) {
    	// Called on each offset change; the offset itself is not used.
    	content.setBackgroundColor(Color.WHITE);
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
	 */
    public void onPanelOpened(View view) {
		// Content is disabled first so it ignores touches while options become clickable.
		content.setEnabled(false);
		enableSlide();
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
	 */
    public void onPanelClosed(View view) {
		// Options are made unclickable before content is enabled again.
		disableSlide();
		content.setEnabled(true);
    }
	    
	/**
	 * Priority: 2 <br>
	 * Component: Activity <br>
	 * Layer: UI <br>
	 * <p>
	 * Closes the side menu if it is open, otherwise pops an element from the
	 * AppStack.
	 * 
	 * @return void
	 */
	public void onBackPressed() {
		if (layout.isOpen()) {
			closeSlide();
		} else {
			// With the pane closed, back behaves like the base activities and pops AppStack.
			AppStack.getInstance().pop();
		}
	}

	/**
	 * Priority: 3 <br>
	 * Component: Activity <br>
	 * Layer: UI <br>
	 * <p>
	 * Opens the lateral menu.
	 * 
	 * @return void
	 */
	public void openSlide() {
		if (!layout.isOpen()) {
			layout.openPane();
		}
	}

	/**
	 * Priority: 3 <br>
	 * Component: Activity <br>
	 * Layer: UI <br>
	 * <p>
	 * Closes the lateral menu.
	 * 
	 * @return void
	 */
	public void closeSlide() {
		if (layout.isOpen()) {
			layout.closePane();
		}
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
	 */
	public void botNextPage() {
		botonera.nextPage();
	}
	
	
	/**
	 * Priority: 3
	 * <p>
	 * Component: Activity
	 * <p>
	 * Layer: UI
	 * <p>
	 * Refresh drawer information
	 * 
	 * 
	 */
	@Subscribe
	public void onLoginEvent(LoginEvent event) { 
		// Called by the event bus only while this object is registered with it. goToLogin posts
		// this event.
		this.updateLoginViews();
	}
	
	/**
	 * Priority: 3
	 * <p>
	 * Component: Activity
	 * <p>
	 * Layer: UI
	 * <p>
	 * Is the slider open?
	 * 
	 * 
	 */
	public boolean isOpen() { 
		return layout.isOpen();
	}
    
}
