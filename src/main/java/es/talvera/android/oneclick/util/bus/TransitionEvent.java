package es.talvera.android.oneclick.util.bus;

/**
 * Evento de navegación entre Activities y/o Fragments.
 * El booleano clearStack indica si hay que limpiar la pila de navegación.
 */
public class TransitionEvent {

    public enum TransitionEventType {
        FAQ,
        SUGGEST,
        LOGIN,
        NO_CONNECTIVITY,
        FIRST_MENUBAR_OPTION
    }

    private TransitionEventType type;
    private boolean clearStack;

    /**
     * Same as passing clearStack = false, so the navigation stack is kept.
     */
    public TransitionEvent(TransitionEventType type) {
        this(type, false);
    }

    public TransitionEvent(TransitionEventType type, boolean clearStack) {
        this.type = type;
        this.clearStack = clearStack;
    }

    public TransitionEventType getType() {
        return type;
    }

    public boolean needClearStack() {
        return clearStack;
    }
}
