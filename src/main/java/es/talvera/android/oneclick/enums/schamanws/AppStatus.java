package es.talvera.android.oneclick.enums.schamanws;

/**
 * Esta clase determina el estado de compatibilidad de la aplicación con el SCHAMAN
 * y poder informar al usuario del estado de la compatibilidad.
 */
public enum AppStatus {

    // Todo ok
    ok,

    // La versión del tool es menor que la version del SCHAMAN
    updateavailable,

    // En su version del tool debe actualizarse obligatoriamente
    updaterequired,

    // En la versión del tool tiene un codigo conocido por el SCHAMAN
    // pero ese codigo es inválido
    notvalid;
}
