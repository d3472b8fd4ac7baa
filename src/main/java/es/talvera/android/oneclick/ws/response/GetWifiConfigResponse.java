/*
 * Turns the decoded getWifiConfig reply into a WifiConfig tree. parseResponse reads the timestamp
 * on the root's wifis element and hands each wifi element to parseWifi. parseWifi fills a Wifi
 * from its attributes and children, and hands security types, SSIDs and actions to parseSecType,
 * parseSsid and parseAction; parseAction calls parseInput for each input. Each element is detached
 * from its parent before it is parsed. The wifiConfig field is the shared result: parseResponse
 * must create it before parseWifi adds to it, and missing required data aborts everything with
 * WsNoTokenFoundException.
 */
package es.talvera.android.oneclick.ws.response;

import es.talvera.android.oneclick.enums.schamanws.ActionType;
import es.talvera.android.oneclick.enums.schamanws.InputType;
import es.talvera.android.oneclick.pojo.schamanws.Action;
import es.talvera.android.oneclick.pojo.schamanws.Input;
import es.talvera.android.oneclick.pojo.schamanws.SSID;
import es.talvera.android.oneclick.pojo.schamanws.SecType;
import es.talvera.android.oneclick.pojo.schamanws.Value;
import es.talvera.android.oneclick.pojo.schamanws.Wifi;
import es.talvera.android.oneclick.pojo.schamanws.WifiConfig;
import es.talvera.android.oneclick.util.DocumentUtils;
import es.talvera.android.oneclick.util.StringUtils;
import es.talvera.android.oneclick.ws.exception.WsNoTokenFoundException;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Respuesta a la llamada al servicio web getWifiConfig
 */
public class GetWifiConfigResponse extends SchamanWsResponseBase {
	
	/**
	 * Has no initializer, so it stays null until parseResponse runs; if parsing fails partway it
	 * keeps the wifis added so far.
	 */
	private WifiConfig wifiConfig;
	
	/**
	 * @return the wifiConfig
	 */
	public WifiConfig getWifiConfig() {
		return wifiConfig;
	}
	
	/**
	 * /*\/wifis/wifi/actions/action/inputs/input
	 * 
	 * @param inputNode
	 * @return
	 */
	private Input parseInput(Element inputNode) throws Throwable {
		       
        Input input = new Input();
        String xpathExpression;
        List valuesNodeList;
        Element valueNode, descrNode;
        Value value;
        
        // Both id and type are mandatory; a blank one aborts the whole response, not just this
        // input.
        if (!StringUtils.hasText(inputNode.attributeValue("id")) || !StringUtils.hasText(inputNode.attributeValue("type")))
        	throw new WsNoTokenFoundException();
        
        input.setId(inputNode.attributeValue("id").trim());
        // The trimmed type must match an InputType constant exactly, otherwise valueOf throws
        // IllegalArgumentException, which parseResponse rethrows unchanged.
        input.setType(InputType.valueOf(inputNode.attributeValue("type").trim()));
        
        if (StringUtils.hasText(inputNode.attributeValue("default")))
        	input.setDef(inputNode.attributeValue("default").trim());
         
        // The length attributes are optional, but a present, non-numeric value throws
        // NumberFormatException out of parseResponse rather than being skipped.
        if (StringUtils.hasText(inputNode.attributeValue("length")))
        	input.setLength(Integer.valueOf(inputNode.attributeValue("length").trim()));
        
        if (StringUtils.hasText(inputNode.attributeValue("maxlength")))
        	input.setMaxLength(Integer.valueOf(inputNode.attributeValue("maxlength").trim()));
        
        if (StringUtils.hasText(inputNode.attributeValue("minlength")))
        	input.setMinLength(Integer.valueOf(inputNode.attributeValue("minlength").trim()));
        
    	xpathExpression = "description";
		descrNode = (Element) inputNode.selectSingleNode(xpathExpression);
		// Unlike the attributes above, the description child is mandatory and must not be empty.
		if (DocumentUtils.isElementEmpty(descrNode))
			throw new WsNoTokenFoundException();
		input.setDescr(descrNode.getStringValue().trim());
        		
        xpathExpression = "values/value";
        valuesNodeList = inputNode.selectNodes(xpathExpression);
        for (Iterator iterator = valuesNodeList.iterator(); iterator.hasNext();) {
            
        	valueNode = (Element) iterator.next();
        	// Detaching only cuts the value from its list; the element keeps its own text and
        	// attributes, which are read next.
        	valueNode.getParent().remove(valueNode); 
            value = new Value();
            
            if (DocumentUtils.isElementEmpty(valueNode))
    			throw new WsNoTokenFoundException();
            value.setValue(valueNode.getStringValue().trim());
    		
            // With no label the value text doubles as the label, e.g. a value "WPA2" without a
            // label attribute is shown as "WPA2".
            if (StringUtils.hasText(valueNode.attributeValue("label")))
            	value.setLabel(valueNode.attributeValue("label").trim());
            else
            	value.setLabel(value.getValue());
            
            input.addValue(value);
        }
        
		return input;               
	}
	
