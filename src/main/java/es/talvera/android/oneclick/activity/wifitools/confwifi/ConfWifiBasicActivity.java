/*
 * Shows the basic settings of one SSID of the first wifi in the session's wifi config and lets the
 * user change its name, change its password, or move an open or WEP network to a stronger security
 * type, sending each change as a web service action. A list click opens an input dialog. The typed
 * value comes back in onDialogInputClick, which either asks for confirmation when the action
 * carries a warning message or saves at once, and a confirmation comes back through
 * onDialogConfirmClick. Each save method builds a "#key#value#" parameter string and calls
 * executeAction. The reply goes to onRequestDone, which starts a task that waits for the device,
 * then writes newSsid, newPasswd and newSectype into the session's SSID. Those fields must
 * therefore hold their values from the dialog until that task ends.
 */
package es.talvera.android.oneclick.activity.wifitools.confwifi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.action.ActionFactory;
import es.talvera.android.oneclick.activity.base.SchamanWsActivityBase;
import es.talvera.android.oneclick.activity.exception.ActivityException;
import es.talvera.android.oneclick.activity.wifitools.confwifi.adapter.ConfWifiBasicAdapter;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.enums.valoracionapp.ValoracionAppFrom;
import es.talvera.android.oneclick.pojo.schamanws.Action;
import es.talvera.android.oneclick.pojo.schamanws.Input;
import es.talvera.android.oneclick.pojo.schamanws.SSID;
import es.talvera.android.oneclick.pojo.schamanws.SecType;
import es.talvera.android.oneclick.pojo.schamanws.Wifi;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.singleton.WebService;
import es.talvera.android.oneclick.util.MarketUtils;
import es.talvera.android.oneclick.util.StringUtils;
import es.talvera.android.oneclick.util.modalpanel.ModalPanelUtils;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogConfirmListener;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogInputListener;
import es.talvera.android.oneclick.util.valoracion.ValoracionFactory;
import es.talvera.android.oneclick.util.valoracion.listener.ValoracionAppListener;
import es.talvera.android.oneclick.ws.response.ExecuteActionButtonOrConfigResponse;
import es.talvera.android.oneclick.ws.response.LoginResponse;
import es.talvera.android.oneclick.ws.response.WsResponse;

