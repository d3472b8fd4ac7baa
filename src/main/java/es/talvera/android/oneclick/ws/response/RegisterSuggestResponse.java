package es.talvera.android.oneclick.ws.response;

import es.talvera.android.oneclick.ws.exception.WsNoTokenFoundException;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Respuesta a la llamada al servicio web de registro de sugerencias
 */
public class RegisterSuggestResponse extends SchamanWsResponseBase {
	
	private String okmessage;
	
	public String getOkmessage() {
		return okmessage;
	}

	public void setOkmessage(String okmessage) {
		this.okmessage = okmessage;
	}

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
    		// The okmessage element must exist, but its text may be empty.
    		okmessage = okmessageNode.getStringValue().trim();
          
        }
        catch (RuntimeException re) {
            throw re;
        }
        catch (Throwable t) {
            throw new WsNoTokenFoundException();
        }
	}
	
	/**
	 * En RegisterSuggest no se genera ningún token nuevo
	 * 
	 * @return
	 */
	@Override
	public Boolean parseToken() {
		// Always false, so deserialize neither requires nor stores a token and getToken stays
		// null. invalidateParseToken changes nothing here.
		return false;
	}

}
