/*
 * Describes one HTTP call for the network layer: where and how to connect, with which method and
 * content type, and which streams to open. It also supplies the WsResponse object that parses the
 * reply and the listener that goes with the request. SchamanWsRequestBase supplies SOAP defaults
 * for most of these settings.
 */
package es.talvera.android.oneclick.ws.request;

import es.talvera.android.oneclick.enums.network.RequestContentType;
import es.talvera.android.oneclick.enums.network.RequestMethodType;
import es.talvera.android.oneclick.ws.listener.WebServiceListener;
import es.talvera.android.oneclick.ws.response.WsResponse;

import java.util.HashMap;

public interface WsRequest {

    //Obtiene la url contra la que lanzar la petición
    String getUrl();

    //Obtiene el timeout para las operaciones de red
    int getTimeout();

    //Indica si se usa el flujo de entrada
    boolean useInput();

    //Indica si se usa el flujo de salida
    boolean useOutput();

    //Indica si la url para la que se llama tiene un certificado no verificado
    boolean useAutosignedCertificate();

    /**
     * May return null, as SchamanWsRequestBase does, when no extra headers are needed.
     */
    HashMap<String, String> getHeadersParams();

    //Tipo de llamada http
    RequestMethodType getMethodType();

    //Tipo de contenido del Http
    RequestContentType getContentType();

    /**
     * Crea el objeto que procesa la respuesta de la peticion.
     */
    WsResponse createResponse();

    WebServiceListener getListener();
}
