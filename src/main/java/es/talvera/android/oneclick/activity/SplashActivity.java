/*
 * Startup screen that decides which menu MainActivity will get and whether the app may run at all.
 * SplashProcess loads the stored menu in the background. When offline it goes straight home, or to
 * the expiration panel; otherwise it asks the web service for the platform version. The version
 * response arrives in onRequestDone, where the expiration date and app status either open a dialog
 * or continue to the "botonera" component check. That check reuses the stored menu, falls back to
 * the default one, or downloads a newer menu that UpdateMenu stores before navigateToHome. Every
 * failure callback ends in showOnRequestFailedMsg. That method keeps any stored menu, loads the
 * default only when there is none and then goes home. The MenuBar singleton carries the menu and
 * its error message across all these steps.
 */
package es.talvera.android.oneclick.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.enums.schamanws.ComponentDownloadType;
import es.talvera.android.oneclick.pojo.menu.Menu;
import es.talvera.android.oneclick.pojo.schamanws.Component;
import es.talvera.android.oneclick.pojo.schamanws.Version;
import es.talvera.android.oneclick.services.ReportService;
import es.talvera.android.oneclick.singleton.AppStack;
import es.talvera.android.oneclick.singleton.MenuBar;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.singleton.WebService;
import es.talvera.android.oneclick.util.ConnectivityUtils;
import es.talvera.android.oneclick.util.LoginUtils;
import es.talvera.android.oneclick.util.ScreenUtils;
import es.talvera.android.oneclick.util.StringUtils;
import es.talvera.android.oneclick.util.modalpanel.ModalPanelUtils;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogConfirmListener;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogInfoListener;
import es.talvera.android.oneclick.util.versionupdater.VersionUpdater;
import es.talvera.android.oneclick.util.wifi.WifiUtils;
import es.talvera.android.oneclick.ws.exception.WsException;
import es.talvera.android.oneclick.ws.listener.SchamanWebServiceListener;
import es.talvera.android.oneclick.ws.request.GetPlatformVersionRequest;
import es.talvera.android.oneclick.ws.request.WsRequest;
import es.talvera.android.oneclick.ws.response.GetMenuResponse;
import es.talvera.android.oneclick.ws.response.GetPlatformVersionResponse;
import es.talvera.android.oneclick.ws.response.WsResponse;

import java.util.Date;

