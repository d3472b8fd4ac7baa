/*
 * Lets the user change one wifi network's name, security type with password, password alone, and
 * the shared channel, sending each change as a web-service action. onCreate finds the Wifi holding
 * the SSID whose unique id arrives as an intent extra. List taps open modal inputs or radio lists;
 * their callbacks may ask for confirmation when the action carries a warning, then a doSave method
 * stores nothing yet but calls WebService.executeAction. onRequestDone starts
 * ExecuteActionWaitTask, which waits, copies the pending new* values into the model, and then
 * finishes or starts the rating flow.
 */
package es.talvera.android.oneclick.activity.wifitools.confwifi;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.action.ActionFactory;
import es.talvera.android.oneclick.activity.base.SchamanWsActivityBase;
import es.talvera.android.oneclick.activity.exception.ActivityException;
import es.talvera.android.oneclick.activity.wifitools.confwifi.adapter.ConfWifiAdvancedAdapter;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.enums.valoracionapp.ValoracionAppFrom;
import es.talvera.android.oneclick.pojo.schamanws.Action;
import es.talvera.android.oneclick.pojo.schamanws.Input;
import es.talvera.android.oneclick.pojo.schamanws.SSID;
import es.talvera.android.oneclick.pojo.schamanws.SecType;
import es.talvera.android.oneclick.pojo.schamanws.Value;
import es.talvera.android.oneclick.pojo.schamanws.Wifi;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.singleton.WebService;
import es.talvera.android.oneclick.util.MarketUtils;
import es.talvera.android.oneclick.util.StringUtils;
import es.talvera.android.oneclick.util.modalpanel.ModalPanelUtils;
import es.talvera.android.oneclick.util.modalpanel.adapter.ListDialogRadioListAdapter;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogConfirmListener;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogInputListener;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogRadioListListener;
import es.talvera.android.oneclick.util.valoracion.ValoracionFactory;
import es.talvera.android.oneclick.util.valoracion.listener.ValoracionAppListener;
import es.talvera.android.oneclick.view.HeaderView;
import es.talvera.android.oneclick.ws.response.ExecuteActionButtonOrConfigResponse;
import es.talvera.android.oneclick.ws.response.LoginResponse;
import es.talvera.android.oneclick.ws.response.WsResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity passes itself as the callback to the header, the list, every modal panel it opens
 * and the rating flow, so all user decisions come back through the listener methods below.
 */
