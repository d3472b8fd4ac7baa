package es.talvera.android.oneclick.ws.response;

import es.talvera.android.oneclick.pojo.schamanws.Token;
import es.talvera.android.oneclick.util.Base64;
import es.talvera.android.oneclick.ws.exception.WSMigrationException;
import es.talvera.android.oneclick.ws.exception.WsNoTokenFoundException;
import es.talvera.android.oneclick.ws.exception.WsResponseException;
import es.talvera.android.oneclick.ws.exception.WsTokenExpiredException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.DOMReader;

/**
 * Implementación de todos los métodos que deben estar
 * disponibles para las respuestas al servicio web Schaman 
 */
public abstract class SchamanWsResponseBase implements SchamanWsResponse {

    /** Token de autenticación obtenido en la respuesta */
    private Token token;

    /** Indica si se debe analizar o no el token en la respuesta del WS */
    private Boolean parseToken;

    /**
     * Constructor
     */
    protected SchamanWsResponseBase() {
        // A token is required and read by default; invalidateParseToken turns this off for this
        // instance only.
        this.parseToken = true;
    }

    @Override
    public void deserialize(InputStream inputStream) {

        DocumentBuilderFactory factory;
        DocumentBuilder builder;
        org.w3c.dom.Document domDocument;
        DOMReader domReader;
        Document dom4jDocumentBase, dom4jDocument;
        Node returnNode, errorNode, tokenNode;
        String errorCode, errorHeader, errorMessage;
        WsResponseException.ERROR_CODES errorCodeEnum;
        String xpathExpression;

        try {

            factory = DocumentBuilderFactory.newInstance();
            // Se rechazan las declaraciones DOCTYPE para evitar entidades externas
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            }
            catch (ParserConfigurationException pce) {
                // El parser no admite la característica; se continúa sin ella
            }
            // The same builder parses both the envelope and the decoded inner document, so both
            // get the DOCTYPE rejection when the parser supports it.
            builder = factory.newDocumentBuilder();

            domDocument = builder.parse(inputStream);

            domReader = new DOMReader();

            dom4jDocumentBase = domReader.read(domDocument);

            xpathExpression = "//return";
            // Takes the first element named return at any depth of the envelope.
            returnNode = dom4jDocumentBase.selectSingleNode(xpathExpression);
            if (returnNode == null)
            {
                throw new Throwable("No se encuentra el elemento 'return' en la respuesta");
            }

            // El contenido de 'return' es un documento XML codificado en Base64
            domDocument = builder.parse(new ByteArrayInputStream(Base64.decode(returnNode.getStringValue().trim(), 0)));

            dom4jDocument = domReader.read(domDocument);

            // An error reply is recognised by its root name and checked before the token, so error
            // replies need no token. A missing code, header or message child stays an empty
            // string.
            xpathExpression = "/error";
            errorNode = dom4jDocument.selectSingleNode(xpathExpression);
            if (errorNode != null)
            {
                errorCode = "";
                errorHeader = "";
                errorMessage = "";
                xpathExpression = "/error/code";
                errorNode = dom4jDocument.selectSingleNode(xpathExpression);
                if (errorNode != null)
                    errorCode = errorNode.getStringValue().trim();
                xpathExpression = "/error/header";
                errorNode = dom4jDocument.selectSingleNode(xpathExpression);
                if (errorNode != null)
                    errorHeader = errorNode.getStringValue().trim();
                xpathExpression = "/error/message";
                errorNode = dom4jDocument.selectSingleNode(xpathExpression);
                if (errorNode != null)
                    errorMessage = errorNode.getStringValue().trim();

                errorCodeEnum = WsResponseException.ERROR_CODES.getEnum(errorCode);

                // ERRTOK and ERRSES both map to WsTokenExpiredException, and ERRMIG has its own
                // exception. Every other code becomes WsResponseException carrying code, header
                // and message.
                if (errorCodeEnum == WsResponseException.ERROR_CODES.ERRTOK || errorCodeEnum == WsResponseException.ERROR_CODES.ERRSES)
                {
                    throw new WsTokenExpiredException();
                }
                else if (errorCodeEnum == WsResponseException.ERROR_CODES.ERRMIG)
                {
                    throw new WSMigrationException(errorCode, errorHeader, errorMessage);
                }
                else
                {
                    throw new WsResponseException(errorCode, errorHeader, errorMessage);
                }

            }

            // Se procesa el token que se haya pasado en la respuesta,
            //  siempre que no se haya invalidado
            if (parseToken()) {
                xpathExpression = "/*/token";
                tokenNode = dom4jDocument.selectSingleNode(xpathExpression);
                // The token must be a direct child of the inner root. A token holding only
                // whitespace counts as missing.
                if (tokenNode == null || "".equals(tokenNode.getStringValue().trim()))
                {
                    throw new WsNoTokenFoundException();
                }

                token = new Token();
                token.setValue(tokenNode.getStringValue().trim());
            }

            // Se procesa el resto de la respuesta
            parseResponse(dom4jDocument);

        }
        catch (RuntimeException re) {
            throw re;
        }
        catch (Throwable t) {
            // Checked exceptions are rethrown unchecked, keeping only their message. Runtime
            // exceptions, including those from parseResponse, keep their type.
            throw new RuntimeException(t.getMessage());
        }
    }

    /**
     * @return the token
     */
    @Override
    public Token getToken() {
        return token;
    }

    /**
     * Método para procesar el resto de la respuesta, una vez se haya
     *  resuelto el token de autenticación
     *
     * @param document documento de la respuesta ya decodificado
     */
    protected abstract void parseResponse(Document document);

    /**
     * Por defecto siempre se analiza el token en la respuesta al WS
     */
    @Override
    public Boolean parseToken() {
        // A null flag counts as true.
        return this.parseToken == null || this.parseToken;
    }

    /**
     * Invalida el parseo del token en una respuesta
     */
    @Override
    public void invalidateParseToken() {
        this.parseToken = false;
    }

}
