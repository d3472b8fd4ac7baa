package es.talvera.android.oneclick.util.botonera;

/**
 * Interfaz que deben implementar aquellos que quieran reaccionar al cambio de página.
 *
 */
public interface BotoneraListener {

    /**
     * Se llama al pulsar el botón de avance de página.
     */
    void botNextPage();

}
