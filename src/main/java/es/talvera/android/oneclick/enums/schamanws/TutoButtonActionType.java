package es.talvera.android.oneclick.enums.schamanws;

public enum TutoButtonActionType {

    // Da siguiente y continua la secuencia de tutorial
    go,

    // Hace la llamada al teléfono y no hace nada con el tutorial
    call,

    // Finaliza el tutorial y devuelve a la pantalla principal.
    exit;
}
