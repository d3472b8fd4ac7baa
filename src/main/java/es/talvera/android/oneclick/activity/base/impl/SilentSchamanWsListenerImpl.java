/*
 * Handles Schaman web service callbacks without any UI: token failures and request errors are
 * ignored, while an expired token triggers a background login with this object as its own
 * listener. When that login reply arrives, onRequestDone updates the session token, saves the MAC
 * matching the stored address and resends the kept request with the refreshed token.
 */
package es.talvera.android.oneclick.activity.base.impl;

import android.content.Context;

import es.talvera.android.oneclick.enums.schamanws.IdentifierType;
import es.talvera.android.oneclick.pojo.loginapp.UserLogged;
import es.talvera.android.oneclick.pojo.loginws.UserLoginService;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.singleton.WebService;
import es.talvera.android.oneclick.util.LoginUtils;
import es.talvera.android.oneclick.ws.exception.WsException;
import es.talvera.android.oneclick.ws.listener.SchamanWebServiceListener;
import es.talvera.android.oneclick.ws.request.WsRequest;
import es.talvera.android.oneclick.ws.response.LoginResponse;
import es.talvera.android.oneclick.ws.response.SchamanWsResponse;
import es.talvera.android.oneclick.ws.response.WsResponse;

import java.util.List;

public class SilentSchamanWsListenerImpl implements SchamanWebServiceListener {

	// Activity that calls
	private Context context;
	private WsRequest rethrowRequest;


	public SilentSchamanWsListenerImpl(Context context) {
		super();
		this.context = context;
	}
	
	@Override
	public void onRequestTokenFailed(WsRequest wsRequest) {
		// do nothing	
	}

	@Override
	public void onRequestError(WsRequest wsRequest, WsException wsException) {
		// do nothing
	}

	/**
	 * Token handling matches the activity listener: a missing session token is replaced by the
	 * response's token object, otherwise only its value is copied.
	 */
	@Override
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
			for (UserLoginService userService : userServices) {
				if (dirStored.equals(userService.getDescriptor())) {
					mac = userService.getId();
					break;
				}
			}
			// The request is read through getWsRequestToRethrow before the field is cleared;
			// reversing the two steps would resend null. With no matching service, nothing is
			// resent and the request stays kept.
			if (mac != null) {
				LoginUtils.updateUserMac(context, mac);
				Session.getInstance().getSchamanWsToken().setIdType(IdentifierType.mac);
				Session.getInstance().getSchamanWsToken().setIdValue(mac);
				// Re-throw silently the original request
				WebService.getInstance().reThrow(Session.getInstance().getSchamanWsToken(), getWsRequestToRethrow());
				this.rethrowRequest = null;
			}
		}
			
	}

	/**
	 * Passing this as the listener routes the login reply back to onRequestDone here, which is
	 * where the kept request gets resent.
	 */
	@Override
	public void onTokenExpired(WsRequest wsRequest) {
		// keep the request to rethrow after login
		this.rethrowRequest = wsRequest;
		// launch login background
		UserLogged userLogged = LoginUtils.getUserLogged(context);
		WebService.getInstance().login(context, userLogged.getUser(),
				userLogged.getPasswd(), this, false);
	}

	@Override
	public WsRequest getWsRequestToRethrow() {
		return this.rethrowRequest;
	}



}
