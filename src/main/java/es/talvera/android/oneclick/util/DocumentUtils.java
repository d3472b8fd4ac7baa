package es.talvera.android.oneclick.util;

import android.text.TextUtils;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.dom4j.Element;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xmlpull.v1.XmlSerializer;

/**
 * Every method is static, and abstract only prevents direct instantiation.
 */
public abstract class DocumentUtils {
	
	/**
	 * This writes the node by hand, recursively. Each element passes its children a copy of the
	 * namespaces declared on it and its ancestors, so a namespace URI is declared on the first
	 * element of each branch that uses it. Text and attribute values are escaped.
	 */
	private static String nodeToXml(List<String> namespaces, Node node){
		String xml = "";
		
		if(node instanceof Text){
			xml = TextUtils.htmlEncode(node.getNodeValue());
		} else {
			StringBuilder sb = new StringBuilder();
			
			// Apertura del tag
			sb.append("<").append(node.getNodeName());
			// Descendants in an already listed namespace get no xmlns attribute and rely on the
			// ancestor's declaration.
			if(StringUtils.hasText(node.getNamespaceURI())&& !namespaces.contains(node.getNamespaceURI())){
				namespaces.add(node.getNamespaceURI());
				sb.append(" xmlns:").append(node.getPrefix()).append("=\"").append(node.getNamespaceURI()).append("\"");
			}
			// añadimos los atributos del node
			if(node.hasAttributes()){
				for(int i = 0; i < node.getAttributes().getLength(); i++){
					Node atr = node.getAttributes().item(i);
					sb.append(" ").append(atr.getNodeName()).append("=\"").append(TextUtils.htmlEncode(atr.getNodeValue())).append("\"");
				}
			}
			// Tenemos hijos
			if(node.hasChildNodes()){
				sb.append(">");

				if(node.hasChildNodes()){
					for(int i = 0; i < node.getChildNodes().getLength(); i++){
						sb.append(nodeToXml(new ArrayList<String>(namespaces), node.getChildNodes().item(i)));
					}
				}
				
				// Cierre del tag
				sb.append("</").append(node.getNodeName()).append(">");
			} else {
				// A node with no children is written as a self-closing tag.
				sb.append("/>");
			}
			
			xml = sb.toString();
		}

		return xml;
	}
	

	public static String nodeToXml(Node node){

		// Each call starts with a fresh namespace list and prepends a UTF-8 declaration.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>" + nodeToXml(new ArrayList<String>(), node);
	}
	
	public static Boolean isNodeEmpty(Node node){
		// Returns true for null or whitespace-only text. Only the first child's text counts,
		// through getTextContent.
		return node == null || "".equals(getTextContent(node).trim());
	}
	
	public static Boolean isElementEmpty(Element element){
		// For dom4j elements, getStringValue joins the text of all descendants before the
		// whitespace test.
		return element == null || "".equals(element.getStringValue().trim());
	}

    public static void setTextContent(Document doc, org.w3c.dom.Element element, String content){
		// If StringUtils.hasText rejects the content, no text node is added and the element stays
		// empty.
		if(StringUtils.hasText(content)){
			element.appendChild(doc.createTextNode(content));
		}		
	}
	
	public static void appendChild(Document doc, org.w3c.dom.Element nodeBase, String elementName, String elementValue){
		org.w3c.dom.Element childElement = doc.createElement(elementName);
        setTextContent(doc, childElement, elementValue);
		nodeBase.appendChild(childElement);
	}
    
    /**
     * Writes one element per map entry, in map iteration order. For example, ("params", "param",
     * "name", {a=1}) gives <params><param name="a">1</param></params> after the declaration. Any
     * failure is rethrown as a RuntimeException.
     */
    public static String createXML(String rootTag, String elementTag, String keyTag, Map<String, String> values){
    	XmlSerializer serializer = Xml.newSerializer();
    	StringWriter writer = new StringWriter();
    	try {
    	    serializer.setOutput(writer);
    	    serializer.startDocument("UTF-8", true);
    	
    	    serializer.startTag("", rootTag);
    	    for(Entry<String, String> param : values.entrySet()){
        	    serializer.startTag("", elementTag);
            	serializer.attribute("", keyTag, param.getKey());
    	    	if(StringUtils.hasText(param.getValue())){
    	    		serializer.text(param.getValue());
    	    	}
    	    	serializer.endTag("", elementTag);	    	    	
    	    }
    		serializer.endTag("", rootTag);
    		serializer.endDocument();
    	    return writer.toString();
    	} catch (Exception e) {
    		throw new RuntimeException(e);
    	} 
    }
    
	
	public static String getTextContent(Node node){
		// An attribute returns its value. Any other node reads only its first child's value, so
		// later siblings and nested text are ignored. A node with no children, or whose first
		// child has no value (an element), returns "".
		return node instanceof Attr ? node.getNodeValue().trim() : node.hasChildNodes() && node.getFirstChild().getNodeValue() != null ? node.getFirstChild().getNodeValue().trim() : ""; 
	}

    public static String toString(Document doc) throws TransformerException, UnsupportedEncodingException {
		// Decoding as UTF-8 matches the ENCODING property set in toByteArray.
		return new String(toByteArray(doc),"UTF-8");
		
    }

	public static byte[] toByteArray(Document doc) throws TransformerException {
		byte[] array = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// Only the document element is passed to the transform, with indentation on.
			transformer.transform(new DOMSource(doc.getDocumentElement()), new StreamResult(baos));
			array = baos.toByteArray();
		} finally {
			if(baos != null){
				try {
					baos.close();
				} catch (IOException e) { }
			}
		}
		return array;
	}
}
