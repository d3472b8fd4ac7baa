/*
 * Holds the result of a login as three flags: whether the user is logged in, whether the current
 * view should be kept, and whether the botonera should be cleared. Once built the flags can only
 * be read, and any flag a constructor is not given stays false.
 */
package es.talvera.android.oneclick.util.bus;

public class LoginEvent {

    private boolean logged = false;
    private boolean keepView = false;
    private boolean clearBotonera = false;

    public LoginEvent(boolean logged, boolean keepView) {
        this.logged = logged;
        this.keepView = keepView;
        this.clearBotonera = false;
    }

    public LoginEvent(boolean logged, boolean keepView, boolean clearBotonera) {
        this.logged = logged;
        this.keepView = keepView;
        this.clearBotonera = clearBotonera;
    }

    /**
     * Delegates to the three-argument form, so keepView and clearBotonera are both false.
     */
    public LoginEvent(boolean logged) {
        this(logged, false, false);
    }

    public boolean isLogged() {
        return logged;
    }

    public boolean shouldKeepView() {
        return keepView;
    }

    public boolean isClearBotonera() {
        return clearBotonera;
    }
}
