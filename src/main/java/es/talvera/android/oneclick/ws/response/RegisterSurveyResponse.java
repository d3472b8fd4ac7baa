/*
 * Reads the text of the okmessage child of the decoded reply's root into okmessage, failing with
 * WsNoTokenFoundException when that element is absent.
 */
package es.talvera.android.oneclick.ws.response;

import es.talvera.android.oneclick.ws.exception.WsNoTokenFoundException;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Respuesta a la llamada al servicio web de registro de encuestas
 */
public class RegisterSurveyResponse extends SchamanWsResponseBase {
	
	private String okmessage;
	
	public String getOkmessage() {
		return okmessage;
	}

	public void setOkmessage(String okmessage) {
		this.okmessage = okmessage;
	}

	/**
	 * parseToken is not overridden, so the base class still requires a token before this runs
	 * unless invalidateParseToken was called.
	 */
	@Override
	protected void parseResponse(Document document) {
		
		Element okmessageNode;
		String xpathExpression;
		
        try {
    		// Se procesa la respuesta
    	    xpathExpression = "/*/okmessage";
    		okmessageNode = (Element) document.selectSingleNode(xpathExpression);
    		if (okmessageNode == null)
    			throw new WsNoTokenFoundException();
    		// An empty okmessage element is accepted and yields an empty string.
    		okmessage = okmessageNode.getStringValue().trim();
          
        }
        catch (RuntimeException re) {
            throw re;
        }
        catch (Throwable t) {
            throw new WsNoTokenFoundException();
        }
	}

}