	/**
	 * /*\/wifis/wifi/actions/action
	 * 
	 * @param actionNode
	 * @return
	 */
	private Action parseAction(Element actionNode) throws Throwable {
		       
        Action action = new Action();
        String xpathExpression;
        Element inputNode, descrNode, warningNode, errorNode, resultNode;
        List inputsNodeList;
        
        // Same rule as for inputs: blank id or type aborts the response, and an unknown ActionType
        // name throws IllegalArgumentException.
        if (!StringUtils.hasText(actionNode.attributeValue("id")) || !StringUtils.hasText(actionNode.attributeValue("type")))
        	throw new WsNoTokenFoundException();
        
        action.setId(actionNode.attributeValue("id").trim());
        action.setType(ActionType.valueOf(actionNode.attributeValue("type").trim()));
        
        if (StringUtils.hasText(actionNode.attributeValue("mac")))
        	action.setMac(actionNode.attributeValue("mac").trim());
         
    	xpathExpression = "description";
		descrNode = (Element) actionNode.selectSingleNode(xpathExpression);
		if (DocumentUtils.isElementEmpty(descrNode))
			throw new WsNoTokenFoundException();
		action.setDescr(descrNode.getStringValue().trim());
		
    	xpathExpression = "warningmsg";
		warningNode = (Element) actionNode.selectSingleNode(xpathExpression);
		// The warning, error and result messages are optional; an absent or empty element leaves
		// the field unset.
		if (!DocumentUtils.isElementEmpty(warningNode))
			action.setWarningMsg(warningNode.getStringValue().trim());
		
    	xpathExpression = "errormsg";
		errorNode = (Element) actionNode.selectSingleNode(xpathExpression);
		if (!DocumentUtils.isElementEmpty(errorNode))
			action.setErrorMsg(errorNode.getStringValue().trim());
		
    	xpathExpression = "resultmsg";
		resultNode = (Element) actionNode.selectSingleNode(xpathExpression);
		if (!DocumentUtils.isElementEmpty(resultNode))
			action.setResultMsg(resultNode.getStringValue().trim());
		
        xpathExpression = "inputs/input";
        inputsNodeList = actionNode.selectNodes(xpathExpression);
        for (Iterator iterator = inputsNodeList.iterator(); iterator.hasNext();) {
            
        	inputNode = (Element) iterator.next();
        	// Inputs are added in document order, and any failure inside parseInput aborts the
        	// whole response.
        	inputNode.getParent().remove(inputNode); 
            action.addInput(parseInput(inputNode));
        }
        
        String waitXpathExpression = "wait";
		Element waitNode = (Element) actionNode.selectSingleNode(waitXpathExpression);
		// An empty wait is skipped, and non-numeric text is swallowed; e.g. "30" sets 30 while
		// "abc" leaves wait unset.
		if (!DocumentUtils.isElementEmpty(waitNode)) {
			try {
				action.setWait(Integer.valueOf(waitNode.getStringValue().trim()));
			}
			catch (NumberFormatException nfe) {
				// Se ignora el valor del campo wait
			}
		}
        
		return action;               
	}
	
