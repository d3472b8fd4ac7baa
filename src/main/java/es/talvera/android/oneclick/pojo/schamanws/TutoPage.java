/*
 * One page of a tutorial: an id, its content and three button slots (negative, neutral and
 * positive), with plain getters and setters and no logic.
 */
package es.talvera.android.oneclick.pojo.schamanws;

/**
 * Página de un tutorial
 */
public class TutoPage {

    private String id;
    private String content;
    /**
     * Any of the three button slots may be left null; nothing here requires one to be set.
     */
    private TutoButton negativeButton;
    private TutoButton neutralButton;
    private TutoButton positiveButton;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public TutoButton getNegativeButton() {
        return negativeButton;
    }

    public void setNegativeButton(TutoButton negativeButton) {
        this.negativeButton = negativeButton;
    }

    public TutoButton getNeutralButton() {
        return neutralButton;
    }

    public void setNeutralButton(TutoButton neutralButton) {
        this.neutralButton = neutralButton;
    }

    public TutoButton getPositiveButton() {
        return positiveButton;
    }

    public void setPositiveButton(TutoButton positiveButton) {
        this.positiveButton = positiveButton;
    }
}
