package es.talvera.android.oneclick.ws.response;

import java.io.InputStream;

/**
 * Representa una respuesta desde un servicio web.
 */
public interface WsResponse {
	
	/**
	 * Deserializa la respuesta.
	 * @param is Flujo de datos con la respuesta del servicio web.
	 */
    void deserialize( InputStream is );
	
}