	/**
	 * /*\/wifis/wifi/ssids/ssid
	 * 
	 * @param band no puede ser null
	 * @param ssidNode no puede ser null
	 * @return
	 */
	private SSID parseSsid(String band, Element ssidNode) throws Throwable {
		       
        SSID ssid = new SSID();
        
        // All five named attributes need text, while password only has to exist; its content is
        // checked below against the sectype.
        if (!StringUtils.hasText(ssidNode.attributeValue("id")) || !StringUtils.hasText(ssidNode.attributeValue("bssid")) || !StringUtils.hasText(ssidNode.attributeValue("ssid")) || 
        		!StringUtils.hasText(ssidNode.attributeValue("enabled")) || !StringUtils.hasText(ssidNode.attributeValue("sectype")) || ssidNode.attribute("password") == null)
        	throw new WsNoTokenFoundException();
        
        ssid.setId(Integer.valueOf(ssidNode.attributeValue("id").trim()));
        // Prefixes the id with the wifi band, e.g. band "B1" and id 3 give "B1-3", so equal ids on
        // different bands differ.
        ssid.setUniqueId(band + "-" + ssid.getId());
        ssid.setBssid(ssidNode.attributeValue("bssid").trim());
        ssid.setSsid(ssidNode.attributeValue("ssid").trim());
        // Boolean.valueOf gives true only for "true" in any letter case; any other text, such as
        // "1" or "yes", gives false.
        ssid.setEnabled(Boolean.valueOf(ssidNode.attributeValue("enabled").trim()));
        ssid.setSecType(ssidNode.attributeValue("sectype").trim());
        // En el caso de las SSIDs de tipo abierta, el campo 'password' puede estar vacío
        if (!"abierta".equalsIgnoreCase(ssid.getSecType()) && !StringUtils.hasText(ssidNode.attributeValue("password").trim()))
        	throw new WsNoTokenFoundException();
        ssid.setPasswd(ssidNode.attributeValue("password").trim());
            		
		return ssid;               
	}
	
	/**
	 * /*\/wifis/wifi/sectypes/sectype
	 * 
	 * @param sectTypeNode
	 * @return
	 */
	private SecType parseSecType(Element sectTypeNode) {
		       
		SecType secType = new SecType();
        
        // The method declares no checked exceptions, so WsNoTokenFoundException is unchecked; the
        // element text is the type name and must not be empty.
        if (DocumentUtils.isElementEmpty(sectTypeNode))
			throw new WsNoTokenFoundException();
		secType.setName(sectTypeNode.getStringValue().trim());
		
        // Password length limits are optional; a present, non-numeric value throws
        // NumberFormatException.
        if (StringUtils.hasText(sectTypeNode.attributeValue("pwdmaxlength")))
        	secType.setMaxLength(Integer.valueOf(sectTypeNode.attributeValue("pwdmaxlength").trim()));
        
        if (StringUtils.hasText(sectTypeNode.attributeValue("pwdminlength")))
        	secType.setMinLength(Integer.valueOf(sectTypeNode.attributeValue("pwdminlength").trim()));
        
        if (StringUtils.hasText(sectTypeNode.attributeValue("pwdlength")))
        	secType.setLength(Integer.valueOf(sectTypeNode.attributeValue("pwdlength").trim()));
            		
		return secType;               
	}
	
