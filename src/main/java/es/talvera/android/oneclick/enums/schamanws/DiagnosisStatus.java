package es.talvera.android.oneclick.enums.schamanws;

/**
 * Estado de ejecución del diagnóstico.
 */
public enum DiagnosisStatus {

    // Hay un diagnostico en ejecucion.
    running,

    // Se finalizó el diagnostico
    complete;
}
