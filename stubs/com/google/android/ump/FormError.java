// Stand-in for UMP's form error, outside code: a code and a message.
package com.google.android.ump;

public class FormError {
    public static final class ErrorCode {
        public static final int INTERNET_ERROR = 1, INVALID_OPERATION = 2;
    }

    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
