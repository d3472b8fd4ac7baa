/*
 * Lets the logged user switch between the service addresses tied to their account, from a slide
 * menu option. execute starts a background connectivity check under a modal spinner. When the
 * check passes and a user is stored, the stored credentials go to the login web service, with this
 * object as the listener. The login response yields the list of services, which is shown in a
 * radio-list dialog with the stored address preselected. The user's pick then updates the stored
 * login and the session token. The spinner built in the constructor is shared by every step and is
 * dismissed by the callback that ends the flow.
 */
package es.talvera.android.oneclick.action.impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.action.Action;
import es.talvera.android.oneclick.action.exception.ConnectivityException;
import es.talvera.android.oneclick.action.exception.LoginException;
import es.talvera.android.oneclick.activity.login.adapter.LoginAdapter;
import es.talvera.android.oneclick.enums.schamanws.IdentifierType;
import es.talvera.android.oneclick.pojo.loginapp.UserLogged;
import es.talvera.android.oneclick.pojo.loginws.UserLoginService;
import es.talvera.android.oneclick.pojo.schamanws.Token;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.singleton.WebService;
import es.talvera.android.oneclick.util.ConnectivityUtils;
import es.talvera.android.oneclick.util.LoginUtils;
import es.talvera.android.oneclick.util.StringUtils;
import es.talvera.android.oneclick.util.bus.BusProvider;
import es.talvera.android.oneclick.util.bus.LoginEvent;
import es.talvera.android.oneclick.util.bus.TransitionEvent;
import es.talvera.android.oneclick.util.modalpanel.ModalPanelUtils;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogRadioListListener;
import es.talvera.android.oneclick.ws.exception.WsException;
import es.talvera.android.oneclick.ws.exception.WsResponseException;
import es.talvera.android.oneclick.ws.listener.SchamanWebServiceListener;
import es.talvera.android.oneclick.ws.request.WsRequest;
import es.talvera.android.oneclick.ws.response.LoginResponse;
import es.talvera.android.oneclick.ws.response.SchamanWsResponse;
import es.talvera.android.oneclick.ws.response.WsResponse;

import java.util.List;

public class SlideOptDirecciones implements Action, SchamanWebServiceListener, DialogRadioListListener {

  /**
   * Must be an Activity: every callback casts it to check whether the screen is finishing before
   * touching the UI.
   */
  private Context context;
  /**
   * Spinner shown for the whole check-and-login round trip; built once here and reused on every
   * execute.
   */
  private ProgressDialog pDialogMP;

  public SlideOptDirecciones(Context context) {
    this.context = context;
    pDialogMP = new ProgressDialog(this.context);
    pDialogMP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    pDialogMP.setMessage(this.context.getResources().getString(R.string.process));
    // Not cancelable, so the user cannot dismiss it while the check or the login request is still
    // pending.
    pDialogMP.setCancelable(false);
  }

  @Override
  public void execute() {
    // The network check runs off the main thread; the flow continues in
    // executeAfterCheckConnectivity through onPostExecute.
    new CheckConnectivity().execute();
  }

  /**
   * Runs on the main thread once the check finishes. With no connectivity it shows an error panel,
   * and with no stored user it sends the app to the login screen. Otherwise it sends the stored
   * credentials to the login service and leaves the spinner up.
   */
  private void executeAfterCheckConnectivity(Boolean result) {
    try {
      if(!result)
        throw new ConnectivityException();

      if(!LoginUtils.isUserLogged(context))
        throw new LoginException();

      UserLogged userLogged = LoginUtils.getUserLogged(context);
      // The answer arrives through onRequestDone or one of the failure callbacks below, which
      // dismiss the spinner.
      WebService.getInstance().login(context, userLogged.getUser(), userLogged.getPasswd(), SlideOptDirecciones.this, false);
    } catch (ConnectivityException e) {
      pDialogMP.dismiss();
      ModalPanelUtils.showInfoMP(
          context,
          R.string.error,
          R.string.activityNoConnection_text1,
          false,
          false,
          null);
    } catch (LoginException e) {
      pDialogMP.dismiss();
      BusProvider.getInstance().post(new TransitionEvent(TransitionEvent.TransitionEventType.LOGIN, true));
    }
  }

