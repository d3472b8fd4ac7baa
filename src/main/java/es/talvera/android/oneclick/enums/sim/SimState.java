/*
 * Enumerates the five SIM card states, with Spanish constant names.
 */
package es.talvera.android.oneclick.enums.sim;

public enum SimState {

    OK, AUSENTE, REQUIERE_PIN, REQUIERE_PUK, BLOQUEADA;

}
