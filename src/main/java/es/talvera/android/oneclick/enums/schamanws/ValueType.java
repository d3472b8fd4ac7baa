package es.talvera.android.oneclick.enums.schamanws;

/**
 * Se utiliza para identificar el tipo de List:Details, si es de algo que se
 * pueda leer en el campo específico o es información que pueda estar encondeada.
 */
public enum ValueType {

    // Se compone de caracter que se puede leer en el campo.
    text,

    // Se compone de caracteres que no se deberían mostrar en la UI.
    ascii;

}
