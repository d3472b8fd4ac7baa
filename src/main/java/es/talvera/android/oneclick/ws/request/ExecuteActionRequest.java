/*
 * Describes one executeAction call. The constructor captures the token, action, inputs and source;
 * appendRequestBody writes them as child elements under the base node; and createResponse picks
 * the response class from the action type. The token field belongs to SchamanWsRequestBase and is
 * assigned here rather than passed to super(). getListener returns the listener given to the
 * constructor, unchanged.
 */
package es.talvera.android.oneclick.ws.request;

import es.talvera.android.oneclick.enums.schamanws.ActionType;
import es.talvera.android.oneclick.pojo.schamanws.Action;
import es.talvera.android.oneclick.pojo.schamanws.Token;
import es.talvera.android.oneclick.util.DocumentUtils;
import es.talvera.android.oneclick.util.StringUtils;
import es.talvera.android.oneclick.ws.listener.WebServiceListener;
import es.talvera.android.oneclick.ws.response.ExecuteActionButtonOrConfigResponse;
import es.talvera.android.oneclick.ws.response.ExecuteActionResponse;
import es.talvera.android.oneclick.ws.response.ExecuteActionTutorialResponse;
import es.talvera.android.oneclick.ws.response.WsResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExecuteActionRequest extends SchamanWsRequestBase {

    public static final String METHOD_NAME = "executeAction";

    private Action action;
    private String actionInputs;
    private String actionSrc;
    private WebServiceListener listener;

    public ExecuteActionRequest(Token token, Action action, String actionInputs, String actionSrc,
            WebServiceListener listener) {
        super();
        // token is an inherited field; appendRequestBody reads its id type, id value and value, so
        // it must be non-null before the body is built.
        this.token = token;
        this.action = action;
        this.actionInputs = actionInputs;
        this.actionSrc = actionSrc;
        this.listener = listener;
    }

    public Action getAction() {
        return action;
    }

    @Override
    public WsResponse createResponse() {
        WsResponse response;
        // Button and config actions get a response built with the action's wait value, tutorial
        // actions get a tutorial response, and every other ActionType value falls through to
        // ExecuteActionResponse.
        if (action.getType() == ActionType.button || action.getType() == ActionType.config) {
            response = new ExecuteActionButtonOrConfigResponse(action.getWait());
        } else if (action.getType() == ActionType.tutorial) {
            response = new ExecuteActionTutorialResponse();
        } else {
            response = new ExecuteActionResponse();
        }
        return response;
    }

    @Override
    public WebServiceListener getListener() {
        return listener;
    }

    @Override
    protected String getMethodName() {
        return METHOD_NAME;
    }

    @Override
    protected void appendRequestBody(Document document, Element nodeBase) {
        // Children are appended in this order: idfType, idfValue, actId, optional actIpt, actType,
        // actMac, actSrc, token.
        Element idfTypeNode = document.createElement("idfType");
        // getIdType() is dereferenced with toString(), so a token without an id type throws here
        // before any element is added.
        DocumentUtils.setTextContent(document, idfTypeNode, token.getIdType().toString());
        nodeBase.appendChild(idfTypeNode);

        Element idfValueNode = document.createElement("idfValue");
        DocumentUtils.setTextContent(document, idfValueNode, token.getIdValue());
        nodeBase.appendChild(idfValueNode);

        Element actIdNode = document.createElement("actId");
        DocumentUtils.setTextContent(document, actIdNode, action.getId());
        nodeBase.appendChild(actIdNode);

        // actIpt is added only when StringUtils.hasText accepts actionInputs, so null or empty
        // inputs leave it out, whereas actSrc is always written even when null.
        if (StringUtils.hasText(actionInputs)) {
            Element actIptNode = document.createElement("actIpt");
            DocumentUtils.setTextContent(document, actIptNode, actionInputs);
            nodeBase.appendChild(actIptNode);
        }

        Element actTypeNode = document.createElement("actType");
        // action.getType() is dereferenced here as well, so an action with no type fails at this
        // point, just as it would in createResponse.
        DocumentUtils.setTextContent(document, actTypeNode, action.getType().toString());
        nodeBase.appendChild(actTypeNode);

        Element actMacNode = document.createElement("actMac");
        DocumentUtils.setTextContent(document, actMacNode, action.getMac());
        nodeBase.appendChild(actMacNode);

        Element actSrcNode = document.createElement("actSrc");
        DocumentUtils.setTextContent(document, actSrcNode, actionSrc);
        nodeBase.appendChild(actSrcNode);

        Element tokenNode = document.createElement("token");
        DocumentUtils.setTextContent(document, tokenNode, token.getValue());
        nodeBase.appendChild(tokenNode);
    }

}
