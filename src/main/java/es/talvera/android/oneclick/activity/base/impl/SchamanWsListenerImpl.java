/*
 * Turns Schaman web service callbacks into UI reactions for an activity. An expired token starts a
 * background login and keeps the failed request. Errors dismiss the progress dialog and then
 * either show an info panel or send the user back to login, and finished responses refresh the
 * session token. The login it starts reports to the activity's listener, so its reply comes back
 * through onRequestDone here, where the MAC tied to the stored address is saved or, when none
 * matches, the user is logged out. The kept request is only exposed and cleared here; nothing in
 * this class resends it.
 */
package es.talvera.android.oneclick.activity.base.impl;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.MainActivity;
import es.talvera.android.oneclick.enums.schamanws.IdentifierType;
import es.talvera.android.oneclick.pojo.loginapp.UserLogged;
import es.talvera.android.oneclick.pojo.loginws.UserLoginService;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.singleton.WebService;
import es.talvera.android.oneclick.util.Constants;
import es.talvera.android.oneclick.util.LoginUtils;
import es.talvera.android.oneclick.util.StringUtils;
import es.talvera.android.oneclick.util.bus.BusProvider;
import es.talvera.android.oneclick.util.bus.LoginEvent;
import es.talvera.android.oneclick.util.modalpanel.ModalPanelUtils;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogInfoListener;
import es.talvera.android.oneclick.ws.exception.WsException;
import es.talvera.android.oneclick.ws.exception.WsResponseException;
import es.talvera.android.oneclick.ws.listener.WebServiceListener;
import es.talvera.android.oneclick.ws.request.WsRequest;
import es.talvera.android.oneclick.ws.response.LoginResponse;
import es.talvera.android.oneclick.ws.response.SchamanWsResponse;
import es.talvera.android.oneclick.ws.response.WsResponse;

import java.util.List;

public class SchamanWsListenerImpl {

	// Base Activity
	private Context context;
	// Progress dialog of the base activity
	private ProgressDialog pDialogMP;
	// WS listener of the base activity
	private WebServiceListener webServiceListener;
	// DialogInfo handler
	private DialogInfoListener dialogInfoListener;
	// WS request when re-throw
	private WsRequest wsRequestToRethrow;

	/**
	 * Starts with no request kept. The dialog listener stays null until setDialogInfoListener is
	 * called, and whatever is set then is what the info panel receives.
	 */
	public SchamanWsListenerImpl(Context context, ProgressDialog pDialogMP, WebServiceListener webServiceListener) {
		super();
		this.context = context;
		this.pDialogMP = pDialogMP;
		this.webServiceListener = webServiceListener;
		this.wsRequestToRethrow = null;
	}

	public void setDialogInfoListener(DialogInfoListener dialogInfoListener) {
		this.dialogInfoListener = dialogInfoListener;
	}

	public WsRequest getWsRequestToRethrow() {
		return wsRequestToRethrow;
	}

	public void clearWsRequestToRethrow() {
		this.wsRequestToRethrow = null;
	}

	/**
	 * Uses the credentials saved for the logged user and the activity's listener, so the login
	 * reply reaches onRequestDone through the activity rather than through the caller of the
	 * original request.
	 */
	public void onTokenExpired(WsRequest wsRequest) {
		// keep the request to rethrow after login
		this.wsRequestToRethrow = wsRequest;
		// launch login background
		UserLogged userLogged = LoginUtils.getUserLogged(context);
		WebService.getInstance().login(context, userLogged.getUser(),
				userLogged.getPasswd(), webServiceListener, false);
	}

	/**
	 * The dialog is dismissed first in both branches, so a spinner left from the failed call never
	 * stays over the panel or the login screen.
	 */
	private void showOnRequestFailedMsg(String headerText, String contentText, Boolean gotoLogin) {
		if (pDialogMP.isShowing()) {
			pDialogMP.dismiss();
		}
		if (!gotoLogin) {
			ModalPanelUtils.showInfoMP(context, headerText, contentText, true, false,
					dialogInfoListener, Constants.REQ_CODE_ERROTHER);
		} else {
			goToLogin();
		}
	}
	
