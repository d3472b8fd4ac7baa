package es.talvera.android.oneclick.activity.base;

import es.talvera.android.oneclick.activity.base.base.FragmentActivityBase;
import es.talvera.android.oneclick.activity.base.impl.SchamanWsListenerImpl;
import es.talvera.android.oneclick.ws.exception.WsException;
import es.talvera.android.oneclick.ws.listener.SchamanWebServiceListener;
import es.talvera.android.oneclick.ws.request.WsRequest;
import es.talvera.android.oneclick.ws.response.WsResponse;

/**
 * <p>
 * Base class used by <b>all</b> the activities from this application that use
 * WebService from Schaman.
 * 
 */
public abstract class SchamanWsActivityBase extends FragmentActivityBase implements SchamanWebServiceListener {
	/* ***************************************************************************** */
	/* ******************** ATTRIBUTES ********************* */
	/* ***************************************************************************** */
	// SchamanWS listener
	protected SchamanWsListenerImpl schamanWsListenerImpl;
	
	/* ***************************************************************************** */
	/* ******************** METHODS ********************* */
	/* ***************************************************************************** */
	/**
	 * Priority: 3
	 * <p>
	 * Component: Activity
	 * <p>
	 * Layer: UI
	 * <p>
	 * Initialize the schamanWsListenerImpl.
	 * 
	 * @Override
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume so it wraps this activity's progress dialog, with the activity
		// as both context and listener. A request kept for rethrow by the previous instance is
		// dropped each time the activity resumes.
		schamanWsListenerImpl = new SchamanWsListenerImpl(this, pDialogMP, this);
	}
	
	/**
	 * Priority: 5
	 * <p>
	 * Component: Activity
	 * <p>
	 * Layer: UI
	 * <p>
	 * Handles an expired schaman web service token.
	 * 
	 * @Override
	 */
	@Override
	public void onTokenExpired(WsRequest wsRequest) {
		// While the activity is finishing, the callback is ignored so no panel, spinner change or
		// login screen starts from an activity being torn down. The same guard applies to the
		// other callbacks below.
		if (!isFinishing()) {
			schamanWsListenerImpl.onTokenExpired(wsRequest);
		}
	}
	
	/**
	 * Priority: 5
	 * <p>
	 * Component: Activity
	 * <p>
	 * Layer: UI
	 * <p>
	 * Handles an exception when trying to solve an invalid token.
	 * 
	 * @Override
	 */
	@Override
	public void onRequestTokenFailed(WsRequest wsRequest) {
		if (!isFinishing()) {
			schamanWsListenerImpl.onRequestTokenFailed(wsRequest);
		}
	}
	
	/**
	 * Priority: 5
	 * <p>
	 * Component: Activity
	 * <p>
	 * Layer: UI
	 * <p>
	 * Handles the response.
	 * 
	 * @Override
	 */
	@Override
	public void onRequestDone(WsResponse wsResponse) {
		if (!isFinishing()) {
			schamanWsListenerImpl.onRequestDone(wsResponse);
		}
	}
	
	/**
	 * Priority: 5
	 * <p>
	 * Component: Activity
	 * <p>
	 * Layer: UI
	 * <p>
	 * Handles a general schaman web service exception.
	 * 
	 * @Override
	 */
	@Override
	public void onRequestError(WsRequest wsRequest, WsException wsException) {
		if (!isFinishing()) {
			schamanWsListenerImpl.onRequestError(wsRequest, wsException);
		}
	}
	
	/**
	 * Priority: 2 <br>
	 * Component: Service <br>
	 * Layer: Data <br>
	 * 
	 * @return the request kept by the listener to be rethrown
	 */
	@Override
	public WsRequest getWsRequestToRethrow() {
		// Only valid after onResume has created the listener; before that the field is null.
		return schamanWsListenerImpl.getWsRequestToRethrow();
	}
    
}
