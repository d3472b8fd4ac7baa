package es.talvera.android.oneclick.action;

/**
 * Executable action.
 */
public interface Action {

    /**
     * Executes the action.
     */
    void execute();

}
