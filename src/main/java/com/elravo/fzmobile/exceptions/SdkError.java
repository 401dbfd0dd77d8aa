package com.elravo.fzmobile.exceptions;

/**
 * A failure reported to the page with one of Constants' ERROR_CODE_* values.
 */
public class SdkError extends SdkException {
    private final int code;

    public SdkError(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
