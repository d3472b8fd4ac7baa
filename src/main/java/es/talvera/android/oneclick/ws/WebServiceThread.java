/*
 * Runs as one long-lived worker that takes WsRequest objects from a queue and performs them one at
 * a time over HttpURLConnection. push, callable from any thread, enqueues a request and wakes the
 * worker; run polls the queue and sleeps in toWait when it is empty. For each request, execRequest
 * builds the connection from the request's own URL, method, timeouts and headers, writes the body
 * for a SchamanWsRequest, and deserializes the response. It then records the connection through
 * ReportService and wraps the matching listener callback in a Runnable handed to WebService's
 * post. The connect time is kept in a field shared by execRequest and
 * getErrorToOkSchamanWsResponse.
 */
package es.talvera.android.oneclick.ws;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.services.ReportService;
import es.talvera.android.oneclick.singleton.WebService;
import es.talvera.android.oneclick.ws.exception.WsGenericException;
import es.talvera.android.oneclick.ws.exception.WsNoTokenFoundException;
import es.talvera.android.oneclick.ws.exception.WsResponseException;
import es.talvera.android.oneclick.ws.exception.WsTimeOutException;
import es.talvera.android.oneclick.ws.exception.WsTokenExpiredException;
import es.talvera.android.oneclick.ws.listener.SchamanWebServiceListener;
import es.talvera.android.oneclick.ws.request.ExecuteActionRequest;
import es.talvera.android.oneclick.ws.request.LoginRequest;
import es.talvera.android.oneclick.ws.request.SchamanWsRequest;
import es.talvera.android.oneclick.ws.request.WsRequest;
import es.talvera.android.oneclick.ws.response.ExecuteActionButtonOrConfigResponse;
import es.talvera.android.oneclick.ws.response.SchamanWsResponse;
import es.talvera.android.oneclick.ws.response.WsResponse;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class WebServiceThread extends Thread {
	// Request Queue
	private Queue<WsRequest> requestQueue = new ConcurrentLinkedQueue<WsRequest>();
	// SSL
	private SSLContext sslContext;
	private HostnameVerifier sslHostnameVerifier;
	// Para conversiones por timeout
	private Date connectTimestamp;

	private void initSSLContext(Context ctx) {
		try {
			TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
				public java.security.cert.X509Certificate[] getAcceptedIssuers() {
					return null;
				}

				public void checkClientTrusted(
						java.security.cert.X509Certificate[] certs, String authType) {
				}

				public void checkServerTrusted(
						java.security.cert.X509Certificate[] certs, String authType) {
				}
			} };

			sslHostnameVerifier = new HostnameVerifier() {
				public boolean verify(String urlHostName,
						javax.net.ssl.SSLSession session) {
					return true;
				}
			};

			sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
		} catch (Throwable t) {
			// Clean up in case of error
			sslContext = null;
			sslHostnameVerifier = null;
		}
	}
	
	/**
	 * Builds a substitute success response when an ExecuteActionRequest fails, so its listener can
	 * carry on as if the call had worked. Only a response of type
	 * ExecuteActionButtonOrConfigResponse is kept; any other request or response type gives null.
	 * A non-zero wait is cut by the whole seconds spent since connectTimestamp and floored at 0.
	 * For example, wait 10 with 3500 ms elapsed becomes 10 - 3 = 7, and with 12000 ms elapsed it
	 * would be -2, so it becomes 0.
	 */
	private SchamanWsResponse getErrorToOkSchamanWsResponse(final WsRequest wsRequest) {
		SchamanWsResponse wsResponse = null;
		if (wsRequest instanceof ExecuteActionRequest) {
			long diff = (new Date()).getTime() - connectTimestamp.getTime();
			wsResponse = (SchamanWsResponse) wsRequest.createResponse();
			wsResponse.invalidateParseToken();
			if (wsResponse instanceof ExecuteActionButtonOrConfigResponse) {
				((ExecuteActionButtonOrConfigResponse)wsResponse).setActId(((ExecuteActionRequest)wsRequest).getAction().getId()) ;
				Integer wait = ((ExecuteActionButtonOrConfigResponse)wsResponse).getWait();
				if (wait != null && wait != 0) {
					Integer newWait = wait - ((int)(diff / 1000)) ;
					if (newWait < 0) {
						newWait = 0 ;
					}
					// Aplicamos el tiempo sobrante
					((ExecuteActionButtonOrConfigResponse)wsResponse).setWait(newWait);
				}
			} else {
				wsResponse = null;
			}
		}
		return wsResponse ;
	}
	
	/**
	 * Exactly one Runnable is chosen per request: the success path or one catch block assigns it,
	 * and finally posts it. Each path first records the connection with its start and end time,
	 * the request's simple class name as label, and either the HTTP code or the exception.
	 */
	private void execRequest(final WsRequest wsRequest) {
		final Context context = OneClickApp.getInstance();
		final WsResponse wsResponse;

		String reportLabel = wsRequest.getClass().getSimpleName();
		// Gestion HTTPS para certificados autofirmados
		if (wsRequest.useAutosignedCertificate() && sslContext == null) {
			initSSLContext(context);
		}
		
		// Notificacion al listener, se publica siempre al terminar
		Runnable runnable = null;
		try {
			// Set before anything in the try can throw, so every catch block and
			// getErrorToOkSchamanWsResponse can read it.
			this.connectTimestamp = new Date();
			
			// Montamos la conexion
			HttpURLConnection connection = (HttpURLConnection)(new URL(wsRequest.getUrl())).openConnection() ;
			connection.setDoInput(wsRequest.useInput());
			connection.setDoOutput(wsRequest.useOutput());
			// Timeouts
			connection.setConnectTimeout(wsRequest.getTimeout());
			// One value, in milliseconds, bounds both the connect and each read; going over either
			// limit raises SocketTimeoutException.
			connection.setReadTimeout(wsRequest.getTimeout());
			// Metodo HTTP de la peticion
			connection.setRequestMethod(wsRequest.getMethodType().name());
			// Siempre es Content-Type
			connection.addRequestProperty("Content-type", wsRequest.getContentType().toString());
			
			// Agregamos todos los posibles headers
			HashMap<String, String> headers = wsRequest.getHeadersParams();
			if (headers != null) {
				for (String param : headers.keySet()) {
					// setRequestProperty replaces earlier values, so a map entry with the same
					// name replaces the Content-type added above.
					connection.setRequestProperty(param, headers.get(param));
				}
			}
			
			// Certificado autofirmado: usamos el SSLContext compartido
			if (wsRequest.useAutosignedCertificate() && sslContext != null) {
				((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
				((HttpsURLConnection) connection).setHostnameVerifier(sslHostnameVerifier);
			}
			
			// Rellenamos el output (parte del ws de Schaman)
			if (wsRequest instanceof SchamanWsRequest) {
				((SchamanWsRequest)wsRequest).serialize(connection.getOutputStream()) ;
			}
			
			// Ejecutamos la peticion
			connection.connect();

			// Cualquier codigo HTTP distinto de 2xx se considera error
			int responseCode = connection.getResponseCode();
			
			// Integer division keeps the hundreds digit. For example, 204 gives 2 and passes,
			// while 404 or 500 give 4 or 5 and become a ConnectException, handled by the last
			// catch block.
			if (responseCode/100 != 2) {
				throw new ConnectException("HTTP error(" + responseCode + "): "
						+ connection.getResponseMessage());
			}

			// Creamos el response que vayamos a usar
			wsResponse = wsRequest.createResponse();
			// Deserializamos
			wsResponse.deserialize(connection.getInputStream());
			
			// Reached only after a 2xx code and a deserialize that did not throw.
			ReportService.registerConnection(context, connectTimestamp.getTime(), System.currentTimeMillis(), reportLabel, responseCode);
			
			//si todo ha ido bien notificar a los listeners
			runnable = new Runnable() {
				public void run() {
					// Listener callbacks are not invoked on this thread directly; they run only
					// when WebService runs the posted Runnable.
					wsRequest.getListener().onRequestDone(wsResponse);
				}
			};
		} catch (final SocketTimeoutException e) {
			ReportService.registerConnection(context, connectTimestamp.getTime(), System.currentTimeMillis(), reportLabel, e);
			
			// A timed-out login that asked for analytics is sent as two events, a plain KO and a
			// KO - Connection.
			if(wsRequest instanceof LoginRequest && ((LoginRequest) wsRequest).getWithGoogleAnalytics()) {
				TrackerAdapter tracker = OneClickApp.getInstance().getTracker() ;
				tracker.send(new HitBuilders.EventBuilder().setCategory("Sesión").setAction("Login").setLabel("KO").build());
				tracker.send(new HitBuilders.EventBuilder().setCategory("Sesión").setAction("Login").setLabel("KO - Connection").build());
			}

			// Computed here rather than inside the Runnable, so the elapsed time subtracted from
			// wait ends at the failure and not when the Runnable finally runs.
			final SchamanWsResponse errorToOkResponse = getErrorToOkSchamanWsResponse(wsRequest);
			
			// Y notificamos al listener
			runnable = new Runnable() {
				public void run() {
					// A timed-out ExecuteActionRequest with a usable substitute is reported as
					// done; every other timeout reaches the listener as a WsTimeOutException.
					if (wsRequest instanceof ExecuteActionRequest && errorToOkResponse != null) {
						wsRequest.getListener().onRequestDone(errorToOkResponse);
					} else {
						// registrar error
						ReportService.registerThrowable(OneClickApp.getInstance(), e, wsRequest.getClass().getName());
						wsRequest.getListener().onRequestError(wsRequest, new WsTimeOutException());
					}
				}
			};
			
		} catch (final WsTokenExpiredException wstee) {
			ReportService.registerConnection(context, connectTimestamp.getTime(), System.currentTimeMillis(), reportLabel, wstee);
			
			// Notificamos que hay que retomar el token
			runnable = new Runnable() {
				// The token handlers assume that the request's listener is a
				// SchamanWebServiceListener; any other listener makes this cast fail.
				public void run() {
					((SchamanWebServiceListener) wsRequest.getListener()).onTokenExpired(wsRequest);
				}
			};

		} catch (final WsResponseException wsre) {
			ReportService.registerConnection(context, connectTimestamp.getTime(), System.currentTimeMillis(), reportLabel, wsre);
			
			// Error Personalizado desde ws controlado por code.
			// Le avisamos al usuario internamente.
			runnable = new Runnable() {
				public void run() {
					// The server-supplied code goes into the report label ahead of the request
					// class name.
					ReportService.registerThrowable(OneClickApp.getInstance(), wsre,
							"CODE " + wsre.getCode() + " " + wsRequest.getClass().getName()) ;
					wsRequest.getListener().onRequestError(wsRequest, wsre);
				}
			};
		} catch (final WsNoTokenFoundException wsntfe) {
			ReportService.registerConnection(context, connectTimestamp.getTime(), System.currentTimeMillis(), reportLabel, wsntfe);
			
			
			// NO EXISTE TOKEN
			// Llamar a listener para solicitar el token sin nada mas
			runnable = new Runnable() {
				public void run() {
					((SchamanWebServiceListener)wsRequest.getListener()).onRequestTokenFailed(wsRequest);
				}
			};
		} catch (final Exception e) {
			// Takes everything not matched above, including the ConnectException raised for a
			// non-2xx code, so the more specific handlers must stay ahead of this one.
			ReportService.registerConnection(context, connectTimestamp.getTime(), System.currentTimeMillis(), reportLabel, e);
			
			// Only connection failures of a login request with analytics enabled send the KO
			// events; a non-2xx response counts here as well.
			if(e instanceof ConnectException && wsRequest instanceof LoginRequest && ((LoginRequest) wsRequest).getWithGoogleAnalytics()) {
				TrackerAdapter tracker = OneClickApp.getInstance().getTracker() ;
				tracker.send(new HitBuilders.EventBuilder().setCategory("Sesión").setAction("Login").setLabel("KO").build());
				tracker.send(new HitBuilders.EventBuilder().setCategory("Sesión").setAction("Login").setLabel("KO - Connection").build());
			}

			final SchamanWsResponse errorToOkResponse = getErrorToOkSchamanWsResponse(wsRequest);
			
			// Y notificamos al listener
			runnable = new Runnable() {
				public void run() {
					if (wsRequest instanceof ExecuteActionRequest && errorToOkResponse != null) {
						wsRequest.getListener().onRequestDone(errorToOkResponse);
					} else {
						// registrar error
						ReportService.registerThrowable(OneClickApp.getInstance(), e, wsRequest.getClass().getName());
						wsRequest.getListener().onRequestError(wsRequest, new WsGenericException());
					}
				}
			};
		} finally {
			// Runs after success and after any caught exception alike, so each request leads to
			// one posted notification.
			WebService.getInstance().post(runnable);
		}
	}

	public void run() {
		// Bucle infinito, queda a la espera de nuevas peticiones
		while (true) {
			// This emptiness check is not synchronized, so toWait checks again under the lock
			// before sleeping.
			if (requestQueue.isEmpty()) {
				// Si no hay nada esperando, nos "dormimos"
				toWait();
			}
			// poll can return null after a wake-up with nothing queued; the loop then simply
			// checks again.
			final WsRequest wsr = requestQueue.poll();
			if (wsr != null) {
				execRequest(wsr);
			}
		}
	}

	/**
	 * Holds the same monitor as push, so a request pushed after run's check is seen by this second
	 * check and wait is skipped. Without it the worker could sleep with work queued. Interruptions
	 * are swallowed and the loop resumes.
	 */
	public synchronized void toWait() {
		// Nos "dormimos", salvo si un push ha llegado tras la comprobación de run()
		try {
			if (requestQueue.isEmpty()) {
				wait();
			}
		} catch (Throwable ignore) {
		}
	}

	public synchronized void push(WsRequest wsRequest) {
		// Agregamos una request y despertamos por si acaso
		requestQueue.add(wsRequest);
		// Wakes the worker if it is sleeping in toWait; if it is busy, the queued request is
		// picked up on its next loop.
		notify();
	}
}
