package es.talvera.android.oneclick.util;

/**
 * Build-time feature switches. The primitive boolean fields are compile-time constants, so callers
 * inline them and must be recompiled when they change. The Boolean fields are not constants and
 * are read at runtime.
 */
public interface AppFeatures {
	
	/*
	 * Whether FAQs is a web based thing or not
	 */
	public static final boolean FEATURE_FAQS_URL = false;
	
	/*
	 * Enables remote WebViews debugging
	 */
	public static final boolean FEATURE_ENABLE_WEBVIEW_DEBUG = false;
	
	
	/*
	 * Interference meter 
	 */
	
	//Show cell of SchamanWS
	public static final Boolean FEATURE_MEDIDOR_INTERF_CHECK_SCHAMAN = true;
	
	//Show only own APs
	public static final Boolean FEATURE_MEDIDOR_INTERF_ONLY_OWN_WIFIS = false;
	
	//Show only 2.4 or 5 GHz
	public static final Boolean FEATURE_MEDIDOR_INTERF_ONLY_ONE_BAND = false;
	
	//Enable 5 GHz option
	public static final Boolean FEATURE_MEDIDOR_INTERF_5G = true;
	
	
	/*
	 * Tools WiFi configurator 
	 */
	
	//Show WifiConfigurator cell
	public static final Boolean FEATURE_HERRAM_WIFI_CONF_WIFI = true;

	//Enable "send passwd" option in wificonfiguration 
	public static final Boolean FEATURE_HERRAM_WIFI_SEND_PASS = true;
	
	//Show Wifi signal meter cell
	public static final Boolean FEATURE_HERRAM_WIFI_MEDIDOR_SENYAL = true;
	
	/*
	 * Menu screen
	 */
	
	//Show box with the button filter
	public static final Boolean FEATURE_BOTONERA_FILTER = false;

	//Enable left side panel
	public static final Boolean FEATURE_SIDE_PANEL = true;
	
	/*
	 * Operators and auth
	 */
	
	//Force login with user
	public static final Boolean FEATURE_FORCE_NATIVE_IN_LOGIN = true;
	
}
