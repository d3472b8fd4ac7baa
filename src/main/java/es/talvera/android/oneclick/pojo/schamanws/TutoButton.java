/*
 * A bean for one tutorial button, filled through setters with no checks, so label, action and
 * value stay null until set.
 */
package es.talvera.android.oneclick.pojo.schamanws;

import es.talvera.android.oneclick.enums.schamanws.TutoButtonActionType;

/**
 * A button of a tutorial page. The value is the target of the action (page id, phone or e-mail)
 * and may be null.
 */
public class TutoButton {

    private String label;
    /**
     * Decides how value is to be read; null until setAction runs.
     */
    private TutoButtonActionType action;
    private String value;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public TutoButtonActionType getAction() {
        return action;
    }

    public void setAction(TutoButtonActionType action) {
        this.action = action;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
