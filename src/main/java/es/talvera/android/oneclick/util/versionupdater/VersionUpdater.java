package es.talvera.android.oneclick.util.versionupdater;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import es.talvera.android.oneclick.singleton.MenuBar;
import es.talvera.android.oneclick.util.ManifestUtils;

public class VersionUpdater {

	private static final String CURRENT_VERSION_CODE = "CURRENT_VERSION_CODE";

	/**
	 * Clears the stored menu on first run, or when the manifest version code is higher than the
	 * saved one. It then saves the new code. An equal or lower code leaves both the menu and the
	 * saved code unchanged.
	 */
	public static void checkForVersion(Context context) {
		// Obtenemos la versión actual del AndroidManifest
		int actualVersionCode = ManifestUtils.getApplicationVersionCode(context, 0);

		// Obtenemos las preferencias por defecto de la aplicación
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		// Comprobamos si hay un código de versión guardado en las preferencias
		boolean exists = sp.contains(CURRENT_VERSION_CODE);
		if (exists) {
			// Si la versión del manifest es superior a la almacenada en las preferencias
			// La versión actual cambiará
			int savedVersionCode = sp.getInt(CURRENT_VERSION_CODE, 0);

			// Solo si es superior
			if (savedVersionCode < actualVersionCode) {
				// Limpia el menú guardado
				updateVersion(context);
				// Actualiza la versión actual en las preferencias
				sp.edit().putInt(CURRENT_VERSION_CODE, actualVersionCode).apply();
			}

		} else {
			// Si no existen las preferencias
			// Generarlas con la versión actual
			updateVersion(context);
			// Actualiza la versión actual en las preferencias
			sp.edit().putInt(CURRENT_VERSION_CODE, actualVersionCode).apply();

		}
	}

	/**
	 * Runs on the first run and on every upgrade, before the new version code is saved.
	 */
	private static void updateVersion(Context context) {
		MenuBar.getInstance().clearMenu(context);
	}
	
}
