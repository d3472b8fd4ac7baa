/*
 * Parses the platform version reply into a Version holding downloadable components, a samsungkey
 * text, an expiration date, an app status and an optional message. parseResponse reads these from
 * fixed children of the root in that order. parseComponent adds each component to the version
 * field created at the start of the parse, so it must only be called from there. This response is
 * also the one here whose parseToken answers false. Any missing required part ends parsing with
 * WsNoTokenFoundException.
 */
package es.talvera.android.oneclick.ws.response;

import es.talvera.android.oneclick.enums.schamanws.AppStatus;
import es.talvera.android.oneclick.enums.schamanws.ComponentDownloadType;
import es.talvera.android.oneclick.pojo.schamanws.Component;
import es.talvera.android.oneclick.pojo.schamanws.Version;
import es.talvera.android.oneclick.util.DocumentUtils;
import es.talvera.android.oneclick.util.StringUtils;
import es.talvera.android.oneclick.ws.exception.WsNoTokenFoundException;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class GetPlatformVersionResponse extends SchamanWsResponseBase {

    private Version version;

    public Version getVersion() {
        return version;
    }

    @Override
    public Boolean parseToken() {
        return false;
    }

    private void parseComponent(Element componentNode) {
        // All four attributes are required. Unlike the other parsers here, the values are stored
        // untrimmed, so any surrounding spaces stay in the Component.
        if (!StringUtils.hasText(componentNode.attributeValue("id")) ||
                !StringUtils.hasText(componentNode.attributeValue("version")) ||
                !StringUtils.hasText(componentNode.attributeValue("url")) ||
                !StringUtils.hasText(componentNode.attributeValue("download"))
                )
            throw new WsNoTokenFoundException();

        Component component = new Component();
        component.setId(componentNode.attributeValue("id"));
        component.setVersion(componentNode.attributeValue("version"));
        component.setUrl(componentNode.attributeValue("url"));
        // download must exactly match a ComponentDownloadType constant name; otherwise valueOf
        // throws IllegalArgumentException, which propagates unmapped.
        component.setDownloadType(ComponentDownloadType.valueOf(componentNode.attributeValue("download")));

        version.addComponent(component);
    }

    @Override
    protected void parseResponse(Document xml) {
        String xpathExpression;
        //Procesamos los componentes
        version = new Version();
        xpathExpression = "/*/components";
        Element componentsNode = (Element) xml.selectSingleNode(xpathExpression);
        // components must exist but may be empty; an empty element yields a Version with no
        // components.
        if (componentsNode == null) {
            throw new WsNoTokenFoundException();
        }

        //Obtenemos la lista de <component> del documento
        xpathExpression = "/*/components/component";
        // Only component elements directly inside components are read, in document order.
        List componentesNodeList = xml.selectNodes(xpathExpression);
        for (Object aComponentesNodeList : componentesNodeList) {
            Element componentNode = (Element) aComponentesNodeList;
            parseComponent(componentNode);
        }

        xpathExpression = "/*/samsungkey";
        Element samsungKeyNode = (Element) xml.selectSingleNode(xpathExpression);
        // samsungkey is required, and an empty element rejects the reply the same way as a missing
        // one.
        if (DocumentUtils.isElementEmpty(samsungKeyNode)) {
            throw new WsNoTokenFoundException();
        }
        version.setSamsungKey(samsungKeyNode.getStringValue().trim());
        //Procesamos el elemento expirationdate
        xpathExpression = "/*/expirationdate";
        Element expirationDateNode = (Element) xml.selectSingleNode(xpathExpression);
        if (DocumentUtils.isElementEmpty(expirationDateNode)) {
            throw new WsNoTokenFoundException();
        }
        // The text is trimmed before the hyphen test, so surrounding whitespace does not affect
        // which pattern is chosen.
        String expirationDateString = expirationDateNode.getStringValue().trim();
        //Formato DD-MM-YYYY si la fecha lleva guiones, si no DD/MM/YYYY
        version.setExpirationDate(expirationDateString, expirationDateString.contains("-") ? "dd-MM-yyyy" : "dd/MM/yyyy");

        //Procesamos el estado de la app
        xpathExpression = "/*/appstatus";
        Element appStatusNode = (Element) xml.selectSingleNode(xpathExpression);
        if (DocumentUtils.isElementEmpty(appStatusNode)) {
            throw new WsNoTokenFoundException();
        }

        // After trimming, the appstatus text must match an AppStatus constant name exactly, case
        // included, or valueOf throws IllegalArgumentException.
        version.setAppStatus(AppStatus.valueOf(appStatusNode.getStringValue().trim()));

        //Procesamos el mensaje si esta presente
        xpathExpression = "/*/message";
        Element messageNode = (Element) xml.selectSingleNode(xpathExpression);
        // message is the only optional part; when it is absent or empty, the version's message is
        // left unset.
        if (!DocumentUtils.isElementEmpty(messageNode)) {
            version.setMessage(messageNode.getStringValue().trim());
        }
    }
}
