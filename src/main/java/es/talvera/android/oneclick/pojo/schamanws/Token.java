/*
 * A mutable bean filled field by field through its setters, with no checks or derived values.
 * Every getter returns null until its setter has run, and the identifier's type and value are set
 * independently of each other.
 */
package es.talvera.android.oneclick.pojo.schamanws;

import es.talvera.android.oneclick.enums.schamanws.IdentifierType;

/**
 * The web-service token, with the identifier of the service it was issued for.
 */
public class Token {

    private String value;
    private IdentifierType idType;
    private String idValue;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public IdentifierType getIdType() {
        return idType;
    }

    public void setIdType(IdentifierType idType) {
        this.idType = idType;
    }

    public String getIdValue() {
        return idValue;
    }

    public void setIdValue(String idValue) {
        this.idValue = idValue;
    }
}
