/*
 * Holds one message as an id, a type and a text, each set through its setter. It has no equals
 * override, so two messages with the same id are still distinct objects in lists.
 */
package es.talvera.android.oneclick.pojo.schamanws;

import es.talvera.android.oneclick.enums.schamanws.MessageType;

/**
 * An error, warning or info message attached to a diagnosis.
 */
public class Message {

    private String id;
    private MessageType type;
    private String value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
