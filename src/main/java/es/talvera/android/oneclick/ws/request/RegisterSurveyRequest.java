/*
 * Describes a registerSurvey call. The body holds the token's identity and value, the survey
 * result and message, and then a Base64-encoded XML block of app and device details under params.
 * Unlike the suggestion request it needs a token, which it stores in the inherited field before
 * appendRequestBody reads it. The details map uses the same five keys as RegisterSuggestRequest
 * and is built once from the Context at construction. createResponse returns a
 * RegisterSurveyResponse.
 */
package es.talvera.android.oneclick.ws.request;

import android.content.Context;
import android.os.Build;

import es.talvera.android.oneclick.pojo.schamanws.Token;
import es.talvera.android.oneclick.util.DocumentUtils;
import es.talvera.android.oneclick.util.ManifestUtils;
import es.talvera.android.oneclick.ws.listener.WebServiceListener;
import es.talvera.android.oneclick.ws.response.RegisterSurveyResponse;
import es.talvera.android.oneclick.ws.response.WsResponse;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RegisterSurveyRequest extends SchamanWsRequestBase {

    public static final String METHOD_NAME = "registerSurvey";

    // parametros
    private String result;
    private String message;
    private Map<String, String> mobileParams;
    private WebServiceListener listener;

    public RegisterSurveyRequest(Context context, Token token, String result, String message, WebServiceListener listener) {
        super();
        // The inherited token must be non-null, because its id type, id value and value are all
        // read when the body is built.
        this.token = token;
        this.result = result;
        this.message = message;
        // The Context is read only here to fill the map and is not stored.
        this.mobileParams = generateParams(context);
        this.listener = listener;
    }

    @Override
    public WsResponse createResponse() {
        return new RegisterSurveyResponse();
    }

    @Override
    public WebServiceListener getListener() {
        return listener;
    }

    @Override
    protected String getMethodName() {
        return METHOD_NAME;
    }

    private Map<String, String> generateParams(Context context) {
        Map<String, String> mobileParams = new HashMap<String, String>();
        // Passes null as the second argument, matching RegisterSuggestRequest.
        mobileParams.put("app_version", ManifestUtils.getApplicationVersion(context, null));
        mobileParams.put("dispositivo_fabricante", Build.MANUFACTURER);
        mobileParams.put("dispositivo_modelo", Build.MODEL);
        mobileParams.put("dispositivo_os", "android");
        mobileParams.put("dispositivo_versionos", Build.VERSION.RELEASE);
        return mobileParams;
    }

    @Override
    protected void appendRequestBody(Document document, Element nodeBase) {
        // Token fields come first, then result and message, with params last, the reverse of
        // RegisterSuggestRequest, where message follows params.
        DocumentUtils.appendChild(document, nodeBase, "idfType", token.getIdType().toString());
        DocumentUtils.appendChild(document, nodeBase, "idfValue", token.getIdValue());
        DocumentUtils.appendChild(document, nodeBase, "token", token.getValue());
        DocumentUtils.appendChild(document, nodeBase, "result", result);
        DocumentUtils.appendChild(document, nodeBase, "message", message);
        try {
            String mobileParamsString = DocumentUtils.createXML("mobileparams", "param", "id", mobileParams);
            // The nested XML is sent as the Base64 text of its UTF-8 bytes, so it arrives as one
            // text value.
            DocumentUtils.appendChild(document, nodeBase, "params", new String(Base64.encodeBase64(mobileParamsString.getBytes("UTF-8")), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always present in Java, so this branch exists only to satisfy the checked
            // exception.
            throw new RuntimeException(e);
        }
    }

}
