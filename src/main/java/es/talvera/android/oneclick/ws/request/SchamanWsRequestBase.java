/*
 * Builds the SOAP request body shared by the concrete web-service requests and supplies their
 * default transport settings: POST, SOAP content type, both streams used, a URL taken from a
 * system property, and a fixed timeout. serialize creates a DOM envelope with Header and Body,
 * adds one ns2 element named by getMethodName, and lets the subclass fill it through
 * appendRequestBody. It then writes the tree compactly through dom4j to the caller's stream. The
 * token field must be set before serialize if a subclass's appendRequestBody reads it.
 */
package es.talvera.android.oneclick.ws.request;

import es.talvera.android.oneclick.enums.network.RequestContentType;
import es.talvera.android.oneclick.enums.network.RequestMethodType;
import es.talvera.android.oneclick.pojo.schamanws.Token;
import es.talvera.android.oneclick.util.Constants;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.dom4j.io.DOMReader;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.dom4j.tree.FlyweightProcessingInstruction;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class SchamanWsRequestBase implements SchamanWsRequest {

    /**
     * Set either through setToken or directly by subclass constructors; this class never reads it.
     */
    protected Token token;

    public void setToken(Token token) {
        this.token = token;
    }

    @Override
    public String getUrl() {
        // A value in the oneclick.ws.url system property takes precedence over the built-in
        // default endpoint.
        return System.getProperty("oneclick.ws.url", "https://203.0.113.10:8181/OneClickWs/OneClickWs");
    }

    @Override
    public boolean useInput() {
        return true;
    }

    @Override
    public boolean useOutput() {
        return true;
    }

    @Override
    public boolean useAutosignedCertificate() {
        //Debemos usar certificados autofirmado si llamamos a una URL que dice ser https
        return this.getUrl().toLowerCase().startsWith("https");
    }

    @Override
    public HashMap<String, String> getHeadersParams() {
        // null here means no extra headers are sent.
        return null;
    }

    @Override
    public RequestMethodType getMethodType() {
        return RequestMethodType.POST;
    }

    @Override
    public RequestContentType getContentType() {
        return RequestContentType.SOAP;
    }

    @Override
    public void serialize(OutputStream body) {
        try {
            //Creamos el request
            DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document xml = dBuilder.newDocument();

            Element envelope = xml.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "S:Envelope");
            xml.appendChild(envelope);
            Element header = xml.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "S:Header");
            envelope.appendChild(header);
            Element soapBody = xml.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "S:Body");
            envelope.appendChild(soapBody);

            Element nodeBase = xml.createElementNS("http://ws.web.sch.bluu/", "ns2:" + getMethodName());
            // The subclass fills the method element before it is attached to the Body, so all its
            // children are in place when the tree is written.
            appendRequestBody(xml, nodeBase);
            soapBody.appendChild(nodeBase);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            XMLWriter xmldom4jWriter = new XMLWriter(baos, OutputFormat.createCompactFormat());
            // Only the root element is written below, not the whole document, so the declaration
            // is written first as a separate processing instruction.
            FlyweightProcessingInstruction xmlDeclaration = new FlyweightProcessingInstruction("xml", "version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"");
            xmldom4jWriter.write(xmlDeclaration);
            // The DOM tree is converted to a dom4j document so that XMLWriter's compact format can
            // be applied.
            xmldom4jWriter.write(new DOMReader().read(xml).getRootElement());
            body.write(new String(baos.toByteArray()).getBytes());
            body.flush();
            // The caller's stream is closed here, so nothing can be written to it after serialize
            // returns.
            body.close();
        } catch (Throwable e) {
            // Any failure, checked or not, is rethrown as a RuntimeException carrying the original
            // message.
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    public int getTimeout() {
        return Constants.WEBSERVICE_TIMEOUT;
    }

    /**
     * Called once per serialize with the owning document and the method element; children must be
     * created from xml, since DOM rejects nodes from another document.
     */
    protected abstract void appendRequestBody(Document xml, Element nodeBase);

    /**
     * Becomes the local name of the ns2 element inside the SOAP Body.
     */
    protected abstract String getMethodName();
}
