/*
 * Single entry point for remote calls: each request method wraps its arguments in a request object
 * and pushes it onto one background WebServiceThread, so the call returns at once and results
 * reach the given WebServiceListener. The constructor starts that thread and creates a Handler, so
 * the first getInstance call must come from a thread with a Looper, or the Handler constructor
 * throws. post hands work back to that Looper thread. reThrow queues an existing request again,
 * setting a new token first on SchamanWS requests.
 */
package es.talvera.android.oneclick.singleton;

import android.content.Context;
import android.os.Handler;

import es.talvera.android.oneclick.pojo.schamanws.Action;
import es.talvera.android.oneclick.pojo.schamanws.Token;
import es.talvera.android.oneclick.ws.WebServiceThread;
import es.talvera.android.oneclick.ws.listener.WebServiceListener;
import es.talvera.android.oneclick.ws.request.ExecuteActionRequest;
import es.talvera.android.oneclick.ws.request.GetDiagnosisRequest;
import es.talvera.android.oneclick.ws.request.GetMenuRequest;
import es.talvera.android.oneclick.ws.request.GetPlatformVersionRequest;
import es.talvera.android.oneclick.ws.request.GetWifiConfigRequest;
import es.talvera.android.oneclick.ws.request.LoginRequest;
import es.talvera.android.oneclick.ws.request.RegisterSuggestRequest;
import es.talvera.android.oneclick.ws.request.RegisterSurveyRequest;
import es.talvera.android.oneclick.ws.request.SchamanWsRequestBase;
import es.talvera.android.oneclick.ws.request.StartDiagnosisRequest;
import es.talvera.android.oneclick.ws.request.WsRequest;

import java.util.Date;

public class WebService {

	private static WebService INSTANCE = null;
	private WebServiceThread webServiceThread;
	private Handler handler;
	
	/**
	 * The timestamp makes the thread name unique, e.g. webServiceThread-<millis>. The thread
	 * starts here and runs for the life of the single instance; nothing in this class stops it.
	 */
	private WebService() {
		handler = new Handler();
		webServiceThread = new WebServiceThread();
		webServiceThread.setName("webServiceThread-" + new Date().getTime());
		webServiceThread.start();
	}
	
	/**
	 * Same double-checked creation as Session, so only one background thread is ever started.
	 */
	private static void createInstance() {
		if (INSTANCE == null) {
			synchronized(WebService.class) {
				if (INSTANCE == null) {
					INSTANCE = new WebService();
				}
			}
		}
	}
	
	public static WebService getInstance() {
		createInstance();
		return INSTANCE;
	}
	
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	/*
	 *  Posts a runnable to the handler's looper
	 */
	public void post(Runnable runnable) {
		// Runs the runnable on the Looper thread that created the Handler, not on the web-service
		// thread.
		handler.post(runnable);
	}
	
	/*
	 * Normal WS
	 */
	public void getMenu(int timeout, String url, Integer currentVersion, WebServiceListener webServiceListener) {
		// Builds and queues only; the request runs on webServiceThread and reports through the
		// listener.
		webServiceThread.push(new GetMenuRequest(timeout, url, currentVersion, webServiceListener));
	}
	
	public void login(Context context, String user, String passwd, WebServiceListener webServiceListener, Boolean withGoogleAnalytics) {
		webServiceThread.push(new LoginRequest(context, user, passwd, webServiceListener, withGoogleAnalytics));
	}
	
	/*
	 * SchamanWS
	 */
	public void getWifiConfig(Token token, WebServiceListener webServiceListener) {
		webServiceThread.push(new GetWifiConfigRequest(token, webServiceListener));
	}
	
	public void executeAction(Token token, Action action, String actionInputs, String actionSrc, WebServiceListener webServiceListener) {
		webServiceThread.push(new ExecuteActionRequest(token, action, actionInputs, actionSrc, webServiceListener));
	}
	
	public void startDiagnosis(Context context, Token token, WebServiceListener webServiceListener) {
		webServiceThread.push(new StartDiagnosisRequest(context, token, webServiceListener));
	}
	
	public void getDiagnosis(Token token, WebServiceListener webServiceListener) {
		webServiceThread.push(new GetDiagnosisRequest(token, webServiceListener));
	}
	
	public void registerSurvey(Context context, Token token, String result, String message, WebServiceListener webServiceListener) {
		webServiceThread.push(new RegisterSurveyRequest(context, token, result, message, webServiceListener));
	}
	
	public void registerSuggest(Context context, String user, String mac, String message, WebServiceListener webServiceListener) {
		webServiceThread.push(new RegisterSuggestRequest(context, user, mac, message, webServiceListener));
	}
	
	/*
	 * Queues a request again, with the given token when it is a SchamanWS request
	 */
	public void reThrow(Token token, WsRequest wsRequest) {
		// Only SchamanWS requests carry a token; any other request is pushed again unchanged and
		// the token is ignored.
		if (wsRequest instanceof SchamanWsRequestBase) {
			((SchamanWsRequestBase)wsRequest).setToken(token);
		}
		webServiceThread.push(wsRequest);
	}
	
	public void getPlatformVersion(Context context, WebServiceListener webServiceListener) {
		webServiceThread.push(new GetPlatformVersionRequest(context, webServiceListener));
	}
	
}
