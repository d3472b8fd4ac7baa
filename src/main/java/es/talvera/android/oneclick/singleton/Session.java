/*
 * Holds the app's per-login state in one process-wide instance: the web-service token, the Wi-Fi
 * configuration and the currently selected troubleshoot activity, tutorial and menu option.
 * Callers reach it through getInstance, read and replace fields through the accessors, and call
 * clearCache to return every field to its starting state.
 */
package es.talvera.android.oneclick.singleton;

import es.talvera.android.oneclick.pojo.menu.MenuOption;
import es.talvera.android.oneclick.pojo.schamanws.Activity;
import es.talvera.android.oneclick.pojo.schamanws.Token;
import es.talvera.android.oneclick.pojo.schamanws.Tutorial;
import es.talvera.android.oneclick.pojo.schamanws.WifiConfig;

public class Session {

	/**
	 * Created on the first getInstance call and never replaced, so clearCache empties the fields
	 * rather than the instance.
	 */
	private static Session INSTANCE = null;
	
	private Token schamanWsToken;
	private WifiConfig wifiConfig;
	private Activity currentTroubleShoot;
	private Tutorial currentTutorial;
	private MenuOption currentMenuOption;
	
	/**
	 * Starts with an empty WifiConfig so getWifiConfig returns an object before any config is set;
	 * the other fields start null.
	 */
	private Session() {
		wifiConfig = new WifiConfig();
	}
	
	/**
	 * Checks twice so the lock is taken only while no instance exists; the inner check stops two
	 * threads that both passed the outer one from each building an instance.
	 */
	private static void createInstance() {
		if (INSTANCE == null) {
			synchronized(Session.class) {
				if (INSTANCE == null) {
					INSTANCE = new Session();
				}
			}
		}
	}
	
	public static Session getInstance() {
		createInstance();
		return INSTANCE;
	}
		
	/**
	 * Throws so the single instance cannot be copied through clone.
	 */
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}	
	
	public Token getSchamanWsToken() {
		return schamanWsToken;
	}
	
	public void setSchamanWsToken(Token schamanWsToken) {
		this.schamanWsToken = schamanWsToken;
	}
	
	public WifiConfig getWifiConfig() {
		return wifiConfig;
	}

	public void setWifiConfig(WifiConfig wifiConfig) {
		this.wifiConfig = wifiConfig;
	}
	
	public Activity getCurrentTroubleShoot() {
		return currentTroubleShoot;
	}

	public void setCurrentTroubleShoot(Activity currentTroubleShoot) {
		this.currentTroubleShoot = currentTroubleShoot;
	}

	public Tutorial getCurrentTutorial() {
		return currentTutorial;
	}

	public void setCurrentTutorial(Tutorial currentTutorial) {
		this.currentTutorial = currentTutorial;
	}
	
	public MenuOption getCurrentMenuOption() {
		return currentMenuOption;
	}

	public void setCurrentMenuOption(MenuOption currentMenuOption) {
		this.currentMenuOption = currentMenuOption;
	}

	/**
	 * Mirrors the constructor: wifiConfig gets a new empty object instead of null.
	 */
	public void clearCache() {
		schamanWsToken = null;
		currentTroubleShoot = null;
		currentTutorial = null;
		currentMenuOption = null;
		wifiConfig = new WifiConfig();
	}
	
}
