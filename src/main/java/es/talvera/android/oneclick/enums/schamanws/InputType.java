package es.talvera.android.oneclick.enums.schamanws;

public enum InputType {

    // Checkbox
    check,

    // Input de texto
    text,

    // Input de texto enmascarado
    password,

    // Combo list
    list;
}
