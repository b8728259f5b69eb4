/*
 * Checked exception that keeps an integer error code and a message in its own fields.
 */
package app.aldenix;

public class ApiException extends Exception {
    private int errorCode;
    private String message;

    ApiException(int errorCode, String message){
        this.errorCode = errorCode;
        this.message = message;
    }
}
