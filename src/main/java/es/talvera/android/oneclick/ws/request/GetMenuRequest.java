/*
 * Describes a plain GET that fetches the menu as JSON from a caller-supplied URL, implementing
 * WsRequest directly instead of building an XML body through SchamanWsRequestBase. The current
 * version is added as a query parameter; useInput is true and useOutput false; there are no extra
 * headers; and the timeout is whatever the caller passed in. createResponse returns a
 * GetMenuResponse.
 */
package es.talvera.android.oneclick.ws.request;

import es.talvera.android.oneclick.enums.network.RequestContentType;
import es.talvera.android.oneclick.enums.network.RequestMethodType;
import es.talvera.android.oneclick.ws.listener.WebServiceListener;
import es.talvera.android.oneclick.ws.response.GetMenuResponse;
import es.talvera.android.oneclick.ws.response.WsResponse;

import java.util.HashMap;

public class GetMenuRequest implements WsRequest {

    private String url;
    private Integer currentVersion;
    private WebServiceListener listener;
    private int timeout;

    public GetMenuRequest(int timeout, String url, Integer currentVersion, WebServiceListener listener) {
        super();
        this.url = url;
        this.currentVersion = currentVersion;
        this.listener = listener;
        this.timeout = timeout;
    }

    @Override
    public String getUrl() {
        // With version 3 this gives url + "?version=3"; a null currentVersion is concatenated as
        // the text null.
        return url + "?version=" + currentVersion;
    }

    @Override
    public boolean useInput() {
        return true;
    }

    @Override
    public boolean useOutput() {
        return false;
    }

    @Override
    public boolean useAutosignedCertificate() {
        return getUrl().toLowerCase().startsWith("https");
    }

    @Override
    public HashMap<String, String> getHeadersParams() {
        // Returns null rather than an empty map, so callers must check for null before reading
        // headers.
        return null;
    }

    @Override
    public RequestMethodType getMethodType() {
        return RequestMethodType.GET;
    }

    @Override
    public RequestContentType getContentType() {
        return RequestContentType.JSON;
    }

    @Override
    public WsResponse createResponse() {
        return new GetMenuResponse();
    }

    @Override
    public WebServiceListener getListener() {
        return listener;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

}
