/*
 * Parses a tutorial reply into a Tutorial made of pages, each with content text and up to three
 * buttons. parseResponse finds the namespaced tutorial element under the root, requires its code
 * and copies the optional manufacturer and model. It then passes each page child to parsePage,
 * which builds a TutoPage and adds it to the tutorial field. That field must already be created by
 * parseResponse, so parsePage is only called from there. A missing required attribute or element
 * ends parsing with WsNoTokenFoundException.
 */
package es.talvera.android.oneclick.ws.response;

import es.talvera.android.oneclick.enums.schamanws.TutoButtonActionType;
import es.talvera.android.oneclick.pojo.schamanws.TutoButton;
import es.talvera.android.oneclick.pojo.schamanws.TutoPage;
import es.talvera.android.oneclick.pojo.schamanws.Tutorial;
import es.talvera.android.oneclick.util.StringUtils;
import es.talvera.android.oneclick.ws.exception.WsNoTokenFoundException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

public class ExecuteActionTutorialResponse extends SchamanWsResponseBase {

    private Tutorial tutorial;

    public Tutorial getTutorial() {
        return tutorial;
    }

    /**
     * label and action are required, while value is optional and stays unset when blank. An action
     * text matching no TutoButtonActionType constant makes valueOf throw IllegalArgumentException.
     */
    private TutoButton parseTutoButton(Element buttonNode)
    {
        if ((!StringUtils.hasText(buttonNode.attributeValue("label"))) ||
                (!StringUtils.hasText(buttonNode.attributeValue("action"))))
            throw new WsNoTokenFoundException();

        TutoButton tutoButton = new TutoButton();
        tutoButton.setLabel(buttonNode.attributeValue("label").trim());
        tutoButton.setAction(TutoButtonActionType.valueOf(buttonNode.attributeValue("action").trim()));
        if (StringUtils.hasText(buttonNode.attributeValue("value")))
            tutoButton.setValue(buttonNode.attributeValue("value").trim());

        return tutoButton;
    }

    private void parsePage(Element pageNode) throws Throwable {
        // Every page needs a non-blank id and a content child; either one missing rejects the
        // whole reply.
        if (!StringUtils.hasText(pageNode.attributeValue("id"))) throw new WsNoTokenFoundException();
        TutoPage page = new TutoPage();
        page.setId(pageNode.attributeValue("id").trim());

        // The relative path finds content only as a direct child of this page.
        String xpathExpression = "content";
        Element contentNode = (Element) pageNode.selectSingleNode(xpathExpression);
        if (contentNode == null) throw new WsNoTokenFoundException();
        // getStringValue joins the text of the content element and all its descendants, so any
        // markup inside content is flattened to plain text.
        page.setContent(contentNode.getStringValue().trim());

        // Each button is optional and read from a buttons child; if several have the same name,
        // selectSingleNode takes the first.
        xpathExpression = "buttons/negative";
        Element negativeButtonNode = (Element) pageNode.selectSingleNode(xpathExpression);
        if (negativeButtonNode != null) page.setNegativeButton(parseTutoButton(negativeButtonNode));

        xpathExpression = "buttons/neutral";
        Element neutralButtonNode = (Element) pageNode.selectSingleNode(xpathExpression);
        if (neutralButtonNode != null) page.setNeutralButton(parseTutoButton(neutralButtonNode));

        xpathExpression = "buttons/positive";
        Element positiveButtonNode = (Element) pageNode.selectSingleNode(xpathExpression);
        if (positiveButtonNode != null) page.setPositiveButton(parseTutoButton(positiveButtonNode));

        // Pages are added in the order parseResponse visits them, which is document order.
        tutorial.addPage(page);
    }

    @Override
    protected void parseResponse(Document xml) {
        try {
            // A new Tutorial is created on every call, so parsing again drops pages from an
            // earlier parse.
            tutorial = new Tutorial();

            Map<String, String> namespaceUris = new HashMap<String, String>();
            namespaceUris.put("p", "http://www.talvera.es/schaman/oneclick/tutorial/1.0");

            // The root's name is ignored; only a tutorial element in the bound namespace directly
            // under the root is taken.
            String xpathExpression = "/*/p:tutorial";
            XPath xPath = DocumentHelper.createXPath(xpathExpression);
            xPath.setNamespaceURIs(namespaceUris);
            Element tutorialNode = (Element) xPath.selectSingleNode(xml);
            if ((tutorialNode == null) || (!StringUtils.hasText(tutorialNode.attributeValue("code"))))
                throw new WsNoTokenFoundException();
            tutorial.setCode(tutorialNode.attributeValue("code").trim());
            if (StringUtils.hasText(tutorialNode.attributeValue("manufacturer")))
                tutorial.setManufacturer(tutorialNode.attributeValue("manufacturer").trim());
            if (StringUtils.hasText(tutorialNode.attributeValue("model")))
                tutorial.setModel(tutorialNode.attributeValue("model").trim());

            xpathExpression = "page";
            List pagesNodeList = tutorialNode.selectNodes(xpathExpression);
            for (Object aPagesNodeList : pagesNodeList) {
                Element pageNode = (Element) aPagesNodeList;
                pageNode.getParent().remove(pageNode);
                parsePage(pageNode);
            }
        } catch (RuntimeException re) {
            // RuntimeExceptions, including WsNoTokenFoundException and invalid enum values, pass
            // through unchanged. The checked exceptions that parsePage's signature allows become
            // WsNoTokenFoundException.
            throw re;
        } catch (Throwable e) {
            throw new WsNoTokenFoundException();
        }


    }
}
