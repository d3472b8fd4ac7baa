/*
 * A WsRequest that can also write its own body to an output stream.
 */
package es.talvera.android.oneclick.ws.request;

import java.io.OutputStream;

public interface SchamanWsRequest extends WsRequest {

    void serialize(OutputStream outputStream);

}
