/*
 * Unchecked exception carrying a server response's header, message and error code, with the raw
 * code string turned into an enum constant when the exception is built.
 */
package es.talvera.android.oneclick.ws.exception;

public class WsResponseException extends WsException {
    private ERROR_CODES code;
    private String header;
    private String message;

    public WsResponseException(String code, String header, String message) {
        this.header = header;
        this.message = message;
        this.code = ERROR_CODES.getEnum(code);
    }

    public ERROR_CODES getCode() {
        return code;
    }

    /**
     * Returns the message given to this constructor, since the implicit super call passes no
     * message to RuntimeException.
     */
    @Override
    public String getMessage() {
        return message;
    }

    public String getHeader() {
        return header;
    }

    public enum ERROR_CODES {
        ERRBDD,
        ERRTOK,
        ERRSES,
        ERRLOG,
        ERRMIG,
        ERRWSL,
        ERRJSON,
        UNKNOWN;

        public static ERROR_CODES getEnum(String errorCode) {
            ERROR_CODES result = UNKNOWN;
            try {
                // Matching ignores case, so "errtok" gives ERRTOK; a string with no matching
                // constant leaves UNKNOWN, while a null code throws NullPointerException, which
                // this catch does not handle.
                result = ERROR_CODES.valueOf(errorCode.toUpperCase());
            } catch (IllegalArgumentException e) {
                // Do nothing
            }
            return result;
        }
    }

}
