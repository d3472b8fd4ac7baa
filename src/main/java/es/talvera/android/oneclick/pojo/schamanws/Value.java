/*
 * Pairs the value a list choice submits with the text shown for it; both stay null until set, and
 * nothing is checked.
 */
package es.talvera.android.oneclick.pojo.schamanws;

/**
 * One of the values a list input accepts, with the label shown for it.
 */
public class Value {

    private String value;
    private String label;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
