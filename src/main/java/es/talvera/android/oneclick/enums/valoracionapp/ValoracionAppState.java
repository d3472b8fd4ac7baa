/*
 * Enumerates three ValoracionAppState values: DONE, FUTURE and NEVER.
 */
package es.talvera.android.oneclick.enums.valoracionapp;

public enum ValoracionAppState {

    DONE, FUTURE, NEVER;

}
