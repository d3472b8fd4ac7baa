/*
 * Parses the reply to an action or configuration call by reading the single activity element under
 * the document root and copying its six attributes, trimmed, into fields. All six must be present
 * and non-blank, and acttype must name an ActionType constant; otherwise parsing ends in an
 * exception. The wait value never comes from the reply, only from the constructor or the setter.
 */
package es.talvera.android.oneclick.ws.response;

import es.talvera.android.oneclick.enums.schamanws.ActionType;
import es.talvera.android.oneclick.util.StringUtils;
import es.talvera.android.oneclick.ws.exception.WsNoTokenFoundException;

import org.dom4j.Document;
import org.dom4j.Element;

public class ExecuteActionButtonOrConfigResponse extends SchamanWsResponseBase {

    private Boolean complete;

    private String clientId;

    private String type;

    private String actId;

    private ActionType actionType;

    private String mac;

    /**
     * Set by the caller at construction; parseResponse never changes it.
     */
    private Integer wait;

    public ExecuteActionButtonOrConfigResponse(Integer wait) {
        this.wait = wait;
    }

    public Boolean getComplete() {
        return complete;
    }

    public void setComplete(Boolean complete) {
        this.complete = complete;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getActId() {
        return actId;
    }

    public void setActId(String actId) {
        this.actId = actId;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public Integer getWait() {
        return wait;
    }

    public void setWait(Integer wait) {
        this.wait = wait;
    }

    @Override
    protected void parseResponse(Document xml) {
        try {
            // Matches activity as a direct child of the root element, whatever the root is named.
            String xpathExpression = "/*/activity";
            Element activityNode = (Element) xml.selectSingleNode(xpathExpression);
            // Every attribute is checked before any is assigned, so a missing or blank attribute
            // leaves all fields unset.
            if ((activityNode == null) ||
                    (!StringUtils.hasText(activityNode.attributeValue("complete"))) ||
                    (!StringUtils.hasText(activityNode.attributeValue("clientid"))) ||
                    (!StringUtils.hasText(activityNode.attributeValue("type"))) ||
                    (!StringUtils.hasText(activityNode.attributeValue("actid"))) ||
                    (!StringUtils.hasText(activityNode.attributeValue("acttype"))) ||
                    (!StringUtils.hasText(activityNode.attributeValue("mac"))))
                throw new WsNoTokenFoundException();
            // Boolean.valueOf yields true only for the text true, in any case; any other text,
            // such as yes or 1, becomes false.
            this.complete = Boolean.valueOf(activityNode.attributeValue("complete").trim());
            this.clientId = activityNode.attributeValue("clientid").trim();
            this.type = activityNode.attributeValue("type").trim();
            this.actId = activityNode.attributeValue("actid").trim();
            // An unknown acttype makes valueOf throw IllegalArgumentException after the earlier
            // fields are already set. It is rethrown unchanged below.
            this.actionType = ActionType.valueOf(activityNode.attributeValue("acttype").trim());
            this.mac = activityNode.attributeValue("mac").trim();

        } catch (RuntimeException re) {
            // Runtime exceptions, including the WsNoTokenFoundException thrown above, pass through
            // as they are; only other throwables are mapped to WsNoTokenFoundException.
            throw re;
        } catch (Throwable e) {
            throw new WsNoTokenFoundException();
        }


    }
}
