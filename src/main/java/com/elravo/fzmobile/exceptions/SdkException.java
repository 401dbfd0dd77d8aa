package com.elravo.fzmobile.exceptions;

/**
 * A FunZay SDK call that cannot be answered yet or at all.
 */
public class SdkException extends Exception {
    public SdkException(String message) {
        super(message);
    }
}