  /**
   * Callback tras pulsar sobre una opción en el cuadro de diálogo de login
   *
   * @param tag      Identificador del Cuadro de Diálogo en el que se efectuó la selección
   * @param option   Opción seleccionada del Cuadro de Diálogo
   */
  @Override
  public void onDialogRadioListClick(String tag, Object option) {
    // Runs after the radio list built in onRequestDone; option is one of the UserLoginService
    // items given to the LoginAdapter.
    pDialogMP.dismiss();
    UserLoginService selectedUserService = (UserLoginService) option;

    UserLogged userLogged = LoginUtils.getUserLogged(context);
    // The token value is read before clearCache runs, so the new token below carries the value
    // held when the user picked.
    String currentTokenValue = Session.getInstance().getSchamanWsToken().getValue();
    // A different address rewrites the stored login with the chosen descriptor and id, clears
    // cached data, announces the new login and returns to the first menu bar option. Picking the
    // current address only refreshes the stored id.
    if(!userLogged.getAddress().equals(selectedUserService.getDescriptor())) {
      Session.getInstance().clearCache();
      LoginUtils.loginUser(context, userLogged.getUser(), userLogged.getPasswd(), selectedUserService.getDescriptor(), selectedUserService.getId());
      
      BusProvider.getInstance().post(new LoginEvent(true));
      BusProvider.getInstance().post(new TransitionEvent(TransitionEvent.TransitionEventType.FIRST_MENUBAR_OPTION, true));
    } else {
      LoginUtils.updateUserMac(context, selectedUserService.getId());
    }

    // In both cases the session token is replaced by a new one that keeps the old value but is
    // identified by mac with the chosen service id.
    Token schamanWsToken = new Token();
    schamanWsToken.setValue(currentTokenValue);
    schamanWsToken.setIdType(IdentifierType.mac);
    schamanWsToken.setIdValue(selectedUserService.getId());
    Session.getInstance().setSchamanWsToken(schamanWsToken);
  }

  /**
   * Shows the spinner, checks connectivity off the main thread, and passes the result on only if
   * the activity is not finishing, so nothing is shown on a closing screen.
   */
  private class CheckConnectivity extends AsyncTask<Void,Void,Boolean> {
    @Override
    protected void onPreExecute() {
      pDialogMP.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      return ConnectivityUtils.isThereConnectivity();
    }

    @Override
    protected void onPostExecute(Boolean result) {
      if(!((Activity) context).isFinishing()) {
        executeAfterCheckConnectivity(result);
      }
    }
  }

  @Override
  public WsRequest getWsRequestToRethrow() {
    return null;
  }

