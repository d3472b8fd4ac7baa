/*
 * Describes a getPlatformVersion call that sends no token, only device and app details. The
 * constructor gathers those details once into a map. appendRequestBody turns the map into a small
 * XML document, Base64-encodes its UTF-8 bytes and adds the result as the text of a
 * smartphoneparams element. createResponse returns a GetPlatformVersionResponse.
 */
package es.talvera.android.oneclick.ws.request;

import android.content.Context;
import android.os.Build;

import es.talvera.android.oneclick.util.DocumentUtils;
import es.talvera.android.oneclick.util.ManifestUtils;
import es.talvera.android.oneclick.ws.listener.WebServiceListener;
import es.talvera.android.oneclick.ws.response.GetPlatformVersionResponse;
import es.talvera.android.oneclick.ws.response.WsResponse;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetPlatformVersionRequest extends SchamanWsRequestBase {

    public static final String METHOD_NAME = "getPlatformVersion";

    private Map<String, String> mobileParams;
    private WebServiceListener listener;

    public GetPlatformVersionRequest(Context context, WebServiceListener listener) {
        super();
        this.listener = listener;
        // Details are read from the Context during construction; the Context itself is not kept.
        this.mobileParams = generateParams(context);
    }

    @Override
    public WsResponse createResponse() {
        return new GetPlatformVersionResponse();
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
        // The IMSI entry is always the fixed text unknown, never a value read from the device.
        mobileParams.put("par_sim_imsi", "unknown");
        mobileParams.put("par_dev_os", "android");
        mobileParams.put("par_dev_osversion", Build.VERSION.RELEASE);
        mobileParams.put("par_dev_app", ManifestUtils.getApplicationName(context));
        // Passes an empty string as the second argument, whereas RegisterSuggestRequest and
        // RegisterSurveyRequest pass null.
        mobileParams.put("par_dev_appversion", ManifestUtils.getApplicationVersion(context, ""));
        mobileParams.put("par_dev_manufacturer", Build.MANUFACTURER);
        mobileParams.put("par_dev_model", Build.MODEL);
        return mobileParams;
    }

    @Override
    protected void appendRequestBody(Document document, Element nodeBase) {
        try {
            String mobileParamsString = DocumentUtils.createXML("mobileparams", "param", "id", mobileParams);
            // Base64 makes the nested XML a single text value, so its tags are not parsed as part
            // of the outer request; decoding the Base64 output as UTF-8 loses nothing because it
            // is plain ASCII.
            DocumentUtils.appendChild(document, nodeBase, "smartphoneparams", new String(Base64.encodeBase64(mobileParamsString.getBytes("UTF-8")), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this wrap exists only to satisfy the
            // checked exception.
            throw new RuntimeException(e);
        }
    }

}
