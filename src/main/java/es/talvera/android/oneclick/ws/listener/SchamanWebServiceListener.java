package es.talvera.android.oneclick.ws.listener;

import es.talvera.android.oneclick.ws.request.WsRequest;

/**
 * Adds two callbacks to WebServiceListener that each receive the WsRequest concerned, plus a
 * getter that returns a request to rethrow.
 */
public interface SchamanWebServiceListener extends WebServiceListener {

    WsRequest getWsRequestToRethrow();

    void onTokenExpired(WsRequest wsRequest);

    void onRequestTokenFailed(WsRequest wsRequest);

}
