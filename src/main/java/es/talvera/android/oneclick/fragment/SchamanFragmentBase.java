/*
 * Base for fragments that call the web service. onCreate builds a non-cancelable progress dialog
 * and gives it, the activity and this fragment to a SchamanWsListenerImpl, to which the listener
 * callbacks are delegated. Four of those callbacks are dropped when the fragment is detached or
 * its activity is finishing. Subclasses that override onCreate or onResume must call super,
 * because the delegate is created in the first and reset in the second.
 */
package es.talvera.android.oneclick.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.base.impl.SchamanWsListenerImpl;
import es.talvera.android.oneclick.ws.exception.WsException;
import es.talvera.android.oneclick.ws.listener.SchamanWebServiceListener;
import es.talvera.android.oneclick.ws.request.WsRequest;
import es.talvera.android.oneclick.ws.response.WsResponse;

public abstract class SchamanFragmentBase extends Fragment implements
    SchamanWebServiceListener {

  protected ProgressDialog pDialogMP;
  protected SchamanWsListenerImpl schamanWsListenerImpl;

  protected SchamanFragmentBase() {
    // Este constructor es para abstraer clase
    super();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The dialog and delegate are created in onCreate, so they exist before any request can call
    // back.
    pDialogMP = new ProgressDialog(getActivity());
    pDialogMP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    pDialogMP.setMessage(getResources().getString(R.string.aplicando_cambios));
    pDialogMP.setCancelable(false);

    // Inicializo el listener de llamadas del WS
    schamanWsListenerImpl = new SchamanWsListenerImpl(getActivity(), pDialogMP,
        this);

  }

  /*
   * (non-Javadoc)
   * 
   * @see android.support.v4.app.Fragment#onResume()
   */
  @Override
  public void onResume() {
    // On each resume, the delegate discards any request it was holding for resending.
    super.onResume();

    // Set unused the wsRequestToRethrow
    schamanWsListenerImpl.clearWsRequestToRethrow();
  }

  // ==========================================================================
  // SchamanWs Interface Methods Implementation
  // ==========================================================================

  @Override
  public void onTokenExpired(WsRequest wsRequest) {
    Activity act = getActivity();
    if (act != null && !act.isFinishing()) {
      schamanWsListenerImpl.onTokenExpired(wsRequest);
    }
  }

  @Override
  public void onRequestTokenFailed(WsRequest wsRequest) {
    Activity act = getActivity();
    if (act != null && !act.isFinishing()) {
      schamanWsListenerImpl.onRequestTokenFailed(wsRequest);
    }
  }

  @Override
  public void onRequestDone(WsResponse wsResponse) {
    Activity act = getActivity();
    if (act != null && !act.isFinishing()) {
      schamanWsListenerImpl.onRequestDone(wsResponse);
    }
  }

  @Override
  public void onRequestError(WsRequest wsRequest, WsException wsException) {
    Activity act = getActivity();
    if (act != null && !act.isFinishing()) {
      schamanWsListenerImpl.onRequestError(wsRequest, wsException);
    }
  }

  @Override
  public WsRequest getWsRequestToRethrow() {
    // Unlike the other callbacks, this one has no attachment guard and always asks the delegate.
    return schamanWsListenerImpl.getWsRequestToRethrow();
  }

}
