/*
 * Describes a getWifiConfig call whose body holds the token's id type, id value and value, in that
 * order, under the base node. The token is stored in the inherited field by the constructor and
 * read only when the body is appended. createResponse returns a GetWifiConfigResponse, and
 * getListener returns the listener passed in.
 */
package es.talvera.android.oneclick.ws.request;

import es.talvera.android.oneclick.pojo.schamanws.Token;
import es.talvera.android.oneclick.util.DocumentUtils;
import es.talvera.android.oneclick.ws.listener.WebServiceListener;
import es.talvera.android.oneclick.ws.response.GetWifiConfigResponse;
import es.talvera.android.oneclick.ws.response.WsResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetWifiConfigRequest extends SchamanWsRequestBase {

    public static final String METHOD_NAME = "getWifiConfig";

    private WebServiceListener listener;

    public GetWifiConfigRequest(Token token, WebServiceListener listener) {
        super();
        // appendRequestBody dereferences this token three times, so a null token fails only when
        // the body is built, not here.
        this.token = token;
        this.listener = listener;
    }

    @Override
    public WsResponse createResponse() {
        return new GetWifiConfigResponse();
    }

    @Override
    public WebServiceListener getListener() {
        return listener;
    }

    @Override
    protected String getMethodName() {
        return METHOD_NAME;
    }

    @Override
    protected void appendRequestBody(Document document, Element nodeBase) {
        Element idfTypeNode = document.createElement("idfType");
        // The id type must be non-null because toString() is called on it.
        DocumentUtils.setTextContent(document, idfTypeNode, token.getIdType().toString());
        nodeBase.appendChild(idfTypeNode);

        Element idfValueNode = document.createElement("idfValue");
        DocumentUtils.setTextContent(document, idfValueNode, token.getIdValue());
        nodeBase.appendChild(idfValueNode);

        Element tokenNode = document.createElement("token");
        DocumentUtils.setTextContent(document, tokenNode, token.getValue());
        nodeBase.appendChild(tokenNode);
    }

}