	/**
	 * /*\/wifis/wifi
	 * 
	 * @param wifiNode
	 */
	private void parseWifi(Element wifiNode) throws Throwable {
		       
        Wifi wifi = new Wifi();
        String xpathExpression;
        Element channelNode, secReadableNode, pwdRedeableNode, ssidsNode;
        List secTypesNodeList, ssidsNodeList, actionsNodeList;
        Element secTypeNode, ssidNode, actionNode;
        
        // mac, enabled and band are mandatory; band must be set before the SSIDs are parsed, since
        // their unique ids use it.
        if (!StringUtils.hasText(wifiNode.attributeValue("mac")) || !StringUtils.hasText(wifiNode.attributeValue("enabled")) || !StringUtils.hasText(wifiNode.attributeValue("band")))
        	throw new WsNoTokenFoundException();
        
        wifi.setMac(wifiNode.attributeValue("mac").trim());
        wifi.setEnabled(Boolean.valueOf(wifiNode.attributeValue("enabled").trim()));
        wifi.setBand(wifiNode.attributeValue("band").trim());
         
    	xpathExpression = "channel";
		channelNode = (Element) wifiNode.selectSingleNode(xpathExpression);
		if (DocumentUtils.isElementEmpty(channelNode))
			throw new WsNoTokenFoundException();
		
		// The channel element must be non-empty, but non-numeric text falls back to channel 0
		// instead of failing.
		try {
			wifi.setChannel(Integer.valueOf(channelNode.getStringValue().trim()));
		}
		catch (NumberFormatException nfe) {
			wifi.setChannel(0);
		}
		
    	xpathExpression = "secreadable";
		secReadableNode = (Element) wifiNode.selectSingleNode(xpathExpression);
		if (DocumentUtils.isElementEmpty(secReadableNode))
			throw new WsNoTokenFoundException();
		// Both readability flags are mandatory elements and are parsed like enabled: only "true"
		// in any case counts as true.
		wifi.setSecReadable(Boolean.valueOf(secReadableNode.getStringValue().trim()));
		
    	xpathExpression = "pwdreadable";
		pwdRedeableNode = (Element) wifiNode.selectSingleNode(xpathExpression);
		if (DocumentUtils.isElementEmpty(pwdRedeableNode))
			throw new WsNoTokenFoundException();
		wifi.setPasswdRedeable(Boolean.valueOf(pwdRedeableNode.getStringValue().trim()));
		
        xpathExpression = "sectypes/sectype";
		secTypesNodeList = wifiNode.selectNodes(xpathExpression);
		for (Iterator iterator = secTypesNodeList.iterator(); iterator.hasNext();) {
            
			secTypeNode = (Element) iterator.next();
			secTypeNode.getParent().remove(secTypeNode); 
        	wifi.addSectType(parseSecType(secTypeNode));
        }
		
    	xpathExpression = "ssids";
    	ssidsNode = (Element) wifiNode.selectSingleNode(xpathExpression);
		// The ssids element and its max attribute are required even when it holds no ssid
		// children.
		if (ssidsNode == null || !StringUtils.hasText(ssidsNode.attributeValue("max")))
			throw new WsNoTokenFoundException();
		wifi.setMaxSsids(Integer.valueOf(ssidsNode.attributeValue("max").trim()));
		
        xpathExpression = "ssids/ssid";
		ssidsNodeList = wifiNode.selectNodes(xpathExpression);
		for (Iterator iterator = ssidsNodeList.iterator(); iterator.hasNext();) {
            
			ssidNode = (Element) iterator.next();
			ssidNode.getParent().remove(ssidNode); 
        	// Passes the band already stored on the wifi, so each SSID's unique id is prefixed
        	// with it.
        	wifi.addSsid(parseSsid(wifi.getBand(), ssidNode));
        }
		
        xpathExpression = "actions/action";
		actionsNodeList = wifiNode.selectNodes(xpathExpression);
		for (Iterator iterator = actionsNodeList.iterator(); iterator.hasNext();) {
            
			actionNode = (Element) iterator.next();
			actionNode.getParent().remove(actionNode); 
        	wifi.addAction(parseAction(actionNode));
        }
		
		// Se añade el wifi ya con todos sus campos
		wifiConfig.addWifi(wifi);
	}
	
	/**
	 * Called by the base class once the token has been handled; it always starts from a fresh
	 * WifiConfig.
	 */
	@Override
	protected void parseResponse(Document document) {
		
		String xpathExpression;
		Element wifisNode, wifiNode;
		List wifisNodeList;
		
        try {
            
        	wifiConfig = new WifiConfig();
            
    		// Se procesa la respuesta
    		xpathExpression = "/*/wifis";
    	    wifisNode = (Element) document.selectSingleNode(xpathExpression);
    		if (wifisNode == null || !StringUtils.hasText(wifisNode.attributeValue("timestamp")))
    			throw new WsNoTokenFoundException();
    		// The pattern is two-digit day, month and year, then 24-hour time; text that does not
    		// match throws ParseException, which the Throwable catch maps to
    		// WsNoTokenFoundException.
    		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy HH:mm:ss");
    		wifiConfig.setTimestamp(sdf.parse(wifisNode.attributeValue("timestamp").trim()));
    			
            // Se procesan todas las redes wifi disponibles
            xpathExpression = "/*/wifis/wifi";
            // No wifi elements at all is accepted and leaves an empty config.
            wifisNodeList = document.selectNodes(xpathExpression);
            for (Iterator iterator = wifisNodeList.iterator(); iterator.hasNext();) {
                
            	wifiNode =  (Element) iterator.next();
            	// After detaching, the wifi's children are still read through paths relative to
            	// the wifi node, which need no document.
            	wifiNode.getParent().remove(wifiNode);
            	parseWifi(wifiNode);
            }
          
        }
        catch (RuntimeException re) {
            // Runtime exceptions pass through unchanged. These include WsNoTokenFoundException
            // from the helpers, NumberFormatException from bad numbers and
            // IllegalArgumentException from unknown enum names.
            throw re;
        }
        catch (Throwable t) {
            // Only checked failures, such as the timestamp ParseException, reach here and are
            // reported as WsNoTokenFoundException.
            throw new WsNoTokenFoundException();
        }
	}
	
}