public class SplashActivity extends Activity implements SchamanWebServiceListener, DialogInfoListener,
		DialogConfirmListener {

	/**
	 * Set by onRequestDone from the platform version response and read by
	 * onGetPlatformVersionResponseOK, so that method must not run before a version response has
	 * arrived.
	 */
	private Version version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registro del plugin de crashlytics
		Crashlytics.start(this);

		// Catching no handleable exceptions
		final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// The wrapper is installed only when a default handler already exists; it records the
		// throwable first and then passes it to the previous handler, so the usual crash handling
		// still happens.
		if (handler != null) {
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

				@Override
				public void uncaughtException(Thread thread, Throwable ex) {
					ReportService.registerThrowable(OneClickApp.getInstance(), ex, "Excepción no capturada");

					handler.uncaughtException(thread, ex);
				}
			});
		}

		setContentView(R.layout.activity_splash);

		// Lanzamos el proceso en segundo plano
		new SplashProcess().execute();
	}

	/**
	 * Navega hacia el MainActivity si el MenuBar tiene un menú válido. En caso contrario se cierra la
	 * aplicación
	 */
	private void navigateToHome() {
		// The message is shown even when a menu exists, for example after a failed download when a
		// stored menu is still used.
		if (StringUtils.hasText(MenuBar.getInstance().getLoadErrorMsg())) {
			Toast.makeText(this, MenuBar.getInstance().getLoadErrorMsg(), Toast.LENGTH_SHORT).show();
		}
		if (MenuBar.getInstance().getMenu() != null) {
			// The menu is sorted before MainActivity is started.
			MenuBar.getInstance().getMenu().sortMenuItems();

			startActivity(new Intent(this, MainActivity.class));

			ReportService.registerBuildMenuLog(this, new Date().getTime(), "INFO",
					"navigateToHome - FIN DEL PROCESO. Menu cargado: " + MenuBar.getInstance().getMenu().toJSONString());
		} else {
			finish();
		}
	}

	@Override
	public void onDialogConfirmClick(Integer idDialog, Boolean value) {
		// true closes the splash; false continues startup with the version already received, as if
		// the status had been ok.
		if (value) {
			finish();
		} else {
			this.onGetPlatformVersionResponseOK();
		}
	}

	@Override
	public void onDialogInfoClick(int requestCode) {
		finish();
	}

	private void onGetPlatformVersionResponseOK() {
		Component botoneraComponent = null;
		// Takes the first component whose id equals "botonera" ignoring case.
		for (Component component : this.version.getComponents()) {
			if (component.getId().equalsIgnoreCase("botonera")) {
				botoneraComponent = component;
				break;
			}
		}

		// Fallback is taken when the component is missing, or when its download type is not always
		// and there is no Wi-Fi. In the second case no error message is set, so the app goes home
		// silently with the stored or default menu.
		if (botoneraComponent == null
				|| (botoneraComponent.getDownloadType() != ComponentDownloadType.always && !WifiUtils
						.isWifiConnected(this))) {
			if (botoneraComponent == null) {
				// añado un error en el MenuBar debido a que no se ha
				// encontrado
				// el componente "botonera"
				MenuBar.getInstance().setLoadErrorMsg(getResources().getString(R.string.componentBotoneraNotFound));
			}

			ReportService
					.registerBuildMenuLog(this, new Date().getTime(), "ERROR",
							"showOnRequestFailedMsg - Componente botonera no encontrado. Carga del menú por defecto");

			// A stored menu is kept; the default is loaded only when nothing was loaded from disk.
			if (MenuBar.getInstance().getMenu() == null) {
				MenuBar.getInstance().loadAndStoreDefault(this);
			}

			this.navigateToHome();
		} else {
			Menu menu = MenuBar.getInstance().getMenu();

			// The remote version is parsed from text. With stored version 5, a remote "5" means no
			// download, while a remote "6" starts one.
			if (menu != null && Integer.valueOf(botoneraComponent.getVersion()) <= menu.getVersion().intValue()) {
				ReportService.registerBuildMenuLog(this, new Date().getTime(), "INFO",
						"onGetPlatformVersionResponseOK - NO es necesario descargar menú (actual: "
								+ menu.getVersion() + " - remota: " + botoneraComponent.getVersion() + ")");

				// No es necesario descargar el menú porque ya existe uno
				// almacenado
				// y no es anterior al publicado
				this.navigateToHome();
			} else {
				ReportService.registerBuildMenuLog(this, new Date().getTime(), "INFO",
						"onGetPlatformVersionResponseOK - Petición de descarga del menú (actual: "
								+ (menu != null ? menu.getVersion() : "-1") + " - remota: "
								+ botoneraComponent.getVersion() + ")");

				// Se descarga el menú
				int timeout = getResources().getInteger(R.integer.timeout_menu) * 1000;
				// The current version is sent as -1 when no menu is stored. The reply comes back
				// to onRequestDone as a GetMenuResponse.
				WebService.getInstance().getMenu(timeout, botoneraComponent.getUrl(),
						menu == null ? -1 : menu.getVersion().intValue(), this);
			}
		}
	}

	// ************************* SchamanWebServiceListener ************************* //

	@Override
	public void onRequestDone(WsResponse wsResponse) {
		// Responses that arrive after the activity has started finishing are ignored.
		if (!isFinishing()) {
			if (wsResponse instanceof GetPlatformVersionResponse) {
				this.version = ((GetPlatformVersionResponse) wsResponse).getVersion();
				// The date is persisted so that offline starts and failed requests can still check
				// it later.
				if (this.version.getExpirationDate() != null) {
					LoginUtils.setExpirationDate(this, this.version.getExpirationDate());
				}

				// Expiration takes precedence over the app status. The panel's click reaches
				// onDialogInfoClick, which finishes the activity.
				if (this.version.getExpirationDate() != null
						&& new Date().getTime() > this.version.getExpirationDate().getTime()) {
					this.showExpirationDatePanel();
				} else {
					// The server message is preferred over the built-in text in each dialog. For
					// any other status nothing happens and the splash stays open.
					switch (this.version.getAppStatus()) {
					case ok:
						onGetPlatformVersionResponseOK();
						break;
					case updateavailable:
						ModalPanelUtils
								.showUpdateConfirmMP(
										this,
										R.string.appupdateavailableheader,
										StringUtils.hasText(this.version.getMessage()) ? this.version.getMessage()
												: getResources().getString(R.string.appupdateavailablemsg), false,
										this);
						break;
					case updaterequired:
						ModalPanelUtils
								.showUpdateConfirmMP(
										this,
										R.string.appupdaterequiredheader,
										StringUtils.hasText(this.version.getMessage()) ? this.version.getMessage()
												: getResources().getString(R.string.appupdaterequiredmsg), true, this);
						break;
					case notvalid:
						ModalPanelUtils
								.showInfoMP(
										this,
										R.string.appnotvalidheader,
										StringUtils.hasText(this.version.getMessage()) ? this.version.getMessage()
												: getResources().getString(R.string.appnotvalidmsg), true, false, this);
						break;
					default:
						break;
					}
				}
			} else {
				// Any response other than a version response is treated as a menu response. It is
				// parsed and stored off the main thread.
				new UpdateMenu().execute(((GetMenuResponse) wsResponse).getJsonFileContent());
			}
		}
	}

	private void showExpirationDatePanel() {
		ModalPanelUtils.showInfoMP(this, R.string.expirationdateheader, R.string.expirationdatemsg, true, false, this);
	}

	private void showOnRequestFailedMsg(String msg, Throwable exception) {
		if (!isFinishing()) {
			// The stored expiration date is checked again, so a failed request cannot let an
			// expired app through to the menu.
			Date expirationDate = LoginUtils.getExpirationDate(this);
			if (expirationDate != null && new Date().getTime() > expirationDate.getTime()) {
				this.showExpirationDatePanel();
			} else {
				if (exception != null) {
					Crashlytics.logException(exception);
				}

				ReportService.registerBuildMenuLog(this, new Date().getTime(), "ERROR", "showOnRequestFailedMsg - "
						+ msg + ". Carga del menú por defecto");

				// navigateToHome later shows this message as a toast.
				MenuBar.getInstance().setLoadErrorMsg(msg);

				if (MenuBar.getInstance().getMenu() == null) {
					MenuBar.getInstance().loadAndStoreDefault(SplashActivity.this);
				}

				this.navigateToHome();
			}
		}
	}

	@Override
	public void onRequestError(WsRequest wsRequest, WsException wsException) {
		// The error text depends on which request failed: the version request, or otherwise the
		// menu download.
		this.showOnRequestFailedMsg(
				wsRequest instanceof GetPlatformVersionRequest ? getResources().getString(
						R.string.componentsdDownloadError) : getResources().getString(R.string.menuDownloadIconError),
				wsException);
	}

	@Override
	public void onTokenExpired(WsRequest wsRequest) {
		// Token problems always use the components download message, whatever the request was.
		this.showOnRequestFailedMsg(getResources().getString(R.string.componentsdDownloadError), null);
	}

	@Override
	public void onRequestTokenFailed(WsRequest wsRequest) {
		this.showOnRequestFailedMsg(getResources().getString(R.string.componentsdDownloadError), null);
	}

	@Override
	public WsRequest getWsRequestToRethrow() {
		return null;
	}

	// *************************** Classes Privadas *****************************

	/**
	 * Inicializa la aplicación y carga el menú almacenado. Sin conectividad carga el menú por defecto
	 * si no hay ninguno; con conectividad se consulta la versión de la plataforma.
	 */
	private class SplashProcess extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work, so the device type is set before
			// anything else.
			ScreenUtils.setDeviceType(SplashActivity.this);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Comprobamos qué versión está instalada
			VersionUpdater.checkForVersion(SplashActivity.this);

			// Comprobamos si existe alguna preferencia de versiones antiguas y las encriptamos
			LoginUtils.encodeAndEncryptOldPreferences(SplashActivity.this);

			// Inicializando el stack de actividades
			AppStack.getInstance().initialize();

			// Borrando los datos en cache de la clase session
			Session.getInstance().clearCache();

			Boolean loadDefault = false;

			ReportService.registerBuildMenuLog(SplashActivity.this, new Date().getTime(), "INFO",
					"SplashProcess - INICIO DEL PROCESO. Carga del menú almacenado");

			// Intentamos cargar de nuevo el menú desde disco
			MenuBar.getInstance().setLoadErrorMsg(null);
			MenuBar.getInstance().loadMenuStored(SplashActivity.this);

			// true marks the offline path, which skips the platform version request entirely.
			if (!ConnectivityUtils.isThereConnectivity()) {
				// Si no se ha cargado el menú de disco se carga el menú por
				// defecto del aplicativo
				if (MenuBar.getInstance().getMenu() == null) {
					ReportService.registerBuildMenuLog(SplashActivity.this, new Date().getTime(), "INFO",
							"SplashProcess - Carga del menú por defecto");

					MenuBar.getInstance().loadAndStoreDefault(SplashActivity.this);
				}

				loadDefault = true;
			}

			return loadDefault;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Offline: check the stored expiration date, then go home. Online: ask for the
			// platform version, with this activity as both context and listener.
			if (result) {
				Date expirationDate = LoginUtils.getExpirationDate(SplashActivity.this);
				if (expirationDate != null && new Date().getTime() > expirationDate.getTime()) {
					showExpirationDatePanel();
				} else {
					navigateToHome();
				}
			} else {
				WebService.getInstance().getPlatformVersion(SplashActivity.this, SplashActivity.this);
			}
		}
	}

	/**
	 * Actualiza el menu
	 */
	private class UpdateMenu extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			// params[0] is the downloaded JSON content. Storing it runs on the worker thread.
			MenuBar.getInstance().loadAndStore(SplashActivity.this, params[0]);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Navigation runs on the UI thread whether or not the stored menu changed; it finishes
			// if MenuBar still has no menu.
			navigateToHome();
		}
	}
}
