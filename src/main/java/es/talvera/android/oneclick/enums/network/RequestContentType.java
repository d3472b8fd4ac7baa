/*
 * Request body formats whose toString gives the HTTP content type: application/json for JSON,
 * text/xml for SOAP.
 */
package es.talvera.android.oneclick.enums.network;

public enum RequestContentType {

    JSON, SOAP;

    @Override
    public String toString() {
        switch(this) {
            case JSON: return "application/json";
            case SOAP: return "text/xml";
        }
        return null;
    }
}
