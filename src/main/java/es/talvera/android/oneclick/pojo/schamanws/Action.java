/*
 * Holds one server-offered action: its texts, target URL, optional wait, a client-side executed
 * flag and the inputs to fill before running it. Inputs are collected with addInput and looked up
 * by id through findInputById. equals and hashCode both read only the id, so they stay consistent
 * in hash-based collections, and two actions with null ids count as equal.
 */
package es.talvera.android.oneclick.pojo.schamanws;

import es.talvera.android.oneclick.enums.schamanws.ActionType;

import java.util.ArrayList;
import java.util.List;

/**
 * An action offered by the server. Two actions are equal when their ids are, so a new Action
 * carrying only the id finds the real one through List.indexOf.
 */
public class Action {

    private String id;
    private ActionType type;
    private String mac;
    private String descr;
    private String warningMsg;
    private String errorMsg;
    private String resultMsg;
    private String url;
    /**
     * Seconds to wait after executing it; null means no wait.
     */
    private Integer wait;
    /**
     * Client-side flag, false until the action has been executed.
     */
    private Boolean executed;
    private List<Input> inputs;

    public Action() {
        // Starts as false rather than null, so callers can unbox it without a check unless
        // setExecuted(null) is called.
        this.executed = false;
        this.inputs = new ArrayList<Input>();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ActionType getType() {
        return type;
    }

    public void setType(ActionType type) {
        this.type = type;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public String getWarningMsg() {
        return warningMsg;
    }

    public void setWarningMsg(String warningMsg) {
        this.warningMsg = warningMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getWait() {
        return wait;
    }

    public void setWait(Integer wait) {
        this.wait = wait;
    }

    public Boolean getExecuted() {
        return executed;
    }

    public void setExecuted(Boolean executed) {
        this.executed = executed;
    }

    public List<Input> getInputs() {
        // Returns the field itself, so changes made through it affect this action.
        return inputs;
    }

    public void addInput(Input input) {
        this.inputs.add(input);
    }

    /**
     * Returns the input with that id, or null when there is none.
     */
    public Input findInputById(String inputId) {

        // A throwaway Input with only its id set acts as the probe, because Input.equals compares
        // ids alone.
        Input inputToCheck = new Input();
        inputToCheck.setId(inputId);

        // indexOf finds the first match, so with duplicate ids the earlier input wins. A null id
        // matches an input whose id is also null.
        int inputIndex = this.inputs.indexOf(inputToCheck);

        return inputIndex >= 0 ? this.inputs.get(inputIndex) : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // getClass is used rather than instanceof, so a subclass instance never equals a plain
        // Action.
        if (o == null || getClass() != o.getClass())
            return false;

        Action action = (Action) o;

        // For example, two actions with id "a" are equal whatever their other fields hold.
        return id != null ? id.equals(action.id) : action.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