public class ConfWifiAdvancedActivity extends SchamanWsActivityBase implements View.OnClickListener, AdapterView.OnItemClickListener,
		DialogInputListener, DialogConfirmListener, DialogRadioListListener,
		ConfWifiAdvancedAdapter.OnMoreInfoClickListener, ValoracionAppListener, HeaderView.OnBackClickedListener {
	
	/**
	 * Dialog ids travel through ModalPanelUtils and come back in the callbacks: input and
	 * radio-list callbacks receive them as Strings (hence String.valueOf here and Integer.valueOf
	 * in onDialogInputClick), while confirm callbacks receive Integers matched by the switch in
	 * onDialogConfirmClick.
	 */
	private static final int ID_DIALOG_SSID = 0;
	private static final int ID_DIALOG_PASSWD = 1;
	private static final int ID_DIALOG_ENCTYPE = 2;
	/**
	 * Kept as a String because it is only used as a radio-list id, compared with equalsIgnoreCase
	 * in onDialogRadioListClick.
	 */
	private static final String ID_DIALOG_SECTYPE = "3";
	private static final int ID_DIALOG_CHANNEL = 4;
	
	/**
	 * Bundle keys for the one-shot analytics flags below.
	 */
	private static final String MORE_INFO_CLICKED = "MORE_INFO_CLICKED";
	private static final String SSID_CHANGED = "SSID_CHANGED";
	private static final String PASSWORD_CHANGED = "PASSWORD_CHANGED";
	private static final String SECURITY_CHANGED = "SECURITY_CHANGED";
	private static final String CHANNEL_CHANGED = "CHANNEL_CHANGED";
	
	/**
	 * The Wifi configuration that contains the edited network and the matched SSID itself; both
	 * are set once in onCreate and read by almost every handler.
	 */
	private Wifi wifi;
	private SSID ssid;
	private ConfWifiAdvancedAdapter confWifiAdvancedAdapter;
	private String ssidUniqueId;
	
	private HeaderView headerView;
	
	/**
	 * Values picked in the dialogs but not yet applied to the model; onItemClick resets all four
	 * to null and ExecuteActionWaitTask copies them into ssid or wifi only after the server
	 * answers.
	 */
	private String newSsid;
	private String newPasswd;
	private String newSectype;
	private String newChannel;
	
	/**
	 * Each flag makes its analytics event fire once per screen; they are written in
	 * onSaveInstanceState and read back in onCreate so recreation does not resend them.
	 */
	private boolean moreInfoClicked = false;
	private boolean ssidChanged = false;
	private boolean passwordChanged = false;
	private boolean securityChanged = false;
	private boolean channelChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_wifitools_confwifi_advanced);
		
		/* Datos */
		ssidUniqueId =
				getIntent().getExtras().getString("confwifi_ssid_position_extra");
		
		// Scans the wifis in order and stops at the first one whose SSID list contains the unique
		// id, fixing both ssid and the owning wifi.
		List<Wifi> wifis = Session.getInstance().getWifiConfig().getWifis();
		if (wifis != null) {
			for (Wifi wifi : wifis) {
				ssid = wifi.findSsidByUniqueId(ssidUniqueId);
				if (ssid != null){
					this.wifi = wifi;
					break;
				}
			}
		}
		
		/* Cabecera */
		headerView = (HeaderView)findViewById(R.id.headerview);
		headerView.showRefresh(false);
		headerView.showBackButton(true);
		headerView.setOnBackClickedListener(this);

		/* Listado */
		ListView table = (ListView)findViewById(R.id.wtConfWifiAdvancedActivity_list);
		// The adapter is built from the matched wifi and ssid; after the model is updated in
		// onPostExecute, notifyDataSetChanged redraws the rows.
		confWifiAdvancedAdapter = new ConfWifiAdvancedAdapter(wifi, ssid);
		confWifiAdvancedAdapter.setOnMoreInfoClickListener(this);
		table.setAdapter(confWifiAdvancedAdapter);
		table.setOnItemClickListener(this);
		
		/* Seguimiento */
		if (savedInstanceState == null) {
			// Screen-view and visit events go out only on first creation; a restored instance
			// takes the else branch and just reloads its flags.
			TrackerAdapter t = ((OneClickApp)getApplication()).getTracker();
			t.setScreenName("Configurar Wifi Avanzado");
			t.send(new HitBuilders.AppViewBuilder().build());
			t.send(new HitBuilders.EventBuilder()
					.setCategory("Configurar Wifi")
					.setAction("Configurar Wifi Avanzado")
					.setLabel("Visita")
					.build());
		}else {
			// A missing key yields false, so a flag never set before recreation stays unset.
			moreInfoClicked =
					savedInstanceState.getBoolean(MORE_INFO_CLICKED, false);
			ssidChanged =
					savedInstanceState.getBoolean(SSID_CHANGED, false);
			passwordChanged =
					savedInstanceState.getBoolean(PASSWORD_CHANGED, false);
			securityChanged =
					savedInstanceState.getBoolean(SECURITY_CHANGED, false);
			channelChanged =
					savedInstanceState.getBoolean(CHANNEL_CHANGED, false);
		}
	}

	@Override
	public void onBack() {
		// The header's back button simply closes the screen.
		finish();
	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Persists the flags read back in onCreate's restore branch.
		outState.putBoolean(MORE_INFO_CLICKED, moreInfoClicked);
		outState.putBoolean(SSID_CHANGED, ssidChanged);
		outState.putBoolean(PASSWORD_CHANGED, passwordChanged);
		outState.putBoolean(SECURITY_CHANGED, securityChanged);
		outState.putBoolean(CHANNEL_CHANGED, channelChanged);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The title is re-read from ssid on every resume, so a name applied in onPostExecute also
		// shows after returning to the screen.
		headerView.setTitle(ssid.getSsid());
		confWifiAdvancedAdapter.notifyDataSetChanged();
	}

	/**
	 * Listener botones
	 */
	@Override
	public void onClick(final View v) {
		// Delegates the click to whatever action ActionFactory builds for the clicked view.
		ActionFactory
				.getInstance(this, v)
				.execute();
	}
	
	/**
	 * Guardar nuevo nombre de red
	 */
	private void doSaveNewSsid() {
		// First change of this kind sends one analytics event; later saves skip it.
		if (!ssidChanged) {
			ssidChanged = true;
			TrackerAdapter t = ((OneClickApp)getApplication()).getTracker();
			t.send(new HitBuilders.EventBuilder()
					.setCategory("Configurar Wifi")
					.setAction("Configurar Wifi Avanzado")
					.setLabel("Cambio Ssid")
					.build());
		}
		// pDialogMP stays visible until ExecuteActionWaitTask's onPostExecute dismisses it.
		pDialogMP.show();
		
		StringBuilder sb = new StringBuilder();
		// Inputs are sent as #id#value# tokens; for a new name MyNet this gives #ssid#MyNet#.
		sb.append("#ssid#").append(newSsid).append("#");
		
		// The result returns asynchronously to onRequestDone because this activity is passed as
		// the listener.
		WebService
			.getInstance()
			.executeAction(
					Session.getInstance().getSchamanWsToken(),
					getAction("wifi_ssidX_setssid"),
					sb.toString(), 
					"wifi",
					this);
	}
	
	/**
	 * Guardar nuevo tipo de encriptación
	 */
	private void doSaveNewEncryption() {
		if (!securityChanged) {
			securityChanged = true;
			TrackerAdapter t = ((OneClickApp)getApplication()).getTracker();
			t.send(new HitBuilders.EventBuilder()
					.setCategory("Configurar Wifi")
					.setAction("Configurar Wifi Avanzado")
					.setLabel("Cambio Encriptación")
					.build());
		}
		pDialogMP.show();
		
		StringBuilder sb = new StringBuilder();
		// Both inputs of the security action are sent, comma separated; choosing an open type with
		// empty newPasswd gives #pswd##,#scrt#abierta#.
		sb.append("#pswd#").append(newPasswd).append("#");
		sb.append(",");
		sb.append("#scrt#").append(newSectype).append("#");
		
		WebService
			.getInstance()
			.executeAction(
					Session.getInstance().getSchamanWsToken(),
					getAction("wifi_ssidX_setsecurity"),
					sb.toString(),
					"wifi",
					this);
	}
	
	/**
	 * Guardar nuevo canal
	 */
	private void doSaveNewChannel() {
		if (!channelChanged) {
			channelChanged = true;
			TrackerAdapter t = ((OneClickApp)getApplication()).getTracker();
			t.send(new HitBuilders.EventBuilder()
					.setCategory("Configurar Wifi")
					.setAction("Configurar Wifi Avanzado")
					.setLabel("Cambio Canal")
					.build());
		}
		pDialogMP.show();
		
		StringBuilder sb = new StringBuilder();
		sb.append("#chnl#").append(newChannel).append("#");
		
		// The channel action is looked up on the Wifi itself rather than through getAction, so it
		// is not tied to the selected SSID.
		Action action = wifi.findActionById("wifi_setchannel");
		
		WebService
			.getInstance()
			.executeAction(
					Session.getInstance().getSchamanWsToken(),
					action,
					sb.toString(),
					"wifi",
					this);
	}
	
	/**
	 * Guardar nueva contraseña
	 */
	private void doSaveNewPasswd() {
		if (!passwordChanged) {
			passwordChanged = true;
			TrackerAdapter t = ((OneClickApp)getApplication()).getTracker();
			t.send(new HitBuilders.EventBuilder()
					.setCategory("Configurar Wifi")
					.setAction("Configurar Wifi Avanzado")
					.setLabel("Cambio Contraseña")
					.build());
		}
		pDialogMP.show();
		
		StringBuilder sb = new StringBuilder();
		sb.append("#pswd#").append(newPasswd).append("#");
		sb.append(",");
		// A password-only change resends the SSID's current security type, so the action still
		// receives both of its inputs.
		sb.append("#scrt#").append(ssid.getSecType()).append("#");
		
		WebService
			.getInstance()
			.executeAction(
					Session.getInstance().getSchamanWsToken(),
					getAction("wifi_ssidX_setsecurity"),
					sb.toString(),
					"wifi",
					this);
	}
	
	/**
	 * Listener seleccion de elemento del listado
	 */
	@Override
	public void onDialogRadioListClick(final String idDialog,
			final Object value) {
		
		/* Selección tipo de seguridad */
		if (ID_DIALOG_SECTYPE.equalsIgnoreCase(idDialog)) {
			// ActivityException thrown inside this block is shown as an error panel instead of
			// opening the password input.
			try{
				/* Seleccion de tipo de sec. Si no es abierta -> pedir password.
				 * Si es abierta -> Confirmación y guardar nuevo tipo de sec */
				newSectype = (String)value;
				
				/* No abierta -> pedir password */
				if (!"abierta".equalsIgnoreCase(newSectype)) {
					
					// The chosen name must match a SecType of this wifi; its length limits
					// configure the password input.
					SecType sectType = null;
					for (SecType aSecType : wifi.getSecTypes()) {
						if (aSecType.getName().equals(newSectype)) {
							sectType = aSecType;
							break;
						}
					}
					if (sectType == null) {
						throw new ActivityException(getResources().getString(
								R.string.schamanws_genericerror));
					}
					
					/* Tamaño */
					Integer length = sectType.getLength();
					Integer minLength = sectType.getMinLength();
					Integer maxLength = sectType.getMaxLength();
					
					/* Valor por defecto */
					String defValue = "";
					// The old password is offered as default only when the type is unchanged and
					// the wifi reports passwords as readable; otherwise the field starts empty.
					if (newSectype.equals(ssid.getSecType())
							&&
						wifi.getPasswdRedeable()) {
						defValue = ssid.getPasswd();
					}
					
					/* Mostrar input */
					ModalPanelUtils.showInputMP(
							String.valueOf(ID_DIALOG_ENCTYPE), 
							this, 
							getResources().getString(R.string.activityWTAdvanced_passwd),
							Boolean.FALSE,
							defValue,
							length,
							minLength,
							maxLength,
							Boolean.TRUE,
							this);
				}else{
					// An open network needs no password. It goes through the same confirm and save
					// path as a typed password, with an empty password value.
					onDialogInputClick(String.valueOf(ID_DIALOG_ENCTYPE), "");
				}

			} catch (ActivityException ae) {
				ModalPanelUtils.showInfoMP(this, 
						getResources().getString(R.string.error),
						ae.getMessage(), 
						Boolean.TRUE,
						Boolean.FALSE,
						null);
			}
		/* Selección canal */
		} else if (String.valueOf(ID_DIALOG_CHANNEL).equalsIgnoreCase(idDialog)) {
			// The AUTO choice is sent as channel 0; any other value is passed through, e.g. "6"
			// stays "6".
			newChannel = value.equals("AUTO") ? "0" : (String)value;
			
			Action action = wifi.findActionById("wifi_setchannel");
			// With a non-empty warning the save waits for confirmation in onDialogConfirmClick;
			// without one it is sent at once.
			if (StringUtils.hasText(action.getWarningMsg())) {
				
				ModalPanelUtils.showConfirmMP(
						ID_DIALOG_CHANNEL,
						this, 
						getResources().getString(R.string.confirmation), 
						action.getWarningMsg(), 
						this);
				
			} else {
				doSaveNewChannel();
			}
		}
	}
	
	/**
	 * Después de confirmación
	 */
	@Override
	public void onDialogConfirmClick(final Integer idDialog,
			final Boolean value) {
		// Only a positive answer saves; the id tells which pending value set in the input or list
		// callbacks is sent.
		if (value) {
			switch (idDialog) {
			case ID_DIALOG_SSID:
				doSaveNewSsid();
				break;
			case ID_DIALOG_PASSWD:
				doSaveNewPasswd();
				break;
			case ID_DIALOG_ENCTYPE:
				doSaveNewEncryption();
				break;
			case ID_DIALOG_CHANNEL:
				doSaveNewChannel();
				break;
			default:
				break;
			}
		}
	}
	
	/** 
	 * Listener input
	 */
	@Override
	public void onDialogInputClick(final String idDialog, final String value) {
		
		// The String id from the input panel is parsed back to the int constants; other ids fall
		// to default and do nothing.
		switch (Integer.valueOf(idDialog)) {
		case ID_DIALOG_SSID:
			// Entering the unchanged name skips both the warning and the web-service call.
			newSsid = value;
			
			/* No mostrar error ni hacer llamada ws si el nombre de red no ha cambiado */
			if (!newSsid.equals(ssid.getSsid())) {
				
				/* Mensaje aviso */
				String warningMsg = getAction("wifi_ssidX_setssid").getWarningMsg();
				
				/* Mostrar input confirmación */
				if (StringUtils.hasText(warningMsg)) {
					
					ModalPanelUtils.showConfirmMP(
							ID_DIALOG_SSID,
							this, 
							getResources().getString(R.string.confirmation), 
							warningMsg, 
							this);
				
				} else {
					doSaveNewSsid();
				}
			}
			break;
		case ID_DIALOG_PASSWD:
			// When passwords are not readable the old value is unknown, so any entry is sent; when
			// readable, an identical entry is skipped.
			newPasswd = value;
			
			/* No mostrar error ni hacer llamada ws si la contraseña no ha cambiado */
			if (!wifi.getPasswdRedeable()
					||
				(wifi.getPasswdRedeable()
					&&
				!newPasswd.equals(ssid.getPasswd()))) {
				
				/* Mensaje aviso */
				String warningMsg = getAction("wifi_ssidX_setsecurity").getWarningMsg();
				
				/* Mostrar input confirmación */
				if (StringUtils.hasText(warningMsg)) {
					
					ModalPanelUtils.showConfirmMP(
							ID_DIALOG_PASSWD,
							this, 
							getResources().getString(R.string.confirmation), 
							warningMsg, 
							this);
				
				} else {
					doSaveNewPasswd();
				}
			}
			break;
		case ID_DIALOG_ENCTYPE:
			// Reached from the password input or directly with an empty string for open networks;
			// no equality check is made, so re-picking the current type still sends.
			newPasswd = value;
			
			/* Mensaje aviso */
			String warningMsg = getAction("wifi_ssidX_setsecurity").getWarningMsg();
			
			/* Mostrar input confirmación */
			if (StringUtils.hasText(warningMsg)) {
				
				ModalPanelUtils.showConfirmMP(
						ID_DIALOG_ENCTYPE,
						this, 
						getResources().getString(R.string.confirmation), 
						warningMsg, 
						this);
			
			} else {
				doSaveNewEncryption();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Obtener acción a partir del identificador de acción
	 */
	private Action getAction(final String actionName) {
		// Resolves an SSID-specific action by delegating to the wifi with the current ssid;
		// callers treat a null result as a generic error.
		return wifi.findSsidActionById(ssid, actionName);
	}
	
	/**
	 * Obtener input a partir de identificador de input y acción
	 */
	private Input getInput(final Action action, final String inputId) {
		// Finds the input by building a probe Input with only the id and using List.indexOf, so
		// the match relies on Input.equals; returns null when not found.
		Input inputToCheck = new Input();
		inputToCheck.setId(inputId);
		Integer inputIndex = action.getInputs().indexOf(inputToCheck);
		return inputIndex != -1 ? action.getInputs().get(inputIndex) : null;
	}
	
	/**
	 * Click sobre nombre de red (SSID)
	 */
	private void ssidClick() {
		try {
			/* Accion cambio de nombre de red */
			Action action = getAction("wifi_ssidX_setssid");
			if (action == null) {
				throw new ActivityException(getResources().getString(
							R.string.schamanws_genericerror));
			}
			
			/* Input cambio de ssid */
			Input ssidInput = getInput(action, "ssid");
			if (ssidInput == null) {
				throw new ActivityException(getResources().getString(
						R.string.schamanws_genericerror));
			}
			
			/* Tamaño */
			Integer length = ssidInput.getLength();
			Integer minLength = ssidInput.getMinLength();
			Integer maxLength = ssidInput.getMaxLength();

			/* Valor por defecto */
			String defValue = ssid.getSsid();
			
			// With neither a fixed length nor a minimum from the server, the name input gets a
			// minimum of 1.
			if (length == null && minLength == null) {
				minLength = 1;
			}
			
			/* Mostrar input */
			ModalPanelUtils.showInputMP(
					String.valueOf(ID_DIALOG_SSID), 
					this, 
					getResources().getString(R.string.activityWTBasic_ssid),
					Boolean.FALSE,
					defValue, 
					length,
					minLength, 
					maxLength,
					Boolean.TRUE,
					this);
		} catch (ActivityException ae) {
			/* Error */
			ModalPanelUtils.showInfoMP(this, 
					getResources().getString(R.string.error),
					ae.getMessage(), 
					Boolean.TRUE,
					Boolean.FALSE,
					null);
		}
	}

	
	/**
	 * Click sobre tipo de encriptación
	 */
	private void encryptionClick() {
		try {
			/* Accion cambio de seguridad */
			Action action = getAction("wifi_ssidX_setsecurity");
			if (action == null) {
				throw new ActivityException(getResources().getString(
							R.string.schamanws_genericerror));
			}
			
			/* Input contraseña */
			Input pswdInput = getInput(action, "pswd");
			if (pswdInput == null) {
				throw new ActivityException(getResources().getString(
						R.string.schamanws_genericerror));
			}
			
			/* Input tipo seguridad */
			Input scrtInput = getInput(action, "scrt");
			// The security action must expose a scrt input with a default value, otherwise the
			// list is not shown.
			if (scrtInput == null || !StringUtils.hasText(scrtInput.getDef())) {
				throw new ActivityException(getResources().getString(
						R.string.schamanws_genericerror));
			}
			
			/* Adaptador para dialog tipo de seguridad */
			List<String> secTypes = 
					new ArrayList<String>();
			for (SecType secType : wifi.getSecTypes()) {
				secTypes.add(secType.getName());
			}
			// Preselects the current type; an index of -1 is turned into null so the adapter
			// receives no selection.
			Integer selIndex = secTypes.indexOf(ssid.getSecType());
			selIndex = selIndex.equals(-1) ? null : selIndex;
			ListDialogRadioListAdapter adapter = new ListDialogRadioListAdapter(
					selIndex, secTypes);
			
			/* Boton cancelar / aceptar */
			Boolean showBtnOkCancel = Boolean.TRUE;
			
			/* Mostrar panel modal con el listado */
			ModalPanelUtils.showRadioListMP(
					ID_DIALOG_SECTYPE, 
					ConfWifiAdvancedActivity.this,
					getResources().getString(R.string.activityWTAdvanced_seguridad),
					adapter, 
					showBtnOkCancel,
					ConfWifiAdvancedActivity.this);
			
		} catch (ActivityException ae) {
			/* Error */
			ModalPanelUtils.showInfoMP(this, 
					getResources().getString(R.string.error),
					ae.getMessage(), 
					Boolean.FALSE,
					Boolean.TRUE,
					null);
		}
	}

	/**
	 * Click sobre contraseña
	 */
	private void passwdClick() {
		try {
			
			/* Accion cambio de seguridad */
			Action action = getAction("wifi_ssidX_setsecurity");
			if (action == null) {
				throw new ActivityException(getResources().getString(
							R.string.schamanws_genericerror));
			}
			
			/* Input contraseña */
			Input pswdInput = getInput(action, "pswd");
			if (pswdInput == null) {
				throw new ActivityException(getResources().getString(
						R.string.schamanws_genericerror));
			}
			
			/* Input tipo seguridad */
			Input scrtInput = getInput(action, "scrt");
			// Same preconditions as the security list, checked before allowing a password-only
			// change.
			if (scrtInput == null || !StringUtils.hasText(scrtInput.getDef())) {
				throw new ActivityException(getResources().getString(
						R.string.schamanws_genericerror));
			}
					
			/* Tipo de seguridad actual */
			SecType sectType = null;
			// The current type's SecType supplies the length limits; a type not listed by the wifi
			// is reported as a generic error.
			for (SecType aSecType : wifi.getSecTypes()) {
				if (aSecType.getName().equals(ssid.getSecType())) {
					sectType = aSecType;
					break;
				}
			}
			if (sectType == null) {
				throw new ActivityException(getResources().getString(
						R.string.schamanws_genericerror));
			}
			
			/* Tamaño */
			Integer length = sectType.getLength();
			Integer minLength = sectType.getMinLength();
			Integer maxLength = sectType.getMaxLength();

			/* Valor por defecto */
			String defValue = "";
			// Open networks, and wifis whose passwords are not readable, start with an empty
			// field.
			if (!"abierta".equalsIgnoreCase(ssid.getSecType())
					&&
					wifi.getPasswdRedeable()) {
				defValue = ssid.getPasswd();
			}
			
			/* Mostrar input */
			ModalPanelUtils.showInputMP(
					String.valueOf(ID_DIALOG_PASSWD), 
					this, 
					getResources().getString(R.string.activityWTBasic_passwd),
					Boolean.FALSE,
					defValue, 
					length,
					minLength,
					maxLength,
					Boolean.TRUE,
					this);
		} catch (ActivityException ae) {
			/* Error */
			ModalPanelUtils.showInfoMP(this, 
					getResources().getString(R.string.error),
					ae.getMessage(), 
					Boolean.TRUE,
					Boolean.FALSE,
					null);
		}
	}
	
	/**
	 * Click sobre el canal
	 */
	private void channelClick() {
		try {
			/* Accion cambio de canal */
			Action action = wifi.findActionById("wifi_setchannel");
			if (action == null) {
				throw new ActivityException(getResources().getString(
							R.string.schamanws_genericerror));
			}
			
			/* Input canal */
			Input channelInput = getInput(action, "chnl");
			if (channelInput == null) {
				throw new ActivityException(getResources().getString(
						R.string.schamanws_genericerror));
			}
			
			/* Adaptador para dialog canal */
			List<String> channelLabels = 
					new ArrayList<String>();
			List<String> channelValues = 
					new ArrayList<String>();
			// Labels are shown and values kept in a parallel list, so index i of one matches index
			// i of the other.
			for (Value value : channelInput.getValues()) {
				channelLabels.add(value.getLabel());
				channelValues.add(value.getValue());
			}
			// The current channel is matched as text, e.g. channel 11 looks for "11"; no match
			// leaves no radio selected.
			Integer selIndex = channelValues.indexOf(String.valueOf(wifi.getChannel()));
			selIndex = selIndex.equals(-1) ? null : selIndex;
			ListDialogRadioListAdapter adapter = new ListDialogRadioListAdapter(
					selIndex, channelLabels, channelValues);
			
			/* Boton cancelar / aceptar */
			Boolean showBtnOkCancel = Boolean.TRUE;
			
			/* Mostrar panel modal con el listado */
			ModalPanelUtils.showRadioListMP(
					String.valueOf(ID_DIALOG_CHANNEL), 
					ConfWifiAdvancedActivity.this,
					channelInput.getDescr(),
					adapter, 
					showBtnOkCancel,
					ConfWifiAdvancedActivity.this);
			
		} catch (ActivityException ae) {
			/* Error */
			ModalPanelUtils.showInfoMP(this, 
					getResources().getString(R.string.error),
					ae.getMessage(), 
					Boolean.FALSE,
					Boolean.TRUE,
					null);
		}
	}
	
	/**
	 * Espera tras ejecutar la acción y actualiza los datos con el resultado
	 */
	private class ExecuteActionWaitTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The response that triggered the wait; it is cast to ExecuteActionButtonOrConfigResponse,
		 * the only type onRequestDone starts this task with.
		 */
		private WsResponse wsResponse;
		private ExecuteActionWaitTask(final WsResponse wsResponse) {
			this.wsResponse = wsResponse;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Esperar los segundos indicados en la respuesta
			Integer wait = ((ExecuteActionButtonOrConfigResponse)wsResponse).getWait();
			// A null or zero wait skips sleeping; otherwise seconds become milliseconds, e.g. 5
			// gives 5000. An interruption just ends the wait early.
			if (wait != null && wait != 0) {
				try {
					Thread.sleep(wait * 1000);
				} catch (InterruptedException ie) {
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			// Rebuilds the SSID-specific action id by replacing X with the SSID id, e.g. id 2
			// gives wifi_ssid2_setssid, to recognise a name change.
			String ssidId = String.valueOf(ssid.getId());
			String setssidActionName = 
					"wifi_ssidX_setssid".replace("X", ssidId);
			String responseActionId = 
					((ExecuteActionButtonOrConfigResponse)wsResponse).getActId();
			if(responseActionId != null){
				if (setssidActionName.equals(responseActionId)) {
					/* Actualizar datos */
					ssid.setSsid(newSsid);
					headerView.setTitle(newSsid);
				}else if(responseActionId.contains("wifi_setchannel")){
					wifi.setChannel(Integer.valueOf(newChannel));
				}else{
					/* Actualizar datos */
					if (StringUtils.hasText(newSectype)) {
						// newSectype is only set on the security path, so a password-only change
						// keeps the current type.
						ssid.setSecType(newSectype);
					}
					ssid.setPasswd(newPasswd);
				}
			}
			
			confWifiAdvancedAdapter.notifyDataSetChanged();
			pDialogMP.dismiss();
			/* Si no es un cambio de nombre de red, comprobar si el usuario
			 * quiere valorar la app. Si lo es, finalizar la activity
			 */
			if (!setssidActionName.equals(
					((ExecuteActionButtonOrConfigResponse) wsResponse).getActId())) {
				ValoracionFactory.getInstance(
						ConfWifiAdvancedActivity.this,
						ValoracionAppFrom.CHANGE_SEC).execute();
			}else{
				finish();
			}
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		/* Reset de los datos */
		newSsid = null;
		newPasswd = null;
		newSectype = null;
		newChannel = null;
		// Positions are fixed rows of the adapter's layout; taps on other rows do nothing.
		switch (position) {
		case 1:
			ssidClick();
			break;
		case 3:
			encryptionClick();
			break;
		case 4:
			passwdClick();
			break;
		case 6:
			channelClick();
			break;
		}
	}

	@Override
	public void onRequestDone(final WsResponse wsResponse) {
		// Responses arriving after the activity started finishing are ignored.
		if (!isFinishing()) {
			super.onRequestDone(wsResponse);
			if (wsResponse instanceof ExecuteActionButtonOrConfigResponse) {
				// Clearing the wifi config cache before the wait so the settings are reloaded
				// rather than served stale.
				Session.getInstance().getWifiConfig().clearCache();
				new ExecuteActionWaitTask(wsResponse).execute();
			} else if (wsResponse instanceof LoginResponse) {
				// After a login response, re-sends the request from getWsRequestToRethrow with the
				// session's current token.
				WebService.getInstance().reThrow(
						Session.getInstance().getSchamanWsToken(),
						getWsRequestToRethrow());
			}
		}
	}

	@Override
	public void onMoreInfoClicked() {
		// Tracks the first info tap only, then always shows the info panel.
		if (!moreInfoClicked) {
			moreInfoClicked = true;
			TrackerAdapter t = ((OneClickApp)getApplication()).getTracker();
			t.send(new HitBuilders.EventBuilder()
					.setCategory("Configurar Wifi")
					.setAction("Configurar Wifi Avanzado")
					.setLabel("Más Información")
					.build());
		}
		ModalPanelUtils.showInfoMP(this, 
				getResources().getString(R.string.info),
				getResources().getString(R.string.activityWTAdvanced_info),
				Boolean.FALSE,
				Boolean.TRUE,
				null);
	}

	@Override
	public void onValoracionFinishAppListener(Boolean lauchMarket) {
		// The activity finishes first, then opens the market only when the rating flow asked for
		// it.
		finish();
		if(lauchMarket){
			MarketUtils.lauchMarket(this);
		}
	}
}
