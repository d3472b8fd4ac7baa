/*
 * Response to an action call whose body holds nothing to read, so parseResponse ignores the
 * document.
 */
package es.talvera.android.oneclick.ws.response;

import org.dom4j.Document;

public class ExecuteActionResponse extends SchamanWsResponseBase {

    public ExecuteActionResponse() {
    }

    @Override
    protected void parseResponse(Document xml) {
        return;
    }
}
