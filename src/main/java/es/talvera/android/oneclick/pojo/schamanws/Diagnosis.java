/*
 * Holds one diagnosis: status, pass/fail result, severity, category id, texts, and the actions and
 * messages attached to it. Scalar fields are filled with setters, and the lists grow through
 * addAction and addMessage. The getters return the lists themselves, so changes made through them
 * are seen by every holder.
 */
package es.talvera.android.oneclick.pojo.schamanws;

import es.talvera.android.oneclick.enums.schamanws.DiagnosisStatus;
import es.talvera.android.oneclick.enums.schamanws.SeverityType;

import java.util.ArrayList;
import java.util.List;

/**
 * One diagnosis of an activity. The result stays null until the server gives one. The action and
 * message lists start empty and are never null.
 */
public class Diagnosis {

    private String id;
    /**
     * Status and result are separate fields, so a status can be set while the result is still
     * null.
     */
    private DiagnosisStatus status;
    private Boolean result;
    private SeverityType severity;
    /**
     * Id of the Category it belongs to.
     */
    private String category;
    private String descr;
    private String conclusion;
    /**
     * Action equality is by id, so contains or indexOf on this list match by id alone. addAction
     * itself doesn't reject duplicates.
     */
    private List<Action> actions;
    /**
     * Message has no equals override, so list lookups here compare references.
     */
    private List<Message> messages;

    public Diagnosis() {
        this.actions = new ArrayList<Action>();
        this.messages = new ArrayList<Message>();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public DiagnosisStatus getStatus() {
        return status;
    }

    public void setStatus(DiagnosisStatus status) {
        this.status = status;
    }

    public Boolean getResult() {
        return result;
    }

    public void setResult(Boolean result) {
        this.result = result;
    }

    public SeverityType getSeverity() {
        return severity;
    }

    public void setSeverity(SeverityType severity) {
        this.severity = severity;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public String getConclusion() {
        return conclusion;
    }

    public void setConclusion(String conclusion) {
        this.conclusion = conclusion;
    }

    public List<Action> getActions() {
        return actions;
    }

    public void addAction(Action action) {
        this.actions.add(action);
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void addMessage(Message message) {
        this.messages.add(message);
    }
}
