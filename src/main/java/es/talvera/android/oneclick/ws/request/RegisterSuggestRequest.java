/*
 * Describes a sendSuggestion call that carries no token. The body holds user, mac, a
 * Base64-encoded XML block of app and device details under params, and then the message text, in
 * that order. The details map is built once in the constructor from the Context and Build fields,
 * using different keys from the par_ keys of the login and platform requests. createResponse
 * returns a RegisterSuggestResponse.
 */
package es.talvera.android.oneclick.ws.request;

import android.content.Context;
import android.os.Build;

import es.talvera.android.oneclick.util.DocumentUtils;
import es.talvera.android.oneclick.util.ManifestUtils;
import es.talvera.android.oneclick.ws.listener.WebServiceListener;
import es.talvera.android.oneclick.ws.response.RegisterSuggestResponse;
import es.talvera.android.oneclick.ws.response.WsResponse;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RegisterSuggestRequest extends SchamanWsRequestBase {

    public static final String METHOD_NAME = "sendSuggestion";

    // parametros
    private String user;
    private String mac;
    private String message;
    private Map<String, String> mobileParams;
    private WebServiceListener listener;

    public RegisterSuggestRequest(Context context, String user, String mac, String message, WebServiceListener listener) {
        super();
        this.user = user;
        this.mac = mac;
        this.message = message;
        // The Context is used only here to fill the map and is not kept.
        this.mobileParams = generateParams(context);
        this.listener = listener;
    }

    @Override
    public WsResponse createResponse() {
        return new RegisterSuggestResponse();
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
        // Passes null as the second argument, unlike the empty string GetPlatformVersionRequest
        // passes.
        mobileParams.put("app_version", ManifestUtils.getApplicationVersion(context, null));
        mobileParams.put("dispositivo_fabricante", Build.MANUFACTURER);
        mobileParams.put("dispositivo_modelo", Build.MODEL);
        // The OS entry is the fixed text android; the OS version comes from Build.VERSION.RELEASE
        // on the next lines.
        mobileParams.put("dispositivo_os", "android");
        mobileParams.put("dispositivo_versionos", Build.VERSION.RELEASE);
        return mobileParams;
    }

    @Override
    protected void appendRequestBody(Document document, Element nodeBase) {
        DocumentUtils.appendChild(document, nodeBase, "user", user);
        DocumentUtils.appendChild(document, nodeBase, "mac", mac);
        try {
            String mobileParamsString = DocumentUtils.createXML("mobileparams", "param", "id", mobileParams);
            // These details go under params, not smartphoneparams as in the login and platform
            // requests.
            DocumentUtils.appendChild(document, nodeBase, "params", new String(Base64.encodeBase64(mobileParamsString.getBytes("UTF-8")), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 always exists on Java platforms, so this wrap only satisfies the checked
            // exception.
            throw new RuntimeException(e);
        }
        // message is appended after params, so it is always the last child.
        DocumentUtils.appendChild(document, nodeBase, "message", message);
    }

}