public class ConfWifiBasicActivity extends SchamanWsActivityBase implements View.OnClickListener,
		AdapterView.OnItemClickListener, DialogInputListener, DialogConfirmListener, ValoracionAppListener {

	// SCREEN COMPONENTS
	private TextView headerText;
	/**
	 * Builds its rows from the SSID index and is refreshed with notifyDataSetChanged whenever
	 * session values change.
	 */
	private ConfWifiBasicAdapter confWifiBasicAdapter;

	// EXTRA
	private Integer ssidConfWifiMainActivityPosition;

	// DIALOG IDS
	private static final int ID_DIALOG_SSID = 0;
	/**
	 * These ids go through showInputMP as strings and through showConfirmMP as integers, and both
	 * callbacks switch on them.
	 */
	private static final int ID_DIALOG_PASSWD = 1;
	/**
	 * Used for the row that moves an open or WEP network to the security type the action proposes.
	 */
	private static final int ID_DIALOG_HAB_MEJ_SEGURIDAD = 2;

	// NEW VALUES
	private String newSsid;
	/**
	 * Sent as pswd by both the password change and the security upgrade, and written to the
	 * session after either succeeds.
	 */
	private String newPasswd;
	/**
	 * Set only by doHabMejSeguridad, so the task in onPostExecute changes the security type only
	 * after an upgrade.
	 */
	private String newSectype;
	
	// MODIFIED VALUES
	private boolean ssidChanged = false;
	/**
	 * These flags make each change type send its analytics event at most once per screen,
	 * including across recreation.
	 */
	private boolean passwordChanged = false;
	private boolean securityChanged = false;
	/**
	 * Bundle keys under which the three flags survive recreation.
	 */
	private final static String SSID_CHANGED = "SSID_CHANGED";
	private final static String PASSWORD_CHANGED = "PASSWORD_CHANGED";
	private final static String SECURITY_CHANGED = "SECURITY_CHANGED";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifitools_confwifi_basic);
		// Used as an index into the SSID list of the first wifi in every session lookup in this
		// class, so it must be a valid index there.
		ssidConfWifiMainActivityPosition = getIntent().getExtras().getInt(
				"confwifi_ssid_position_extra");

		findViewById(R.id.headerBackButton).setOnClickListener(this);
		findViewById(R.id.headerRefresh).setVisibility(View.GONE);
		findViewById(R.id.headerProgress).setVisibility(View.GONE);
		headerText = (TextView) findViewById(R.id.headerText);
		headerText.setTypeface(Fonts.getInstance(this).getTrebucBoldFont());
		ListView table = (ListView) findViewById(R.id.wtConfWifiBasicActivity_list);
		confWifiBasicAdapter = new ConfWifiBasicAdapter(ssidConfWifiMainActivityPosition);
		table.setAdapter(confWifiBasicAdapter);
		table.setOnItemClickListener(this);
		
		// Analytics for the visit go out only on first creation; on recreation the flags are
		// restored instead, so a rotation neither counts a new visit nor repeats change events.
		if (savedInstanceState == null) {
			TrackerAdapter t = ((OneClickApp) getApplication()).getTracker();
			t.setScreenName("Configurar Wifi Detalle");
			t.send(new HitBuilders.AppViewBuilder().build());
			
			t.send(new HitBuilders.EventBuilder()
			   .setCategory("Configurar Wifi")
			   .setAction("Configurar Wifi Detalle")
			   .setLabel("Visita")
			   .build());
		}
		else {
			ssidChanged = savedInstanceState.getBoolean(SSID_CHANGED, false);
			passwordChanged = savedInstanceState.getBoolean(PASSWORD_CHANGED, false);
			securityChanged = savedInstanceState.getBoolean(SECURITY_CHANGED, false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate when savedInstanceState is not null.
		outState.putBoolean(SSID_CHANGED, ssidChanged);
		outState.putBoolean(PASSWORD_CHANGED, passwordChanged);
		outState.putBoolean(SECURITY_CHANGED, securityChanged);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// SET THE SSID HEADER =)
		headerText.setText(
				Session.getInstance().getWifiConfig().getWifis().get(0).getSsids()
						.get(ssidConfWifiMainActivityPosition)
						.getSsid());
		// Redraws the rows on every return to this screen so they show the current session values.
		confWifiBasicAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// THIS ACTIVITY ONLY HANDLES BACK BUTTON
		ActionFactory.getInstance(this, v).execute();
	}

	/**
	 * DO THE MAGIC AND SAVE THE NEW SSID
	 */
	private void doSaveNewSsid() {
		// Only the first SSID change on this screen sends the event; later changes still save.
		if (!ssidChanged) {
			ssidChanged = true;
			
			TrackerAdapter t = ((OneClickApp) getApplication()).getTracker();
			t.send(new HitBuilders.EventBuilder()
			   .setCategory("Configurar Wifi")
			   .setAction("Configurar Wifi Detalle")
			   .setLabel("Cambio Ssid")
			   .build());
		}
		
		// The progress panel stays up until ExecuteActionWaitTask dismisses it after the device
		// wait.
		pDialogMP.show();
		StringBuilder sb = new StringBuilder();
		// For example, a new name of Home gives "#ssid#Home#".
		sb.append("#ssid#").append(newSsid).append("#");
		WebService.getInstance().executeAction(
				Session.getInstance().getSchamanWsToken(),
				getAction("wifi_ssidX_setssid"), sb.toString(), "wifi", this);
	}

	/**
	 * DO THE MAGIC AND SAVE THE NEW PASSWD
	 */
	private void doSaveNewPasswd() {
		if (!passwordChanged) {
			passwordChanged = true;
			
			TrackerAdapter t = ((OneClickApp) getApplication()).getTracker();
			t.send(new HitBuilders.EventBuilder()
			   .setCategory("Configurar Wifi")
			   .setAction("Configurar Wifi Detalle")
			   .setLabel("Cambio Contraseña")
			   .build());
		}
		pDialogMP.show();
		StringBuilder sb = new StringBuilder();
		sb.append("#pswd#").append(newPasswd).append("#");
		sb.append(",");
		// The current security type is resent unchanged, because setsecurity takes both inputs;
		// password abc12345 on a WPA2 SSID gives "#pswd#abc12345#,#scrt#WPA2#".
		sb.append("#scrt#")
				.append(Session.getInstance().getWifiConfig().getWifis().get(0).getSsids()
						.get(ssidConfWifiMainActivityPosition).getSecType())
				.append("#");
		WebService.getInstance().executeAction(Session.getInstance().getSchamanWsToken(),
				getAction("wifi_ssidX_setsecurity"), sb.toString(), "wifi", this);
	}

	/**
	 * DO THE MAGIC AND SAVE THE NEW HAB MEJ SEGURIDAD
	 */
	private void doHabMejSeguridad() {
		if (!securityChanged) {
			securityChanged = true;
			
			TrackerAdapter t = ((OneClickApp) getApplication()).getTracker();
			t.send(new HitBuilders.EventBuilder()
			   .setCategory("Configurar Wifi")
			   .setAction("Configurar Wifi Detalle")
			   .setLabel("Cambio Seguridad")
			   .build());
		}
		
		// The target type is the default of the action's scrt input, which habMejSeguridadClick
		// has already required to have text. It is kept so onPostExecute can store it in the
		// session.
		newSectype = getInput(getAction("wifi_ssidX_setsecurity"), "scrt").getDef();

		pDialogMP.show();
		StringBuilder sb = new StringBuilder();
		sb.append("#pswd#").append(newPasswd).append("#");
		sb.append(",");
		sb.append("#scrt#").append(newSectype).append("#");
		WebService.getInstance().executeAction(Session.getInstance().getSchamanWsToken(),
				getAction("wifi_ssidX_setsecurity"), sb.toString(), "wifi", this);
	}

	@Override
	public void onDialogConfirmClick(Integer idDialog, Boolean value) {
		// A declined confirmation sends nothing, and the typed value stays only in the field until
		// the next row click clears it.
		if (value) {
			switch (idDialog) {
			case ID_DIALOG_SSID:
				doSaveNewSsid();
				break;
			case ID_DIALOG_PASSWD:
				doSaveNewPasswd();
				break;
			case ID_DIALOG_HAB_MEJ_SEGURIDAD:
				doHabMejSeguridad();
				break;

			default:
				break;
			}
		}

	}

	@Override
	public void onDialogInputClick(String idDialog, String value) {
		// The id was passed as a string to showInputMP, so it is parsed back here.
		switch (Integer.valueOf(idDialog)) {
		case ID_DIALOG_SSID:
			newSsid = value;
			// ONLY SHOW A WARNING IF THE USER IS CHANGING THE SSID
			if (!newSsid.equals(Session.getInstance().getWifiConfig().getWifis().get(0)
					.getSsids().get(ssidConfWifiMainActivityPosition).getSsid())) {
				// With a warning, saving waits for onDialogConfirmClick. Without one, it saves
				// now. An unchanged name sends nothing.
				String warningMsg = getAction("wifi_ssidX_setssid").getWarningMsg();
				if (StringUtils.hasText(warningMsg)) {
					ModalPanelUtils.showConfirmMP(ID_DIALOG_SSID, this,
							getResources().getString(R.string.confirmation),
							warningMsg, this);
				} else {
					doSaveNewSsid();
				}
			}
			break;
		case ID_DIALOG_PASSWD:
			newPasswd = value;
			// ONLY SAVE IF THE OLD PASSWD IS UNKNOWN OR THE USER ISN'T KEEPING IT
			Wifi wifi = Session.getInstance().getWifiConfig().getWifis().get(0);
			// When passwords are not readable, the old one cannot be compared, so any value is
			// sent. When they are readable and the value is the same, nothing is sent.
			if (!wifi.getPasswdRedeable()
                    || !newPasswd.equals(wifi.getSsids().get(ssidConfWifiMainActivityPosition).getPasswd())) {
				String warningMsg = getAction("wifi_ssidX_setsecurity").getWarningMsg();
				if (StringUtils.hasText(warningMsg)) {
					ModalPanelUtils.showConfirmMP(ID_DIALOG_PASSWD, this,
							getResources().getString(R.string.confirmation),
							warningMsg, this);
				} else {
					doSaveNewPasswd();
				}
			}
			break;
		case ID_DIALOG_HAB_MEJ_SEGURIDAD:
			// Here the typed value is the password for the new security type; the type itself is
			// picked in doHabMejSeguridad.
			newPasswd = value;
			String warningMsg = getAction("wifi_ssidX_setsecurity").getWarningMsg();
			if (StringUtils.hasText(warningMsg)) {
				ModalPanelUtils.showConfirmMP(ID_DIALOG_HAB_MEJ_SEGURIDAD, this,
						getResources().getString(R.string.confirmation),
						warningMsg, this);
			} else {
				doHabMejSeguridad();
			}
			break;
		}

	}

	/**
	 * GET THE CORRECT ACTION FROM WIFI OBJECT
	 * 
	 * @param actionName
	 *            wifi_ssidX_something
	 * @return correct action object, or null if action not supported
	 */
	private Action getAction(String actionName) {
		// Looks up the action by equality with a probe that carries only an id. The "X" in the
		// name becomes the SSID's id, so id 2 turns "wifi_ssidX_setssid" into
		// "wifi_ssid2_setssid".
		Action actionToCheck = new Action();
		SSID ssid = Session.getInstance().getWifiConfig().getWifis().get(0).getSsids()
				.get(ssidConfWifiMainActivityPosition);
		String ssidId = String.valueOf(ssid.getId());
		actionToCheck.setId(actionName.replace("X", ssidId));
		Integer actionIndex = Session.getInstance().getWifiConfig().getWifis().get(0)
				.getActions().indexOf(actionToCheck);
		return actionIndex != -1 ? Session.getInstance().getWifiConfig().getWifis().get(0)
				.getActions().get(actionIndex) : null;
	}

	/**
	 * GET THE CORRECT INPUT FROM ACTION
	 * 
	 * @param action
	 * @param inputId
	 *            the id of input we want to extract
	 * @return correct input or null it not exists the input
	 */
	private Input getInput(Action action, String inputId) {
		// Works like getAction: indexOf over the action's inputs with a probe carrying only the
		// input id.
		Input inputToCheck = new Input();
		inputToCheck.setId(inputId);
		Integer inputIndex = action.getInputs().indexOf(inputToCheck);
		return inputIndex != -1 ? action.getInputs().get(inputIndex) : null;
	}

	/**
	 * CLICKED ON SSID
	 */
	private void ssidClick() {
		// A missing action or ssid input ends up in the catch below as an error panel with the
		// generic message, and no dialog opens.
		try {
			Action action = getAction("wifi_ssidX_setssid");
			if (action == null) {
				throw new ActivityException(getResources().getString(
						R.string.schamanws_genericerror));
			}
			Input ssidInput = getInput(action, "ssid");
			if (ssidInput == null) {
				throw new ActivityException(getResources().getString(
						R.string.schamanws_genericerror));
			}
			Integer length = ssidInput.getLength();
			Integer minLength = ssidInput.getMinLength();
			Integer maxLength = ssidInput.getMaxLength();
			// The current name fills the dialog, so submitting it unchanged sends no request.
			String defValue = Session.getInstance().getWifiConfig().getWifis().get(0)
					.getSsids().get(ssidConfWifiMainActivityPosition).getSsid();

			// When the service gives neither an exact nor a minimum length, a minimum of 1 blocks
			// an empty name; any given maximum is still used.
			if (length == null && minLength == null) {
				minLength = 1; // SAFE OPTIONS
			}

			ModalPanelUtils.showInputMP(String.valueOf(ID_DIALOG_SSID), this,
					getResources().getString(R.string.activityWTBasic_ssid),
					false, defValue, length, minLength, maxLength, true, this);
		} catch (ActivityException ae) {
			ModalPanelUtils.showInfoMP(this,
					getResources().getString(R.string.error), ae.getMessage(),
					true, false, null);
		}
	}

	/**
	 * CLICKED ON PASSWD
	 */
	private void passwdClick() {
		try {
			Action action = getAction("wifi_ssidX_setsecurity");
			if (action == null) {
				throw new ActivityException(getResources().getString(
						R.string.schamanws_genericerror));
			}
			Input pswdInput = getInput(action, "pswd");
			if (pswdInput == null) {
				throw new ActivityException(getResources().getString(
						R.string.schamanws_genericerror));
			}
			// The password path also requires a scrt input with a default, the same check as the
			// security upgrade path.
			Input scrtInput = getInput(action, "scrt");
			if (scrtInput == null || !StringUtils.hasText(scrtInput.getDef())) {
				throw new ActivityException(getResources().getString(
						R.string.schamanws_genericerror));
			}
			SecType sectType = null;
			// The length limits come from the SecType whose name matches the SSID's current type,
			// and an unmatched type shows the generic error.
			for (SecType aSecType : Session.getInstance().getWifiConfig().getWifis().get(0)
					.getSecTypes()) {
				if (aSecType.getName().equals(
						Session.getInstance().getWifiConfig().getWifis().get(0).getSsids()
								.get(ssidConfWifiMainActivityPosition).getSecType())) {
					sectType = aSecType;
					break;
				}
			}
			if (sectType == null) {
				throw new ActivityException(getResources().getString(
						R.string.schamanws_genericerror));
			}

			Integer length = sectType.getLength();
			Integer minLength = sectType.getMinLength();
			Integer maxLength = sectType.getMaxLength();
			
			// USE THE SAME PASSWORD IF NOT OPEN AND PASSWORD IS VISIBLE
			String defValue = "";
			SSID ssid = Session.getInstance().getWifiConfig().getWifis().get(0).getSsids().get(ssidConfWifiMainActivityPosition);
			// The current password fills the dialog only when the network is not open ("abierta")
			// and passwords are readable; otherwise the field starts empty.
			if (!"abierta".equalsIgnoreCase(ssid.getSecType())
					&& Session.getInstance().getWifiConfig().getWifis().get(0).getPasswdRedeable()) {
				defValue = ssid.getPasswd();
			}

			ModalPanelUtils.showInputMP(String.valueOf(ID_DIALOG_PASSWD),
					this, getResources().getString(R.string.activityWTBasic_passwd), false,
					defValue, length, minLength, maxLength, true, this);
		} catch (ActivityException ae) {
			ModalPanelUtils.showInfoMP(this,
					getResources().getString(R.string.error), ae.getMessage(),
					true, false, null);
		}
	}

	/**
	 * CLICKED ON "HAB MEJ SEGURIDAD"
	 */
	private void habMejSeguridadClick() {
		try {
			Action action = getAction("wifi_ssidX_setsecurity");
			if (action == null) {
				throw new ActivityException(getResources().getString(
						R.string.schamanws_genericerror));
			}
			Input pswdInput = getInput(action, "pswd");
			if (pswdInput == null) {
				throw new ActivityException(getResources().getString(
						R.string.schamanws_genericerror));
			}
			Input scrtInput = getInput(action, "scrt");
			if (scrtInput == null || !StringUtils.hasText(scrtInput.getDef())) {
				throw new ActivityException(getResources().getString(
						R.string.schamanws_genericerror));
			}
			SecType sectType = null;
			for (SecType aSecType : Session.getInstance().getWifiConfig().getWifis().get(0)
					.getSecTypes()) {
				// Unlike passwdClick, the limits come from the type named by the scrt default,
				// meaning the type being moved to, because the new password must fit it.
				if (aSecType.getName().equals(scrtInput.getDef())) {
					sectType = aSecType;
					break;
				}
			}
			if (sectType == null) {
				throw new ActivityException(getResources().getString(
						R.string.schamanws_genericerror));
			}

			Integer length = sectType.getLength();
			Integer minLength = sectType.getMinLength();
			Integer maxLength = sectType.getMaxLength();
			// No prefill, since the old password does not belong to the new security type.
			String defValue = null;

			ModalPanelUtils.showInputMP(String.valueOf(ID_DIALOG_HAB_MEJ_SEGURIDAD),
					this, getResources().getString(R.string.activityWTBasic_passwd), false,
					defValue, length, minLength, maxLength, true, this);
		} catch (ActivityException ae) {
			ModalPanelUtils.showInfoMP(this,
					getResources().getString(R.string.error), ae.getMessage(),
					true, false, null);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Cleared so that values from an earlier edit cannot be sent or written by this one.
		newSsid = null;
		newPasswd = null;
		newSectype = null;
		SSID ssid = Session.getInstance().getWifiConfig().getWifis().get(0).getSsids()
				.get(ssidConfWifiMainActivityPosition);

		// Row 0 edits the name and row 1 the password. Row 2 is the security upgrade only for open
		// or WEP networks; for any other type it falls through to the advanced screen, which row 3
		// opens directly.
		switch (position) {
		case 0:
			ssidClick();
			break;
		case 1:
			passwdClick();
			break;
		case 2:
			// SECURITY BUTTON OF MEJORAR SEGURIDAD, ONLY FOR OPEN OR WEP
			if ("abierta".equalsIgnoreCase(ssid.getSecType())
					|| ssid.getSecType().toUpperCase().contains("WEP")) {
				habMejSeguridadClick();
				break;
			}
			// OTHERWISE THIS ROW IS THE ADVANCED BUTTON
		case 3:
			// ADVANCED BUTTON
			Intent intent = new Intent(ConfWifiBasicActivity.this, ConfWifiAdvancedActivity.class);
			// The advanced screen gets the SSID's unique id under the same extra key that this
			// screen reads as a list index.
			intent.putExtra("confwifi_ssid_position_extra",
					ssid.getUniqueId());
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Clearing the cached wifi config makes the previous screen load fresh values, including
		// any changed here.
		Session.getInstance().getWifiConfig().clearCache();
		super.onBackPressed();
	}

	@Override
	public void onRequestDone(WsResponse wsResponse) {
		// Replies that arrive after the activity is finishing are ignored, so no task starts and
		// no dialog is touched.
		if (!isFinishing()) {
			super.onRequestDone(wsResponse);
			if (wsResponse instanceof ExecuteActionButtonOrConfigResponse) {
	
				// The cache is cleared as soon as the change is accepted, because the stored
				// config no longer matches the device.
				Session.getInstance().getWifiConfig().clearCache();
	
				// EXECUTED ACTION RETURNED, LET'S WAIT BECAUSE THE DEVICE HAS TO BE BACK
				new ExecuteActionWaitTask(wsResponse).execute();
			} else if (wsResponse instanceof LoginResponse) {
				// A login reply means the session token was renewed, so the request that needed it
				// is sent again with the new token.
				WebService.getInstance().reThrow(Session.getInstance().getSchamanWsToken(),
						getWsRequestToRethrow());
			}
		}
	}

	// DEVICE LOSE THE CONNECTION UNTIL UPDATE PARAMS. WAIT UNTIL IT'S BACK
	private class ExecuteActionWaitTask extends AsyncTask<Void, Void, Boolean> {

		private WsResponse wsResponse;

		private ExecuteActionWaitTask(WsResponse wsResponse) {
			this.wsResponse = wsResponse;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The reply says how many seconds the device needs to come back; null or 0 skips the
			// sleep.
			Integer wait = ((ExecuteActionButtonOrConfigResponse) wsResponse).getWait();
			if (wait == null || wait == 0) {
				return true; // I don't want to wait
			}
			try {
				// Seconds to milliseconds, for example 30 becomes 30000. An interrupt only ends
				// the wait early, and the update still runs.
				Thread.sleep(wait * 1000);
			} catch (InterruptedException ie) {
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			// UPDATE SSID ONLY IF WE SET IT!
			SSID ssid = Session.getInstance().getWifiConfig().getWifis().get(0).getSsids()
					.get(ssidConfWifiMainActivityPosition);
			String ssidId = String.valueOf(ssid.getId());
			String setssidActionName = "wifi_ssidX_setssid".replace("X", ssidId);
			// The reply's action id decides which values to write: a setssid reply stores the
			// name, and any other reply stores the password and possibly the type.
			if (setssidActionName.equals(((ExecuteActionButtonOrConfigResponse) wsResponse)
					.getActId())) {
				Session.getInstance().getWifiConfig().getWifis().get(0).getSsids()
						.get(ssidConfWifiMainActivityPosition).setSsid(newSsid);
				headerText.setText(newSsid);
			} else {
				// UPDATE SEC IF WE SET IT!
				if (StringUtils.hasText(newSectype)) {
					// Only the security upgrade sets newSectype; a plain password change leaves
					// the type as it was.
					Session.getInstance().getWifiConfig().getWifis().get(0).getSsids()
							.get(ssidConfWifiMainActivityPosition).setSecType(newSectype);
				}
				Session.getInstance().getWifiConfig().getWifis().get(0).getSsids()
						.get(ssidConfWifiMainActivityPosition).setPasswd(newPasswd);
			}
			confWifiBasicAdapter.notifyDataSetChanged();
			pDialogMP.dismiss();
			// VALORAR LA APLICACION !!!
			// Tras cambiar la seguridad se pide valorar la app; tras cambiar
			// el SSID solo se vuelve atrás
			
			if (!setssidActionName.equals(((ExecuteActionButtonOrConfigResponse) wsResponse)
					.getActId())) {
				ValoracionFactory.getInstance(ConfWifiBasicActivity.this, ValoracionAppFrom.CHANGE_SEC)
						.execute();
			} else {
				onBackPressed();
			}
		}

	}

	@Override
	public void onValoracionFinishAppListener(Boolean lauchMarket) {
		// Leaves the screen before the market is launched, so returning from the market does not
		// land back here.
		onBackPressed(); // Back
		if (lauchMarket) {
			MarketUtils.lauchMarket(ConfWifiBasicActivity.this);
		}
	}
}
