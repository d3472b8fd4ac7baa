/*
 * Shows the login screen. The enter button starts LoginTask, which checks connectivity off the UI
 * thread, validates the user and password fields, and then asks the WebService singleton to log in
 * with this fragment as the listener. The listener callbacks dismiss the shared progress dialog
 * and store any returned token in Session. They then either log in with the single returned
 * service or show a radio list so the user can pick one. doLoginUser saves the session, ties the
 * token to the chosen service id and posts a LoginEvent. Failures show an info panel, or an
 * update-app panel for the migration code, and the other buttons send an analytics event and open
 * a page in an external browser.
 */
package es.talvera.android.oneclick.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.action.ActionFactory;
import es.talvera.android.oneclick.activity.login.adapter.LoginAdapter;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.enums.menu.MenuOptionType;
import es.talvera.android.oneclick.enums.schamanws.IdentifierType;
import es.talvera.android.oneclick.pojo.loginws.UserLoginService;
import es.talvera.android.oneclick.pojo.menu.MenuOption;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.singleton.WebService;
import es.talvera.android.oneclick.util.ConnectivityUtils;
import es.talvera.android.oneclick.util.LoginUtils;
import es.talvera.android.oneclick.util.StringUtils;
import es.talvera.android.oneclick.util.bus.BusProvider;
import es.talvera.android.oneclick.util.bus.LoginEvent;
import es.talvera.android.oneclick.util.modalpanel.ModalPanelUtils;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogConfirmListener;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogRadioListListener;
import es.talvera.android.oneclick.ws.exception.WsException;
import es.talvera.android.oneclick.ws.exception.WsResponseException;
import es.talvera.android.oneclick.ws.listener.SchamanWebServiceListener;
import es.talvera.android.oneclick.ws.request.LoginRequest;
import es.talvera.android.oneclick.ws.request.WsRequest;
import es.talvera.android.oneclick.ws.response.LoginResponse;
import es.talvera.android.oneclick.ws.response.SchamanWsResponse;
import es.talvera.android.oneclick.ws.response.WsResponse;

import java.util.List;

/**
 * Serves as its own click, web service, radio list and confirm listener, so every callback it
 * registers comes back to this instance.
 */
