/*
 * Describes one field the user fills for an action: its type, value type, default text, length
 * limits, label and a list of Value entries. Only the id takes part in equals and hashCode, which
 * is what Action.findInputById relies on when it probes with an instance that carries just an id.
 */
package es.talvera.android.oneclick.pojo.schamanws;

import es.talvera.android.oneclick.enums.schamanws.InputType;
import es.talvera.android.oneclick.enums.schamanws.ValueType;

import java.util.ArrayList;
import java.util.List;

/**
 * An input of an action. Two inputs are equal when their ids are, so a new Input carrying only
 * the id finds the real one through List.indexOf. The lengths may be null.
 */
public class Input {

    private String id;
    private InputType type;
    private ValueType valueType;
    /**
     * The default value is kept as text, whatever valueType says.
     */
    private String def;
    /**
     * length, maxLength and minLength are separate boxed limits. Nothing here checks that
     * minLength ≤ maxLength or ties either of them to length.
     */
    private Integer length;
    private Integer maxLength;
    private Integer minLength;
    private String descr;
    private List<Value> values;

    public Input() {
        // Created here, so addValue works on a freshly built Input.
        this.values = new ArrayList<Value>();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public InputType getType() {
        return type;
    }

    public void setType(InputType type) {
        this.type = type;
    }

    public ValueType getValueType() {
        return valueType;
    }

    public void setValueType(ValueType valueType) {
        this.valueType = valueType;
    }

    public String getDef() {
        return def;
    }

    public void setDef(String def) {
        this.def = def;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public Integer getMinLength() {
        return minLength;
    }

    public void setMinLength(Integer minLength) {
        this.minLength = minLength;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public List<Value> getValues() {
        return values;
    }

    public void addValue(Value value) {
        this.values.add(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // getClass is compared, so a subclass instance never equals a plain Input.
        if (o == null || getClass() != o.getClass())
            return false;

        Input input = (Input) o;

        return id != null ? id.equals(input.id) : input.id == null;
    }

    @Override
    public int hashCode() {
        // Null ids hash to 0, matching equals, which treats two null ids as equal.
        return id != null ? id.hashCode() : 0;
    }
}
