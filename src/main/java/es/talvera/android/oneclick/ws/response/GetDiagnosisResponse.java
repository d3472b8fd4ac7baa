/*
 * Reply to the get-diagnosis call; all parsing comes from StartAndGetDiagnosisResponse.
 */
package es.talvera.android.oneclick.ws.response;

public class GetDiagnosisResponse extends StartAndGetDiagnosisResponse implements SchamanWsResponse {

    public GetDiagnosisResponse() {
    }
}