public class LoginFragment extends Fragment implements View.OnClickListener,
    SchamanWebServiceListener, DialogRadioListListener, DialogConfirmListener {

  /**
   * Spinner shown by LoginTask before the connectivity check and dismissed by failed validation or
   * by the web service callbacks. It is not cancelable, so the user cannot close it while the
   * check or request is pending.
   */
  protected ProgressDialog pDialogMP;

  /**
   * Assigned in onCreateView and read again at validation and request time, so the values sent are
   * the ones in the fields at that moment.
   */
  private EditText userEditText;

  /**
   * Cleared on every resume, so a typed password never survives leaving and returning to the
   * screen.
   */
  private EditText passwdEditText;

  @Override
  public void onResume() {
    super.onResume();
    // onResume runs after onCreateView, so the field is already assigned here.
    passwdEditText.setText("");

    // [START screen_view_hit_onResume]
    // Get tracker.
    TrackerAdapter tracker = OneClickApp.getInstance().getTracker();
    // Counts each time the screen becomes visible as a visit event.
    tracker.send(new HitBuilders.EventBuilder().setCategory("Sesión")
        .setAction("Login").setLabel("Visita").build());
    // [END screen_view_hit_onResume]
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The layout inflated here holds every view that onCreateView looks up.
    View view = inflater.inflate(R.layout.activity_login, container, false);

    pDialogMP = new ProgressDialog(view.getContext());
    pDialogMP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    pDialogMP.setMessage(getString(R.string.process));
    pDialogMP.setCancelable(false);

    Typeface verdanaFont = Fonts.getInstance(inflater.getContext())
        .getVerdanaFont();
    Typeface trebBoldFont = Fonts.getInstance(inflater.getContext())
        .getTrebucBoldFont();

    ((TextView) view.findViewById(R.id.loginHeaderText))
        .setTypeface(trebBoldFont);

    // Looking the drawable up by name instead of through R lets this code run whether or not the
    // resource exists; getIdentifier returns 0 when it is absent.
    int resId = view.getContext().getResources()
        .getIdentifier("login_header_logo", "drawable",
            view.getContext().getPackageName());
    // With no logo, the text header is shown in its place, so exactly one of the two header views
    // is visible.
    if (resId == 0) {// No existe bitmap
      view.findViewById(R.id.loginHeaderImg).setVisibility(View.GONE);
      view.findViewById(R.id.loginHeaderText).setVisibility(View.VISIBLE);
    }
    else {
      ((ImageView) view.findViewById(R.id.loginHeaderImg))
          .setImageResource(resId);
      view.findViewById(R.id.loginHeaderImg).setVisibility(View.VISIBLE);
      view.findViewById(R.id.loginHeaderText).setVisibility(View.GONE);
    }

    ((TextView) view.findViewById(R.id.loginActivity_infoText))
        .setTypeface(trebBoldFont);

    userEditText = ((EditText) view.findViewById(R.id.loginActivity_user));
    userEditText.setTypeface(verdanaFont);
    // Prefills the user name cached by LoginUtils, while the password field starts empty.
    userEditText.setText(LoginUtils.getUserNameCache(inflater.getContext()));

    passwdEditText = (EditText) view.findViewById(R.id.loginActivity_passwd);
    passwdEditText.setTypeface(verdanaFont);
    Button entrarButton = (Button) view
        .findViewById(R.id.loginActivity_entrar);
    entrarButton.setTypeface(trebBoldFont);
    // All four clickable views share this fragment as listener, and onClick tells them apart by
    // view id.
    entrarButton.setOnClickListener(this);

    TextView rememberPasswd = (TextView) view
        .findViewById(R.id.loginActivity_rememberPasswd);
    rememberPasswd.setTypeface(verdanaFont);
    rememberPasswd.setOnClickListener(this);

    TextView rememberUser = (TextView) view
        .findViewById(R.id.loginActivity_rememberUser);
    rememberUser.setTypeface(verdanaFont);
    rememberUser.setOnClickListener(this);

    Button alta = (Button) view.findViewById(R.id.loginActivity_alta);
    alta.setTypeface(trebBoldFont);
    alta.setOnClickListener(this);

    return view;
  }

  /**
   * Builds a throwaway web_out MenuOption that needs no login and lets ActionFactory choose and
   * run the matching action, so these links take the same route as menu entries.
   */
  public void externalLinkClick(Context context, String url) {
    // Open the links on an external browser
    MenuOption menuOption = new MenuOption(null);
    menuOption.setEnabled(true);
    menuOption.setType(MenuOptionType.web_out);
    menuOption.setNeedLogin(false);
    menuOption.setLink(url);
    ActionFactory.getInstance(context, menuOption).execute();
  }

  /**
   * Runs every check instead of stopping at the first failure and puts each message on its own
   * line. For example, no connection and an empty password give two lines in one error panel.
   * Returns false after showing the panel; true means nothing was shown.
   */
  private Boolean validateLogin(Context context, Boolean connectivity) {
    Boolean correcto = true;
    StringBuilder sb = new StringBuilder();

    if (!connectivity) {
      sb.append(getResources()
          .getString(R.string.activityLogin_errnoconnection));
      correcto = false;
    }
    if (!StringUtils.hasText(userEditText.getText().toString())) {
      // The separator is added only when earlier text exists, so the message never starts with a
      // blank line.
      if (StringUtils.hasText(sb.toString())) {
        sb.append("\n");
      }
      sb.append(getResources().getString(R.string.activityLogin_userRequired));
      correcto = false;
    }
    if (!StringUtils.hasText(passwdEditText.getText().toString())) {
      if (StringUtils.hasText(sb.toString())) {
        sb.append("\n");
      }
      sb.append(getResources().getString(
          R.string.activityLogin_passwdRequired));
      correcto = false;
    }

    if (!correcto) {
      ModalPanelUtils.showInfoMP(
          context,
          getResources().getString(R.string.error),
          sb.toString(),
          true,
          false,
          null);
    }
    return correcto;
  }

  /**
   * direccion is the service descriptor and mac its id, taken either from the single returned
   * service or from the one picked in the radio list.
   */
  private void doLoginUser(Context context, String direccion, String mac) {
    // Oculto el teclado virtual, sino se queda la vista en blanco
    if (getActivity().getCurrentFocus() != null) {
      InputMethodManager imm = (InputMethodManager) context
          .getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
          .getWindowToken(), 0);
    }

    // Guardo sesión
    LoginUtils.loginUser(context, userEditText.getText().toString(),
        passwdEditText.getText().toString(), direccion, mac);

    // Identifico el token con la mac
    Session.getInstance().getSchamanWsToken().setIdType(IdentifierType.mac);
    // Relies on Session already holding a token, which onRequestDone stores when the response
    // carries one.
    Session.getInstance().getSchamanWsToken().setIdValue(mac);
    
    // Todo OK
    BusProvider.getInstance().post(new LoginEvent(true));
  }

  /**
   * The tracker is fetched for every click, but only the three link buttons send events here; the
   * outcome of a login is tracked in the web service callbacks.
   */
  @Override
  public void onClick(View v) {

    // [START screen_external_onClick]
    // Get tracker.
    TrackerAdapter tracker = OneClickApp.getInstance().getTracker();
    // [END screen_external_onClick]

    switch (v.getId()) {

    // Acceso
    case R.id.loginActivity_entrar:

      // The connectivity check runs in doInBackground, and validation and the request follow in
      // onPostExecute on the UI thread.
      new LoginTask(v.getContext()).execute();
      break;

    // Recordar pass
    case R.id.loginActivity_rememberPasswd:
      // [START send_external_onClick]
      tracker.send(new HitBuilders.EventBuilder().setCategory("Sesión")
          .setAction("Login").setLabel("Recordar Contraseña").build());
      // [END send_external_onClick]
      externalLinkClick(v.getContext(),
          "https://www.operator.example/clientes/registro/recordar-password/");
      break;

    // Recordar user
    case R.id.loginActivity_rememberUser:
      // [START send_external_onClick]
      tracker.send(new HitBuilders.EventBuilder().setCategory("Sesión")
          .setAction("Login").setLabel("Recordar Usuario").build());
      // [END send_external_onClick]
      externalLinkClick(v.getContext(),
          "https://www.operator.example/clientes/registro/recordar-usuario/");
      break;

    // Alta
    case R.id.loginActivity_alta:
      // [START send_external_onClick]
      tracker.send(new HitBuilders.EventBuilder().setCategory("Sesión")
          .setAction("Login").setLabel("Alta Usuario").build());
      // [END send_external_onClick]
      externalLinkClick(v.getContext(),
          "http://www.operator.example/clientes/registro/alta/");
      break;

    // Clicks from any other view are ignored.
    default:
      break;
    }

  }

  // ==========================================================================
  // WebService Interface Methods Implementation
  // ==========================================================================

  @Override
  public void onRequestDone(WsResponse wsResponse) {
    // Does nothing when the fragment is detached or its activity is finishing, since the dialog
    // and panels need a live activity. Both casts rely on the login call in LoginTask being the
    // only request this fragment starts.
    Activity act = getActivity();
    if (act != null && !act.isFinishing()) {
      pDialogMP.dismiss();

      // Guardo o actualizo el token si es el caso
      if (((SchamanWsResponse) wsResponse).parseToken()) {
        // The stored token is replaced only when parseToken reports that one was read from the
        // response.
        Session.getInstance().setSchamanWsToken(
            ((SchamanWsResponse) wsResponse).getToken());
      }

      if (((LoginResponse) wsResponse).getWithGoogleAnalytics()) {
        // [START send_schamanws_onRequestDone]
        // Get tracker.
        TrackerAdapter tracker = OneClickApp.getInstance().getTracker();
        tracker.send(new HitBuilders.EventBuilder().setCategory("Sesión")
            .setAction("Login").setLabel("OK").build());
        // [END send_schamanws_onRequestDone]
      }

      List<UserLoginService> userLoginServices = ((LoginResponse) wsResponse)
          .getUserLoginServices();

      // If there is > 1 UserLoginService ask for user one
      if (userLoginServices.size() > 1) {
        ModalPanelUtils.showRadioListMP(
            null,
            act,
            getResources().getString(R.string.activityLogin_direccion),
            new LoginAdapter(null, userLoginServices),
            false,
            this);
      }
      // If there is only 1 UserLoginService use it
      else {
        // A single service is used at once, with no dialog.
        doLoginUser(act, userLoginServices.get(0).getDescriptor(),
            userLoginServices.get(0).getId());
      }

    }
  }

  private void showOnRequestFailedMsg(final String headerText,
      final String contentText) {
    // Declared final so the Runnable can capture it; the same attachment guard as in onRequestDone
    // applies.
    final Activity act = getActivity();
    if (act != null && !act.isFinishing()) {
      pDialogMP.dismiss();

      // runOnUiThread runs the panel at once when already on the UI thread and otherwise queues it
      // there.
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ModalPanelUtils.showInfoMP(
              act,
              headerText,
              contentText,
              true,
              false,
              null);
        }
      });
    }
  }

  @Override
  public void onRequestError(WsRequest wsRequest, WsException wsException) {
    // Analytics are sent only for a LoginRequest carrying the flag. ERRJSON maps to "KO - Json",
    // and ERRWSL, ERRLOG and ERRMIG map to ERR001, ERR002 and ERR003; any other code sends only
    // the plain KO event.
    if ((wsRequest instanceof LoginRequest)
        && ((LoginRequest) wsRequest).getWithGoogleAnalytics()) {
      // [START send_schamanws_onRequestError]
      // Get tracker.
      TrackerAdapter tracker = OneClickApp.getInstance().getTracker();
      tracker.send(new HitBuilders.EventBuilder().setCategory("Sesión")
          .setAction("Login").setLabel("KO").build());

      // Send error details

      if (wsException instanceof WsResponseException) {
        if (((WsResponseException) wsException).getCode() == WsResponseException.ERROR_CODES.ERRJSON) {
          tracker.send(new HitBuilders.EventBuilder().setCategory("Sesión")
              .setAction("Login").setLabel("KO - Json").build());
        }
        else if (((WsResponseException) wsException).getCode() == WsResponseException.ERROR_CODES.ERRWSL) {
          tracker.send(new HitBuilders.EventBuilder().setCategory("Sesión")
              .setAction("Login").setLabel("KO - ERR001").build());
        }
        else if (((WsResponseException) wsException).getCode() == WsResponseException.ERROR_CODES.ERRLOG) {
          tracker.send(new HitBuilders.EventBuilder().setCategory("Sesión")
              .setAction("Login").setLabel("KO - ERR002").build());
        }
        else if (((WsResponseException) wsException).getCode() == WsResponseException.ERROR_CODES.ERRMIG) {
          tracker.send(new HitBuilders.EventBuilder().setCategory("Sesión")
              .setAction("Login").setLabel("KO - ERR003").build());
        }
      }
      // [END send_schamanws_onRequestError]
    }

    // A WsResponseException with a non-empty header supplies its own header; anything else falls
    // back to the generic error title.
    String headerText = (wsException instanceof WsResponseException && StringUtils
        .hasText(((WsResponseException) wsException).getHeader())) ? ((WsResponseException) wsException)
        .getHeader() : getResources().getString(R.string.error);

    // The message likewise comes from a WsResponseException only when it has text. For example, a
    // plain WsException always shows the generic error title and message.
    String contentText = (wsException instanceof WsResponseException && StringUtils
        .hasText(wsException.getMessage())) ? wsException.getMessage()
        : getResources().getString(R.string.schamanws_genericerror);

    if (wsException instanceof WsResponseException
        && ((WsResponseException) wsException).getCode() == WsResponseException.ERROR_CODES.ERRMIG) {
      // The dialog is dismissed here because this branch bypasses showOnRequestFailedMsg; passing
      // this as the listener routes the user's answer to onDialogConfirmClick.
      pDialogMP.dismiss();
      ModalPanelUtils.showUpdateAppMP(
          0,
          getActivity(),
          headerText,
          contentText,
          this);
    }
    else {
      showOnRequestFailedMsg(headerText, contentText);
    }
  }

  @Override
  public void onDialogConfirmClick(Integer idDialog, Boolean value) {
    // True when the user confirms the update. The store app is tried first, and the store web page
    // is the fallback when no activity handles the market scheme.
    if (value) {
      try {
        startActivity(new Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id="
                + "com.example.myaccount")));
      }
      catch (ActivityNotFoundException anfe) {
        startActivity(new Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id="
                + "com.example.myaccount")));
      }
    }
  }

  @Override
  public void onTokenExpired(WsRequest wsRequest) {
    // Token expiry during login is reported with the same KO event and generic message as any
    // other failure.
    if ((wsRequest instanceof LoginRequest)
        && ((LoginRequest) wsRequest).getWithGoogleAnalytics()) {
      // [START send_schamanws_onTokenExpired]
      // Get tracker.
      TrackerAdapter tracker = OneClickApp.getInstance().getTracker();
      tracker.send(new HitBuilders.EventBuilder().setCategory("Sesión")
          .setAction("Login").setLabel("KO").build());
      // [END send_schamanws_onTokenExpired]
    }

    String headerText = getResources().getString(R.string.error);
    String contentText = getResources().getString(
        R.string.schamanws_genericerror);
    showOnRequestFailedMsg(headerText, contentText);
  }

  /**
   * Same handling as onTokenExpired: a generic KO event and the generic error panel.
   */
  @Override
  public void onRequestTokenFailed(WsRequest wsRequest) {
    if ((wsRequest instanceof LoginRequest)
        && ((LoginRequest) wsRequest).getWithGoogleAnalytics()) {
      // [START send_schamanws_onRequestTokenFailed]
      // Get tracker.
      TrackerAdapter tracker = OneClickApp.getInstance().getTracker();
      tracker.send(new HitBuilders.EventBuilder().setCategory("Sesión")
          .setAction("Login").setLabel("KO").build());
      // [END send_schamanws_onRequestTokenFailed]
    }

    String headerText = getResources().getString(R.string.error);
    String contentText = getResources().getString(
        R.string.schamanws_genericerror);
    showOnRequestFailedMsg(headerText, contentText);
  }

  @Override
  public WsRequest getWsRequestToRethrow() {
    // Always null; unlike SchamanFragmentBase, this fragment keeps no request for resending.
    return null;
  }

  @Override
  public void onDialogRadioListClick(String idDialog, Object valueObj) {
    // The radio list was built over the services list through LoginAdapter, so the chosen value is
    // a UserLoginService.
    UserLoginService value = (UserLoginService) valueObj;
    doLoginUser(getActivity(), value.getDescriptor(), value.getId());
  }

  private class LoginTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * The clicked view's context, which onPostExecute casts to Activity.
     */
    private Context context;

    private LoginTask(Context context) {
      this.context = context;
    }

    @Override
    protected void onPreExecute() {
      // Runs on the UI thread before the background check, so the spinner covers the whole
      // check-and-request sequence.
      pDialogMP.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      return ConnectivityUtils.isThereConnectivity();
    }

    @Override
    protected void onPostExecute(Boolean isThereConnectivity) {
      // Skips validation and the request once the activity is finishing, so no panel or call
      // starts after the user has left.
      if (!((Activity) context).isFinishing()) {
        if (validateLogin(context, isThereConnectivity)) {
          WebService.getInstance().login(getActivity(),
              userEditText.getText().toString(),
              passwdEditText.getText().toString(), LoginFragment.this, true);
        }
        else {
          // Validation failed and no request was sent, so no callback will close the dialog; it is
          // closed here.
          pDialogMP.dismiss();
        }
      }
    }
  }

}
