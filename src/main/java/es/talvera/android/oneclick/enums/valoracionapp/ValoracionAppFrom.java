/*
 * Enumerates three ValoracionAppFrom values: CHANGE_SEC, CHANGE_CHANNEL and DIAGNOSIS_OK.
 */
package es.talvera.android.oneclick.enums.valoracionapp;

public enum ValoracionAppFrom {

    CHANGE_SEC, CHANGE_CHANNEL, DIAGNOSIS_OK;
}
