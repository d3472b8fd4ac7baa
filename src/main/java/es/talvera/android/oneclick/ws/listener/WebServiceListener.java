package es.talvera.android.oneclick.ws.listener;

import es.talvera.android.oneclick.ws.exception.WsException;
import es.talvera.android.oneclick.ws.request.WsRequest;
import es.talvera.android.oneclick.ws.response.WsResponse;

/**
 * Callback pair for one web-service call: one method receives the response, the other the request
 * with its WsException.
 */
public interface WebServiceListener {

    void onRequestDone(WsResponse wsResponse);

    void onRequestError(WsRequest wsRequest, WsException ex);

}