	public void onRequestTokenFailed(WsRequest wsRequest) {
		String headerText = context.getResources().getString(R.string.error);
		String contentText = context.getResources().getString(R.string.schamanws_tokenfailed);
		showOnRequestFailedMsg(headerText, contentText, false);
	}

	/**
	 * Header and text fall back to generic strings unless the exception is a WsResponseException
	 * carrying them. For example, an ERRLOG exception with an empty header gets the generic error
	 * header, but it then goes to login, so the panel is never shown.
	 */
	public void onRequestError(WsRequest wsRequest, WsException wsException) {
		String headerText, contentText;
		if (wsException instanceof WsResponseException && StringUtils.hasText(((WsResponseException)wsException).getHeader())) {
			headerText = ((WsResponseException)wsException).getHeader();
		} else {
			headerText = context.getResources().getString(R.string.error);
		}
		if (wsException instanceof WsResponseException && StringUtils.hasText(wsException.getMessage())) {
			contentText = wsException.getMessage();
		} else {
			contentText = context.getResources().getString(R.string.schamanws_genericerror);
		}
		Boolean toLogin;
		WsResponseException.ERROR_CODES errorCode;
		if (wsException instanceof WsResponseException) {
			errorCode = ((WsResponseException)wsException).getCode();
		} else {
			errorCode = null;
		}
		toLogin = (errorCode != null &&
				(errorCode == WsResponseException.ERROR_CODES.ERRLOG ||
				 errorCode == WsResponseException.ERROR_CODES.ERRMIG)
		);

		showOnRequestFailedMsg(headerText, contentText, toLogin);
	}

	/**
	 * The cast assumes every response handled here is a SchamanWsResponse. When a session token
	 * already exists, only its value is replaced, so the identifier type and value set by an
	 * earlier login stay.
	 */
	public void onRequestDone(WsResponse wsResponse) {
		// Reassign the schaman ws token if necessary
		if (((SchamanWsResponse)wsResponse).parseToken()) {
			if (Session.getInstance().getSchamanWsToken() == null) {
				Session.getInstance().setSchamanWsToken(((SchamanWsResponse)wsResponse).getToken());
			} else {
				Session.getInstance().getSchamanWsToken().setValue(((SchamanWsResponse)wsResponse).getToken().getValue());
			}
		}

		// Special case: login response
		// Store the mac login response param if necessary
		if (wsResponse instanceof LoginResponse) {
			String dirStored = LoginUtils.getUserLogged(context).getAddress();
			List<UserLoginService> userServices = ((LoginResponse)wsResponse).getUserLoginServices();
			// Row position is not important here
			String mac = null;
			// The first service whose descriptor equals the stored address wins. With an empty
			// list or no match, mac stays null and the user is logged out.
			for (UserLoginService userService : userServices) {
				if (dirStored.equals(userService.getDescriptor())) {
					mac = userService.getId();
					break;
				}
			}
			if (mac != null) {
				LoginUtils.updateUserMac(context, mac);
				Session.getInstance().getSchamanWsToken().setIdType(IdentifierType.mac);
				Session.getInstance().getSchamanWsToken().setIdValue(mac);
			} else {
				if (pDialogMP.isShowing()) {
					pDialogMP.dismiss();
				}
				goToLogin();
			}
		}
	}

	
	/**
	 * The saved user is cleared before MainActivity is restarted. CLEAR_TOP with SINGLE_TOP reuses
	 * an existing MainActivity instance and finishes the activities above it. The LoginEvent lets
	 * bus subscribers, such as the slide's onLoginEvent, refresh their login views.
	 */
	private void goToLogin() {
		LoginUtils.removeUserLogged(context);
		context.startActivity(new Intent(context, MainActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		BusProvider.getInstance().post(new LoginEvent(false, true));
	}
}
