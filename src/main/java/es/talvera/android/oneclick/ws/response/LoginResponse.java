package es.talvera.android.oneclick.ws.response;

import es.talvera.android.oneclick.enums.loginws.UserLoginServiceType;
import es.talvera.android.oneclick.pojo.loginws.UserLoginService;
import es.talvera.android.oneclick.util.DocumentUtils;
import es.talvera.android.oneclick.util.StringUtils;
import es.talvera.android.oneclick.ws.exception.WsNoTokenFoundException;
import es.talvera.android.oneclick.ws.exception.WsResponseException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Respuesta a la llamada al servicio web de login
 */
public class LoginResponse extends SchamanWsResponseBase {
	
	private List<UserLoginService> userLoginServices;
	/**
	 * Only stored by the constructor and returned by its getter; parsing never reads it.
	 */
	private Boolean withGoogleAnalytics;
	
	/**
	 * Constructor
	 */
	public LoginResponse(Boolean withGoogleAnalytics) {
		this.withGoogleAnalytics = withGoogleAnalytics;
	}

	/**
	 * @return the userLoginServices
	 */
	public List<UserLoginService> getUserLoginServices() {
		return userLoginServices;
	}

	/**
	 * @return the withGoogleAnalytics
	 */
	public Boolean getWithGoogleAnalytics() {
		return withGoogleAnalytics;
	}

	/**
	 * /*\/services/service
	 * 
	 * @param serviceNode
	 */
	private void parseService(Element serviceNode) throws Throwable {
		       
        // A service needs non-empty text, which becomes its descriptor, plus id and type
        // attributes; one without them is skipped. An unknown type name makes valueOf throw
        // IllegalArgumentException.
        UserLoginService userLoginService = new UserLoginService();
        
        if (DocumentUtils.isElementEmpty(serviceNode) || !StringUtils.hasText(serviceNode.attributeValue("id")) || !StringUtils.hasText(serviceNode.attributeValue("type")))
        	return;
        
        userLoginService.setId(serviceNode.attributeValue("id").trim());
        userLoginService.setType(UserLoginServiceType.valueOf(serviceNode.attributeValue("type").trim()));
        userLoginService.setDescriptor(serviceNode.getStringValue().trim());
            		
		userLoginServices.add(userLoginService);               
	}
	
	@Override
	protected void parseResponse(Document document) {
		
		String xpathExpression;
		Element serviceNode;
        Element servicesNode;
        List servicesNodeList;
		
        try {
            
        	// Replaced on each parse, so services from an earlier response are not kept.
        	userLoginServices = new ArrayList<>();
    		
    		// Se procesa la respuesta
      	    xpathExpression = "/*/services";
      	    servicesNode = (Element) document.selectSingleNode(xpathExpression);
      		if (servicesNode == null)
      			throw new WsNoTokenFoundException();
      		
            // Se procesan todos los servicios de login disponibles
            xpathExpression = "/*/services/service";
    		servicesNodeList = document.selectNodes(xpathExpression);
    		for (Iterator iterator = servicesNodeList.iterator(); iterator.hasNext();) {
                
    			serviceNode = (Element) iterator.next();
            	// A service lacking its id, type or text is skipped, so the empty check below
            	// fires when no service is valid. Unlike the other parsers, service nodes are not
            	// detached.
            	parseService(serviceNode);
            }
            
            // Al menos debe haber uno válido
            if (userLoginServices.isEmpty())
            	throw new WsResponseException(WsResponseException.ERROR_CODES.ERRWSL.name(), null, null);
          
        }
        catch (WsResponseException wre) {
            // The ERRWSL error raised above must reach the caller as it is, not as
            // WsNoTokenFoundException.
            throw wre;
        }
        catch (RuntimeException re) {
            throw re;
        }
        catch (Throwable t) {
            throw new WsNoTokenFoundException();
        }
	}

}
