package es.talvera.android.oneclick.ws.response;

/**
 * Respuesta del servicio startDiagnosis.
 */
public class StartDiagnosisResponse extends StartAndGetDiagnosisResponse implements SchamanWsResponse {

}
