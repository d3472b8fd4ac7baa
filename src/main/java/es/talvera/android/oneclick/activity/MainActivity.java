package es.talvera.android.oneclick.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.webkit.CookieManager;

import com.google.android.gms.analytics.HitBuilders;
import com.squareup.otto.Subscribe;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.action.impl.NativeOut;
import es.talvera.android.oneclick.action.impl.WebOut;
import es.talvera.android.oneclick.activity.base.SlideFragmentActivityBase;
import es.talvera.android.oneclick.activity.phonetools.fragment.PhoneToolsFragment;
import es.talvera.android.oneclick.activity.wifitools.fragment.WifiToolsFragment;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.enums.menu.MenuOptionType;
import es.talvera.android.oneclick.fragment.AreaClienteOnoFragment;
import es.talvera.android.oneclick.fragment.DiagMainFragment;
import es.talvera.android.oneclick.fragment.FAQFragment;
import es.talvera.android.oneclick.fragment.HomeDemoFragment;
import es.talvera.android.oneclick.fragment.LoginFragment;
import es.talvera.android.oneclick.fragment.NoConnectionFragment;
import es.talvera.android.oneclick.fragment.SuggestFragment;
import es.talvera.android.oneclick.fragment.WebInFragment;
import es.talvera.android.oneclick.pojo.menu.Menu;
import es.talvera.android.oneclick.pojo.menu.MenuOption;
import es.talvera.android.oneclick.singleton.DeepLink;
import es.talvera.android.oneclick.singleton.MenuBar;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.util.AppFeatures;
import es.talvera.android.oneclick.util.LoginUtils;
import es.talvera.android.oneclick.util.StringUtils;
import es.talvera.android.oneclick.util.VersionUtils;
import es.talvera.android.oneclick.util.botonera.BotoneraUtils;
import es.talvera.android.oneclick.util.bus.BusProvider;
import es.talvera.android.oneclick.util.bus.LoginEvent;
import es.talvera.android.oneclick.util.bus.TransitionEvent;
import es.talvera.android.oneclick.util.modalpanel.ModalPanelUtils;
import es.talvera.android.oneclick.view.MenuBarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;

/**
 * Main activity of the application
 */
public class MainActivity extends SlideFragmentActivityBase implements Observer {
	private static final int AC_ONO_REQUEST = 0;
	private static final String SUGGEST_FRAGMENT_TAG = "SUGGEST_TAG";
	private static final String LOGIN_FRAGMENT_TAG = "LOGIN_TAG";
	private static final String NO_CONNECTIVITY_FRAGMENT_TAG = "NO_CONNECTIVITY_TAG";
	private static final String FAQ_FRAGMENT_TAG = "FAQ_TAG";

	private MenuBarView mBotonera;
	private FragmentTabHost mTabHost;

	/**
	 * Maps an option id, or one of the fixed tags, to its tab position. Menu tabs are added first,
	 * so for positions below mTabHostOptions.size() the same index in mTabHostOptions gives the
	 * option. The fixed tabs come after and have no option.
	 */
	private HashMap<String, Integer> mTabHostIds;
	private Stack<Integer> mTabHostStack;
	private List<MenuOption> mTabHostOptions;

	private List<String> areaClienteIds;
	private List<Boolean> areaClienteWithToolbar;
	private Integer fromAreaClienteWithToolbar;

