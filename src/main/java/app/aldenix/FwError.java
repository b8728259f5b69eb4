package app.aldenix;

import java.io.Serializable;

/**
 * Serializable error value carried in broadcast intents as an extra; errorCodeFor maps a 401
 * reply's server error code and description to a numeric code.
 */
public class FwError implements Serializable {

    public FwError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    private int code;
    private String message;

    /** Maps the error code and description of an unauthorized response to an error code. */
    static int errorCodeFor(String errorCode, String description) {

        // Order matters: the description substrings are checked first, then the empty cases, e.g.
        // "invalid_client" with an empty description gives 95233; null arguments throw
        // NullPointerException.
        if (description.contains("Invalid client")) {
            return 74753;
        } else if (description.contains("Invalid user")) {
            return 78849;
        } else if (description.contains("The access token is expired")) {
            return 70657;
        } else if (description.contains("Unauthorized application. This application is not authorized")) {
            return 82945;
        }  else if (errorCode.equalsIgnoreCase("") && description.equalsIgnoreCase("")) {
            return 87041;
        } else if (errorCode.equalsIgnoreCase("invalid_client") && description.equalsIgnoreCase("")) {
            return 95233;
        } else if (description.equalsIgnoreCase("")) {
            return 91137;
        } else {
            return 128001;
        }
    }

}
