package es.talvera.android.oneclick.enums.loginws;

/**
 * Enum with all the possible types that a user login service can have.
 */
public enum UserLoginServiceType {

    /**
     * Declaration order fixes ordinal() and compareTo, so reordering changes both.
     */
    land, mobile, internet;
}
