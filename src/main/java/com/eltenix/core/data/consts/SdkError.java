/*
 * Holds an integer error code and a message, both set only in the constructor. toString prints
 * them as "Code: 5 Message: text" for a code of 5.
 */
package com.eltenix.core.data.consts;

public class SdkError {
    private int errorCode;
    private String message;

    public SdkError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "Code: " + errorCode + " Message: " + message;
    }
}
