/*
 * Describes a getDiagnosis call whose body carries only the caller's identity taken from the
 * token: id type, id value and token value, in that order, under the base node supplied by
 * SchamanWsRequestBase. createResponse returns a new GetDiagnosisResponse and getListener returns
 * the listener passed to the constructor.
 */
package es.talvera.android.oneclick.ws.request;

import es.talvera.android.oneclick.pojo.schamanws.Token;
import es.talvera.android.oneclick.util.DocumentUtils;
import es.talvera.android.oneclick.ws.listener.WebServiceListener;
import es.talvera.android.oneclick.ws.response.GetDiagnosisResponse;
import es.talvera.android.oneclick.ws.response.WsResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetDiagnosisRequest extends SchamanWsRequestBase {

    public static final String METHOD_NAME = "getDiagnosis";

    private WebServiceListener listener;

    public GetDiagnosisRequest(Token token, WebServiceListener listener) {
        super();
        // Sets the inherited token field, which appendRequestBody reads for all three elements, so
        // it must not be null.
        this.token = token;
        this.listener = listener;
    }

    @Override
    public WsResponse createResponse() {
        return new GetDiagnosisResponse();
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
        // toString() on the id type throws if the token carries none.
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