  @Override
  public void onRequestDone(WsResponse wsResponse) {
    // If the activity is finishing, nothing is done, and the spinner is left as it is.
    if(!((Activity) context).isFinishing()) {
      pDialogMP.dismiss();
      SchamanWsResponse swsr = (SchamanWsResponse) wsResponse;

      // Any response that carries a token refreshes the session token's value, whatever its type.
      // The token object is kept, so its id type and id value stay.
      if (swsr.parseToken()) {
        if (Session.getInstance().getSchamanWsToken() == null) {
          Session.getInstance().setSchamanWsToken(swsr.getToken());
        } else {
          Session.getInstance().getSchamanWsToken().setValue(swsr.getToken().getValue());
        }
      }

      // Only a login response drives the address choice; any other response just refreshes the
      // token above.
      if (wsResponse instanceof LoginResponse) {
        String storedAddress = LoginUtils.getUserLogged(context).getAddress();
        List<UserLoginService> userLoginServices = ((LoginResponse) wsResponse).getUserLoginServices();
        Integer selectedIndex = null;
        // Finds the first service whose descriptor equals the stored address. For example, if the
        // stored address matches the third entry, selectedIndex becomes 2, which is the
        // preselected radio row.
        for (int i = 0 ; i < userLoginServices.size(); i++) {
          if (storedAddress.equals(userLoginServices.get(i).getDescriptor())) {
            selectedIndex = i;
            break;
          }
        }

        // The token is tied to the matching service before the dialog opens, so the session
        // already names that service before the user picks.
        if (selectedIndex != null) {
          Session.getInstance().getSchamanWsToken().setIdType(IdentifierType.mac);
          Session.getInstance().getSchamanWsToken().setIdValue(userLoginServices.get(selectedIndex).getId());
          ModalPanelUtils.showRadioListMP(
              null,
              context,
              context.getResources().getString(R.string.activityLogin_direccion),
              new LoginAdapter(selectedIndex, userLoginServices),
              true,
              this);
        }

        else {
          // No service matches the stored address, so the user is sent to the login screen.
          BusProvider.getInstance().post(new TransitionEvent(TransitionEvent.TransitionEventType.LOGIN));
        }
      }
    }
  }

  /**
   * Shared ending for the failure callbacks: dismisses the spinner, then either posts the login
   * transition or shows an info panel with the given texts. gotoLogin is unboxed, so it must not
   * be null.
   */
  private void showOnRequestFailedMsg(String msgHeader, String msgBody, Boolean gotoLogin) {
    if(!((Activity) context).isFinishing()) {
      pDialogMP.dismiss();
      if (gotoLogin)
        BusProvider.getInstance().post(new TransitionEvent(TransitionEvent.TransitionEventType.LOGIN));

      else
        ModalPanelUtils.showInfoMP(
            context,
            msgHeader,
            msgBody,
            true,
            false,
            null);
    }
  }

  @Override
  public void onRequestError(WsRequest wsRequest, WsException e) {
    // The server's header and message are used only when the exception is a WsResponseException
    // and the text is non-empty; otherwise the generic error strings are used.
    String headerMsg = (e instanceof WsResponseException) && StringUtils.hasText(((WsResponseException) e).getHeader())
        ? ((WsResponseException) e).getHeader()
        : context.getResources().getString(R.string.error);
    String body = (e instanceof WsResponseException) && StringUtils.hasText(e.getMessage())
        ? e.getMessage()
        : context.getResources().getString(R.string.schamanws_genericerror);
    WsResponseException.ERROR_CODES errorCodeEnum = !(e instanceof WsResponseException)
        ? null
        : ((WsResponseException) e).getCode();

    // Only ERRLOG and ERRMIG send the user to login. For example, a WsResponseException with code
    // ERRLOG goes to login without showing its texts, while any other code or exception type shows
    // the panel.
    Boolean relogin = (errorCodeEnum != null) && (
        (errorCodeEnum == WsResponseException.ERROR_CODES.ERRLOG)
            || (errorCodeEnum == WsResponseException.ERROR_CODES.ERRMIG));
    showOnRequestFailedMsg(headerMsg, body, relogin);
  }

  @Override
  public void onTokenExpired(WsRequest wsRequest) {
    // An expired token is reported as a generic error and never leads to the login screen.
    String headerMsg = context.getResources().getString(R.string.error);
    String body = context.getResources().getString(R.string.schamanws_genericerror);
    showOnRequestFailedMsg(headerMsg, body, false);
  }

  @Override
  public void onRequestTokenFailed(WsRequest wsRequest) {
    // Same outcome as onTokenExpired: a generic error panel with no login transition.
    String headerMsg = context.getResources().getString(R.string.error);
    String body = context.getResources().getString(R.string.schamanws_genericerror);
    showOnRequestFailedMsg(headerMsg, body, false);
  }
}
