package es.talvera.android.oneclick.ws.response;

import es.talvera.android.oneclick.pojo.schamanws.Token;

/**
 * Implementación de todos los métodos que deben estar
 * disponibles para las respuestas al servicio web Schaman
 */
public interface SchamanWsResponse extends WsResponse {

    /**
     * 
     * @return the token
     */
    public Token getToken();

    /** 
     * Indica si se debe analizar o no el token en la respuesta del WS
     */
    public Boolean parseToken();

    /** 
     * Indica que NO se debe analizar el token en una respuesta del WS, aunque
     * parseToken pudiera haber devuelto TRUE
     */
	public void invalidateParseToken();

}