	private final Object lock = new Object();
	private boolean menubarInitializated;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the base class aborted creation, no tabs or fields are set up here.
		if (!onCreateAborted) {
			// Get View components
			mBotonera = (MenuBarView) findViewById(R.id.menubar);
			mTabHost = (FragmentTabHost) findViewById(R.id.tabhost);

			mTabHost.setup(this, getSupportFragmentManager(), R.id.tabcontent);
			// Remove the second child view of the tab host
			mTabHost.removeView(mTabHost.getChildAt(1));

			// Initialize components that will be created
			mTabHostIds = new HashMap<String, Integer>();
			mTabHostStack = new Stack<Integer>();
			mTabHostOptions = new ArrayList<MenuOption>();

			// Initialize areacliente lists
			areaClienteWithToolbar = new ArrayList<Boolean>();
			areaClienteIds = new ArrayList<String>();
			fromAreaClienteWithToolbar = null;

			// Add menubar options as tabs
			Menu menu = MenuBar.getInstance().getMenu();
			for (MenuOption item : menu.getMenuItemsToShow()) {
				addOption(item, mTabHost, mTabHostIds, mTabHostOptions);
			}

			// Create fixed options
			mTabHost.addTab(
					mTabHost.newTabSpec(NO_CONNECTIVITY_FRAGMENT_TAG)
							.setIndicator("", null),
					NoConnectionFragment.class, null);
			// Fixed tabs follow all menu tabs. With 5 menu tabs, NO_CONNECTIVITY gets 5, LOGIN 6,
			// SUGGEST 7 and FAQ 8.
			mTabHostIds.put(NO_CONNECTIVITY_FRAGMENT_TAG, mTabHostIds.size());

			mTabHost.addTab(
					mTabHost.newTabSpec(LOGIN_FRAGMENT_TAG).setIndicator("",
							null), LoginFragment.class, null);
			mTabHostIds.put(LOGIN_FRAGMENT_TAG, mTabHostIds.size());

			mTabHost.addTab(
					mTabHost.newTabSpec(SUGGEST_FRAGMENT_TAG).setIndicator("",
							null), SuggestFragment.class, null);
			mTabHostIds.put(SUGGEST_FRAGMENT_TAG, mTabHostIds.size());

			Bundle args = new Bundle();
			args.putString("webin_url_extra",
					"https://www.telecom.example/app/faqs.html");
			args.putString("webin_name_extra", "FAQ");
			mTabHost.addTab(
					mTabHost.newTabSpec(FAQ_FRAGMENT_TAG).setIndicator("",
							null), FAQFragment.class, args);
			mTabHostIds.put(FAQ_FRAGMENT_TAG, mTabHostIds.size());

			// This is set to true by the first update from the menubar. NavigateInOnResume waits
			// for it.
			menubarInitializated = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The observer and bus registrations are undone in onPause, so clicks and events are only
		// handled while the activity is resumed.
		mBotonera.addObserver(this);
		BusProvider.getInstance().register(this);

		// fromAreaClienteWithToolbar holds the result code from the area cliente activity. It is
		// read once and reset below, so it only affects the first resume after that result.
		if (this.fromAreaClienteWithToolbar != null) {
			if (this.fromAreaClienteWithToolbar == AreaClienteOnoFragment.AC_ONO_RESULT_OK_FROM_LOGIN) {
				// Navegar a la primera opcion visible de la botonera
				MenuOption option = BotoneraUtils.findFirstVisibleOption();
				new NavigateInOnResume(option, false, null).execute();
			} else if (this.fromAreaClienteWithToolbar == AreaClienteOnoFragment.AC_ONO_RESULT_NOTCONNERROR) {
				// Nos vamos volviendo atrás pero sin modificar las views
				MenuOption option = BotoneraUtils.findFirstVisibleOption();
				if (option != null) {
					// Stacks the first visible option's tab before showing a fixed tab without
					// stacking, so back leaves the fixed tab for that option.
					mTabHostStack.push(mTabHostIds.get(option.getId()));
				}
				moveTo(NO_CONNECTIVITY_FRAGMENT_TAG, false);
				// The no-connection tab has no menubar option, so the selection is cleared.
				mBotonera.setCurrentOption(this, null);
			} else if (this.fromAreaClienteWithToolbar == AreaClienteOnoFragment.AC_ONO_RESULT_NOTLOGINERROR) {
				// Nos vamos volviendo atrás pero sin modificar las views
				MenuOption option = BotoneraUtils.findFirstVisibleOption();
				if (option != null) {
					mTabHostStack.push(mTabHostIds.get(option.getId()));
				}
				moveTo(LOGIN_FRAGMENT_TAG, false);
			} else if (this.fromAreaClienteWithToolbar == AreaClienteOnoFragment.AC_ONO_RESULT_URLERROR) {
				// Nos vamos volviendo atrás pero sin modificar las views
				MenuOption option = BotoneraUtils.findFirstVisibleOption();
				if (option != null) {
					mTabHostStack.push(mTabHostIds.get(option.getId()));
				}
				moveTo(LOGIN_FRAGMENT_TAG, false);
				mBotonera.setCurrentOption(this, null);
			}
			this.fromAreaClienteWithToolbar = null;
		} else {
			if (DeepLink.getInstance().getHasToProcess()) {
				String optionId, destUrl;
				optionId = DeepLink.getInstance().getOptionId();
				destUrl = DeepLink.getInstance().getOptionUrl();

				String appendix, optionDeepLink;
				String deepLinkHash = DeepLink.getInstance().getQueryDeepLinkHash();
				if(StringUtils.hasText(deepLinkHash)) {
					appendix = "[" + deepLinkHash + "]";
				} else {
					appendix = "[]";
				}

				// Used as the analytics action when the link has no hash.
				optionDeepLink = "desconocido";
				if(StringUtils.hasText(deepLinkHash)) {
					optionDeepLink = DeepLink.getInstance().getOption();
				}

				// Clear
				DeepLink.getInstance().clear();

				if (StringUtils.hasText(optionId)
						&& mTabHostIds.containsKey(optionId)) {
					// The position from mTabHostIds indexes mTabHostOptions. This holds for menu
					// option ids, whose positions come first.
					MenuOption option = mTabHostOptions.get(mTabHostIds
							.get(optionId));
					new NavigateInOnResume(option, true, destUrl).execute();
				} else {
					// Nos vamos al primer fragment y menostramos un error
					TrackerAdapter tracker = ((OneClickApp) getApplication()).getTracker();
					tracker.send(new HitBuilders.EventBuilder()
							.setCategory("Deeplink " + appendix).setAction(optionDeepLink)
							.setLabel("Error").build());

					MenuOption option = BotoneraUtils
							.findFirstVisibleOption();
					new NavigateInOnResume(option, false, null, getString(R.string.error), getString(R.string.deeplink_optionNotExits)).execute();
				}
			} else {
				checkLoginStatus();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mBotonera.removeObserver(this);
		BusProvider.getInstance().unregister(this);
	}

	/**
	 * Adds a tab to the tab host depending on the given option. If the option
	 * is a menu, then the method is recursive.
	 * 
	 * @param option
	 *            The option to add to the tab host.
	 * @param host
	 *            The tab host where the option will be added.
	 * @param hostIds
	 *            A map with the tab id and their position where the option will
	 *            be added.
	 * @param hostOptions
	 *            The relation between the tab position and their option.
	 */
	private void addOption(MenuOption option, FragmentTabHost host,
			HashMap<String, Integer> hostIds, List<MenuOption> hostOptions) {
		// The tab tag and the value stored in hostIds are both hostIds.size() taken at add time.
		// Each added tab must bring exactly one new key to hostIds, so that the size keeps equal
		// to the number of tabs and each stored value is the real tab position.
		String tag = "" + hostIds.size();
		Bundle args;
		switch (option.getType()) {
		case web_in:
			boolean ac = false;
			boolean toolbar = false;
			ArrayList<String> loginerrurl = new ArrayList<String>();

			if (option.getParams() != null) {
				if (option.getParams().get("ac") != null) {
					// Boolean.valueOf yields true only for "true", ignoring case. Any other text
					// counts as false.
					ac = Boolean.valueOf((String) option.getParams().get("ac"));
				}
				if (option.getParams().get("toolbar") != null) {
					toolbar = Boolean.valueOf((String) option.getParams().get(
							"toolbar"));
				}
				if (option.getParams().get("loginerrurl") != null) {
					// The stored value must be an ArrayList<String>, or this cast throws
					// ClassCastException.
					loginerrurl = (ArrayList<String>) option.getParams().get(
							"loginerrurl");
				}
			}

			// areaClienteIds and areaClienteWithToolbar are parallel lists, so index i of one
			// matches index i of the other.
			if (ac) {
				// Cargar en memoria el listado
				areaClienteIds.add(option.getId());
				areaClienteWithToolbar.add(toolbar);
			}

			args = new Bundle();
			args.putString("webin_url_extra", option.getLink());
			args.putBoolean("webin_checklogin_extra",
					option.getNeedLogin());
			args.putString("webin_name_extra", option.getText());
			args.putBoolean("webin_ac_extra", ac);
			args.putStringArrayList("webin_login_error_extra",
					loginerrurl);

			host.addTab(host.newTabSpec(tag).setIndicator("", null),
					WebInFragment.class, args);
			hostIds.put(option.getId(), hostIds.size());
			hostOptions.add(option);
			break;
		case native_in:
			// TODO Cambiar el campo por un subtipo o algo something
			if (StringUtils.hasText(option.getLink())) {
				// The first matching substring wins. A link matching none of them adds no tab and
				// no id, so the option cannot be reached through mTabHostIds.
				boolean newTabAdded = true;
				if (option.getLink().contains("phonetools")) {
					host.addTab(host.newTabSpec(tag).setIndicator("", null),
							PhoneToolsFragment.class, null);
				} else if (option.getLink().contains("wifitools")) {
					host.addTab(host.newTabSpec(tag).setIndicator("", null),
							WifiToolsFragment.class, null);
				} else if (option.getLink().contains("diagnosis")) {
					host.addTab(host.newTabSpec(tag).setIndicator("", null),
							DiagMainFragment.class, null);
				} else if (option.getLink().contains("bluu.oneclick.homedemo")) {
					host.addTab(host.newTabSpec(tag).setIndicator("", null),
							HomeDemoFragment.class, null);
				} else {
					newTabAdded = false;
				}

				if (newTabAdded) {
					hostIds.put(option.getId(), hostIds.size());
					hostOptions.add(option);
				}
			}
			break;
		case menu:
			// A menu option adds no tab of its own. Its visible subitems are added depth first, so
			// positions follow the flattened order.
			for (MenuOption subitem : option.getSubmenuOptionsToShow()) {
				addOption(subitem, host, hostIds, hostOptions);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// TODO Diferenciar entre login y otro tipo de tab porque no se ha
		// cambiado de fragment
		if (isSlideOpen()) {
			closeSlide();
		} else if (mTabHostStack.empty()) {
			// With an empty stack, back closes the activity.
			finish();
		} else {
			int lastPosition = mTabHostStack.pop();

			MenuOption option = null;

			// Positions of fixed tabs have no option, so the menubar selection is cleared for
			// them.
			if (lastPosition < mTabHostOptions.size()) {
				option = mTabHostOptions.get(lastPosition);
			}

			mBotonera.setCurrentOption(this, option);

			// Moving tab and restoring state
			mTabHost.setCurrentTab(lastPosition);
		}
	}

	private boolean moveTo(String tag) {
		// This overload always stacks the current view.
		return moveTo(mTabHostIds.get(tag), true);
	}

	private boolean moveTo(String tag, boolean stackCurrentView) {
		return moveTo(mTabHostIds.get(tag), stackCurrentView);
	}

	// FIXME Probar con un código para lanzar con ac que el boolean
	// de fragment to activity funciona
	private boolean startOnoAC(MenuOption option, boolean fromLogin,
			String urlDest) {
		// Navigate to areacliente
		Intent intent = new Intent(this, OneFragmentActivity.class);
		intent.putExtra("class",
				AreaClienteOnoFragment.class);

		boolean ac = false;
		ArrayList<String> loginerrurl = new ArrayList<String>();

		if (option.getParams() != null) {
			if (option.getParams().get("ac") != null) {
				ac = Boolean.valueOf((String) option.getParams().get("ac"));
			}
			if (option.getParams().get("loginerrurl") != null) {
				loginerrurl = (ArrayList<String>) option.getParams().get(
						"loginerrurl");
			}
		}

		Bundle fragArgs = new Bundle();
		fragArgs.putBoolean("webin_acfrom_login_extra",
				fromLogin);
		fragArgs.putString("webin_url_extra",
				option.getLink());
		fragArgs.putBoolean("webin_checklogin_extra",
				option.getNeedLogin());
		fragArgs.putString("webin_name_extra",
				option.getText());
		fragArgs.putBoolean("webin_ac_extra", ac);
		fragArgs.putStringArrayList(
				"webin_login_error_extra", loginerrurl);
		fragArgs.putString("webin_url_dest_extra", urlDest);
		intent.putExtra("fgArgs", fragArgs);

		startActivityForResult(intent, AC_ONO_REQUEST);
		return true;
	}

	private boolean moveTo(MenuOption option) {
		int index = areaClienteIds.indexOf(option.getId());
		boolean moved = false;
		if (index != -1 && areaClienteWithToolbar.get(index)) {
			// Guardar la posicion actual
			mTabHostStack.push(mTabHost.getCurrentTab());
			moved = startOnoAC(option, false, null);
		} else {
			moved = moveTo(mTabHostIds.get(option.getId()), true);
		}
		return moved;
	}

	/**
	 * Moves to another tab or stacks the option
	 * 
	 * @param option
	 *            The option to navigate to.
	 * @param stackCurrentView
	 *            If true, it will stack the current view so the back button
	 *            might return to that view instead of the first tab.
	 * @return True if the changed was stacked or moved, false otherwise.
	 */
	private boolean moveTo(MenuOption option, boolean stackCurrentView) {
		// FIXME si tiene que ir a la pestaña del area cliente hay que
		// comprobar el tipo de pestaña. Si no es toolbar no pasa nada pero
		// si contiene toolbar hay que comprobar si esta logueado porque sino
		// saltará el login y hay que borrar todas las pestanas si esta logueado
		int index = areaClienteIds.indexOf(option.getId());
		boolean moved = false;
		if (index != -1 && areaClienteWithToolbar.get(index)) {
			// areacliente with Toolbar
			if (option.getNeedLogin() && !LoginUtils.isUserLogged(this)) {
				// Stacked login
				mBotonera.setCurrentOption(this, option);
				moved = true;
			} else {
				// Home + areaclient
				MenuOption firstOption = BotoneraUtils.findFirstVisibleOption();
				// The first option is shown without stacking, and the stack is then emptied.
				// Coming back from the area cliente therefore starts from the home tab with no
				// history.
				moveTo(firstOption, false);
				mTabHostStack.clear();
				moved = startOnoAC(option, true, null);
			}
		} else {
			// Without toolbar
			moved = moveTo(mTabHostIds.get(option.getId()), stackCurrentView);
		}
		return moved;
	}

	/*
	 * Diferentes maneras Basado en la url o basado en el boolean
	 */
	private boolean moveTo(MenuOption option, boolean stackCurrentView,
			String destUrl) {
		int index = areaClienteIds.indexOf(option.getId());
		boolean moved = false;
		if (index != -1 && areaClienteWithToolbar.get(index)) {
			if (option.getNeedLogin() && !LoginUtils.isUserLogged(this)) {
				// Stacked login
				mBotonera.setCurrentOption(this, option);
				moved = true;
			} else {
				MenuOption firstOption = BotoneraUtils.findFirstVisibleOption();
				moveTo(firstOption, false);
				mTabHostStack.clear();
				moved = startOnoAC(option, true, destUrl);
			}
		} else {
			if (option.getNeedLogin() && !LoginUtils.isUserLogged(this)) {
				mBotonera.setCurrentOption(this, option);
				moved = true;
			} else {
				// Seteamos la variable
				if (option.getType() == MenuOptionType.web_in
						|| option.getLink().contains("wifitools")
						|| option.getLink().contains("diagnosis")) {
					DeepLink.getInstance().setUrlDest(destUrl);
				}
				moved = moveTo(mTabHostIds.get(option.getId()), stackCurrentView);
				if (!moved) {
					// The tab is already on screen: its fragment is attached again, so that its
					// onResume reads the destination
					Fragment frag = getSupportFragmentManager()
							.findFragmentByTag(mTabHost.getCurrentTabTag());
					if (frag != null) {
						getSupportFragmentManager().beginTransaction().detach(frag)
								.attach(frag).commit();
					}
				}
			}
		}
		return moved;
	}

	/**
	 * Moves to another tab or stacks it.
	 * 
	 * @param position
	 *            The tab position where the view will be moved.
	 * @param stack
	 *            The current view will be stacked or not, depending on this
	 *            value.
	 * @return True if the move was done, false otherwise.
	 */
	private boolean moveTo(Integer position, boolean stack) {
		boolean moved = false;
		// Comparing with an int unboxes position, so it must not be null. A tag or id missing from
		// mTabHostIds reaches here as null.
		if (position != mTabHost.getCurrentTab()) {
			// Patch to avoid stack to be filled with currenttab and login tab
			if (stack
					&& (mTabHostStack.empty() || mTabHostStack
							.get(mTabHostStack.size() - 1) != mTabHost
							.getCurrentTab())
					&& !mTabHost.getCurrentTabTag().equalsIgnoreCase(
							LOGIN_FRAGMENT_TAG)) {
				// Stacking in tabhost stack
				mTabHostStack.push(mTabHost.getCurrentTab());
			}

			// Moving tab and restoring state
			mTabHost.setCurrentTab(position);
			moved = true;
		}
		return moved;
	}

	/**
	 * Only the menubar's current option is checked. With no current option, nothing happens.
	 */
	public void checkLoginStatus() {
		// Si no esta logueado y tiene que estar es necesario ir a logueado
		if (!LoginUtils.isUserLogged(this)) {
			MenuOption option = mBotonera.getCurrentOption();
			if (option != null) {
				if (option.getType() == MenuOptionType.native_in
						&& AppFeatures.FEATURE_FORCE_NATIVE_IN_LOGIN) {
					moveTo(LOGIN_FRAGMENT_TAG, false);
				} else if (option.getNeedLogin()) {
					moveTo(LOGIN_FRAGMENT_TAG, false);
				}
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof MenuOption) {
			// User has clicked on a menu option
			MenuOption option = (MenuOption) data;

			switch (option.getType()) {
			case native_out:
				// Intenta abrir aplicacion nativa
				new NativeOut(MainActivity.this, option).execute();
				break;
			case web_out:
				// Intenta abrir aplicacion web
				new WebOut(MainActivity.this, option).execute();
				break;
			default:
				// Navegacion interna
				boolean userLogged = LoginUtils.isUserLogged(this);
				// Logueado?
				if (option.getType() == MenuOptionType.native_in
						&& AppFeatures.FEATURE_FORCE_NATIVE_IN_LOGIN
						&& !userLogged) {
					moveTo(LOGIN_FRAGMENT_TAG);
				} else if (!userLogged && option.getNeedLogin()) {
					// If not, go to Login
					moveTo(LOGIN_FRAGMENT_TAG);
				} else {
					// If not moved, and it has been clicked, and is a webview,
					// then refresh.
					if (!moveTo(option)
							&& (option.getType() == MenuOptionType.web_in)) {
						// TODO Quitar el codigo del update y hacer callback con
						// el id de la opcion de la botonera
						Fragment frag = getSupportFragmentManager()
								.findFragmentByTag(mTabHost.getCurrentTabTag());
						if (frag instanceof WebInFragment) {
							((WebInFragment) frag).refresh();
						}
					}
				}
				break;
			}
		}
		// update may run on the menubar's notifying thread, while doInBackground polls this flag.
		// Both access it under lock.
		synchronized (this.lock) {
			if (!this.menubarInitializated) {
				this.menubarInitializated = true;
			}
		}
	}

	@Subscribe
	public void onLoginEvent(LoginEvent event) {
		// Vaciamos la botonera antes de hacer nada
		if (event.isClearBotonera()) {
			mBotonera.setCurrentOption(this, null);
		}
		updateLateralLoginViews();

		// Logged or not
		if (mTabHost.getCurrentTabTag().equalsIgnoreCase(LOGIN_FRAGMENT_TAG)) {
			// We are in login
			if (event.isLogged()) {
				// User should be moved out from login
				// An outside option (web_out, native_out) can be the current one, but has no tab
				if (mBotonera.getCurrentOption() != null
						&& mTabHostIds.containsKey(mBotonera.getCurrentOption().getId())) {
					moveTo(mBotonera.getCurrentOption(), false);
				} else {
					MenuOption firstOption = BotoneraUtils
							.findFirstVisibleOption();
					moveTo(firstOption, false);
					mBotonera.setCurrentOption(this, firstOption);
				}
			}
		} else {
			// We are not in login, so we need to go to it
			if (!event.isLogged()) {
				// User shouldn't be here
				if (!event.shouldKeepView()) {
					mBotonera.setCurrentOption(this, null);
					moveTo(LOGIN_FRAGMENT_TAG);
				} else {
					// User should stay where she was
					mTabHostStack.clear();
					mTabHostStack.add(0);
					moveTo(LOGIN_FRAGMENT_TAG, false);
				}
			}
		}
	}

	@Subscribe
	public void onTransitionEvent(TransitionEvent event) {
		if (event.needClearStack()) {
			mTabHostStack.clear();
		}
		switch (event.getType()) {
		case FAQ:
			mBotonera.setCurrentOption(this, null);
			moveTo(FAQ_FRAGMENT_TAG);
			break;
		case LOGIN:
			mBotonera.setCurrentOption(this, null);
			moveTo(LOGIN_FRAGMENT_TAG);
			break;
		case SUGGEST:
			mBotonera.setCurrentOption(this, null);
			moveTo(SUGGEST_FRAGMENT_TAG);
			// NO_CONNECTIVITY keeps the menubar selection and never stacks the current view.
			break;
		case NO_CONNECTIVITY:
			moveTo(NO_CONNECTIVITY_FRAGMENT_TAG, false);
			break;
		case FIRST_MENUBAR_OPTION:
			MenuOption option = BotoneraUtils.findFirstVisibleOption();
			// When the stack was just cleared, the current view is not stacked either.
			moveTo(option, !event.needClearStack());
			mBotonera.setCurrentOption(this, option);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case AC_ONO_REQUEST:
			// Cookies are cleared after every return from the area cliente, whatever the result
			// code. This only runs on Gingerbread or higher.
			if (VersionUtils.isGingerbreadOrHigher()) {
				CookieManager.getInstance().removeAllCookie();

			}
			// Codes 1 to 4 are only recorded here and acted on in onResume. onActivityResult runs
			// before onResume, and the menubar observer and bus are only registered there.
			switch (resultCode) {
				case RESULT_CANCELED:
				// Nos quedamos en la misma posición. Se queda en la pestaña
				// actual y por eso no se muestran cambios
				MenuOption aOption;
				if (!mTabHostStack.isEmpty()) {
					// This pops the position pushed by moveTo(MenuOption) before the area cliente
					// was launched.
					int lastPosition = mTabHostStack.pop();

					if (lastPosition < mTabHostOptions.size()) {
					// Navigating to the tab that stacked us
						aOption = mTabHostOptions.get(lastPosition);
					} else {
						aOption = null;
					}
				} else {
					aOption = BotoneraUtils.findFirstVisibleOption();
				}
				mBotonera.setCurrentOption(this, aOption);
				break;
			case AreaClienteOnoFragment.AC_ONO_RESULT_OK_FROM_LOGIN:
				// Navegar a la primera opcion visible
				fromAreaClienteWithToolbar = AreaClienteOnoFragment.AC_ONO_RESULT_OK_FROM_LOGIN;
				break;
			case AreaClienteOnoFragment.AC_ONO_RESULT_URLERROR:
				// Borrar todo y cargar el login
				LoginUtils.removeUserLogged(this);
				Session.getInstance().clearCache();
				mTabHostStack.clear();
				fromAreaClienteWithToolbar = AreaClienteOnoFragment.AC_ONO_RESULT_URLERROR;
				break;
			case AreaClienteOnoFragment.AC_ONO_RESULT_NOTLOGINERROR:
				// Log sin cerrar sesion
				fromAreaClienteWithToolbar = AreaClienteOnoFragment.AC_ONO_RESULT_NOTLOGINERROR;
				break;
			case AreaClienteOnoFragment.AC_ONO_RESULT_NOTCONNERROR:
				// Navegar a sin conexion
				fromAreaClienteWithToolbar = AreaClienteOnoFragment.AC_ONO_RESULT_NOTCONNERROR;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	// FIXME cambiar por la clase estática
	private class NavigateInOnResume extends AsyncTask<Void, Void, Void> {
		private MenuOption option;
		private Boolean stackCurrentView;
		private String urlDest;
		private String headerMessage, bodyMessage;

		public NavigateInOnResume(MenuOption option, Boolean stackCurrentView,
				String urlDest) {
			this.option = option;
			this.stackCurrentView = stackCurrentView;
			this.urlDest = urlDest;
		}

		public NavigateInOnResume(MenuOption option, Boolean stackCurrentView,
				String urlDest, String headerMessage, String bodyMessage) {
			this.option = option;
			this.stackCurrentView = stackCurrentView;
			this.urlDest = urlDest;
			this.headerMessage = headerMessage;
			this.bodyMessage = bodyMessage;
		}

		// Waits until the menubar has been initialized
		@Override
		protected Void doInBackground(Void... params) {
			boolean hasToWait;
			// The flag is read under the same lock that update() uses to write it.
			synchronized (lock) {
				if (!menubarInitializated) {
					hasToWait = true;
				} else {
					hasToWait = false;
				}
			}

			while (hasToWait) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				synchronized (lock) {
					if (!menubarInitializated) {
						hasToWait = true;
					} else {
						hasToWait = false;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// FIXME Comprobar que no hayan puesto current option Ó el -1 para
			// dejarlo como estaba
			if (StringUtils.hasText(urlDest)) {
				moveTo(option, stackCurrentView, urlDest);
			} else {
				moveTo(option, stackCurrentView);
			}
			mBotonera.setCurrentOption(MainActivity.this, option);

			// Mostrar el mensaje si lo hay
			if (StringUtils.hasText(headerMessage)
					&& StringUtils.hasText(bodyMessage)) {
				ModalPanelUtils.showInfoMP(MainActivity.this, headerMessage,
						bodyMessage, true, false, null);
			}

			// After navigating, this sends the user to login if the selected option requires it.
			checkLoginStatus();
		}

	}
}
