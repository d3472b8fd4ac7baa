/*
 * Builds the startDiagnosis SOAP request. The constructor captures the token, the listener and a
 * map of device and app details. appendRequestBody later writes the token's identifier type,
 * identifier value and value as child elements, followed by the device map rendered as XML and
 * Base64-encoded. The device details are gathered once at construction, so they reflect the device
 * state at that moment.
 */
package es.talvera.android.oneclick.ws.request;

import android.content.Context;
import android.os.Build;

import es.talvera.android.oneclick.pojo.schamanws.Token;
import es.talvera.android.oneclick.util.DocumentUtils;
import es.talvera.android.oneclick.util.ManifestUtils;
import es.talvera.android.oneclick.ws.listener.WebServiceListener;
import es.talvera.android.oneclick.ws.response.StartDiagnosisResponse;
import es.talvera.android.oneclick.ws.response.WsResponse;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StartDiagnosisRequest extends SchamanWsRequestBase {

    public static final String METHOD_NAME = "startDiagnosis";

    private WebServiceListener listener;

    private Map<String, String> mobileParams;

    public StartDiagnosisRequest(Context context, Token token, WebServiceListener listener) {
        this.token = token;
        this.listener = listener;
        // Details are collected here so that the Context itself is not kept by the request.
        this.mobileParams = this.generateParams(context);
    }

    @Override
    public WsResponse createResponse() {
        return new StartDiagnosisResponse();
    }

    @Override
    public WebServiceListener getListener() {
        return this.listener;
    }

    @Override
    protected String getMethodName() {
        return METHOD_NAME;
    }

    private Map<String, String> generateParams(Context context) {
        Map<String, String> mobileParams = new HashMap<String, String>();
        mobileParams.put("app_version", ManifestUtils.getApplicationVersion(context, null));
        mobileParams.put("dispositivo_fabricante", Build.MANUFACTURER);
        mobileParams.put("dispositivo_modelo", Build.MODEL);
        mobileParams.put("dispositivo_os", "android");
        mobileParams.put("dispositivo_versionos", Build.VERSION.RELEASE);
        // IMSI and IMEI are always sent as the fixed text unknown, and deep links are always
        // declared as accepted.
        mobileParams.put("sim_imsi", "unknown");
        mobileParams.put("red_imei", "unknown");
        mobileParams.put("acepta_deeplink", "true");
        return mobileParams;
    }

    @Override
    protected void appendRequestBody(Document xml, Element nodeBase) {
        //idfType
        Element idfType = xml.createElement("idfType");

        //Ponemos el tipo de identificador del token
        DocumentUtils.setTextContent(xml, idfType, token.getIdType().toString());

        // token must be non-null; with a null token serialize fails, and the base class rethrows
        // that failure as a RuntimeException.
        nodeBase.appendChild(idfType);

        //idfValue
        Element idfValue = xml.createElement("idfValue");


        //Ponemos el valor del identificador
        DocumentUtils.setTextContent(xml, idfValue, token.getIdValue());

        nodeBase.appendChild(idfValue);

        //token

        Element tokenNode = xml.createElement("token");

        //Ponemos el token
        DocumentUtils.setTextContent(xml, tokenNode, token.getValue());

        nodeBase.appendChild(tokenNode);

        // TODO Gestiona exceptions correctamente
        try {
            String mobileparamsXml = DocumentUtils.createXML("mobileparams", "param", "id", mobileParams);

            // The nested XML is taken as UTF-8 bytes and Base64-encoded, and the ASCII result is
            // turned back into text. The whole parameter document therefore travels as one text
            // value in mobParams rather than as child elements.
            DocumentUtils.appendChild(xml, nodeBase, "mobParams", new String(Base64.encodeBase64(mobileparamsXml.getBytes("UTF-8")), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Every JVM supports UTF-8, so this branch is not expected to run; wrapping it keeps
            // the method free of checked exceptions.
            throw new RuntimeException(e);
        }
    }
}
