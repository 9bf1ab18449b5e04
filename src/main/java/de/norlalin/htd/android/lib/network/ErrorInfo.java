/*
 * Pairs an error message with a numeric code, and the one-argument constructor sets the code to 0.
 */
package de.norlalin.htd.android.lib.network;

public class ErrorInfo {
    private String message;
    private int code;

    public ErrorInfo(String theMessage, int theCode) {
        this.message = theMessage;
        this.code = theCode;
    }
    public ErrorInfo(String theMessage) {
        this.message = theMessage;
        this.code = 0;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }
}
