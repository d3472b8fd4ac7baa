/*
 * Describes a doLogin call that carries no token. The user name and password are added as plain
 * child elements, followed by a Base64-encoded XML block holding the application name.
 * withGoogleAnalytics is stored only so it can be passed to the LoginResponse that createResponse
 * builds and read back through its getter.
 */
package es.talvera.android.oneclick.ws.request;

import android.content.Context;

import es.talvera.android.oneclick.util.DocumentUtils;
import es.talvera.android.oneclick.util.ManifestUtils;
import es.talvera.android.oneclick.ws.listener.WebServiceListener;
import es.talvera.android.oneclick.ws.response.LoginResponse;
import es.talvera.android.oneclick.ws.response.WsResponse;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoginRequest extends SchamanWsRequestBase {

    public static final String METHOD_NAME = "doLogin";

    private String user;
    private String passwd;
    private Map<String, String> mobileParams;
    private WebServiceListener listener;
    /**
     * A boxed Boolean, so it may be null; it is passed to LoginResponse unchanged.
     */
    private Boolean withGoogleAnalytics;

    public LoginRequest(Context context, String user, String passwd, WebServiceListener listener, Boolean withGoogleAnalytics) {
        super();
        this.user = user;
        this.passwd = passwd;
        this.listener = listener;
        // The parameter map is built from the Context here; the Context is not stored afterwards.
        this.mobileParams = generateParams(context);
        this.withGoogleAnalytics = withGoogleAnalytics;
    }

    public Boolean getWithGoogleAnalytics() {
        return withGoogleAnalytics;
    }

    @Override
    public WsResponse createResponse() {
        return new LoginResponse(withGoogleAnalytics);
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
        // Only the application name goes into the login parameters, a smaller set than
        // GetPlatformVersionRequest sends.
        mobileParams.put("par_dev_app", ManifestUtils.getApplicationName(context));
        return mobileParams;
    }

    @Override
    protected void appendRequestBody(Document document, Element nodeBase) {
        // user comes before password, and both come before smartphoneparams in the body.
        DocumentUtils.appendChild(document, nodeBase, "user", user);
        DocumentUtils.appendChild(document, nodeBase, "password", passwd);
        try {
            String mobileParamsString = DocumentUtils.createXML("mobileparams", "param", "id", mobileParams);
            // As in GetPlatformVersionRequest, the nested XML is sent as the Base64 text of its
            // UTF-8 bytes so it travels as one text value.
            DocumentUtils.appendChild(document, nodeBase, "smartphoneparams", new String(Base64.encodeBase64(mobileParamsString.getBytes("UTF-8")), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required on every Java platform, so this branch only satisfies the
            // checked exception.
            throw new RuntimeException(e);
        }
    }

}
