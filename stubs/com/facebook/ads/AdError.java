// Stand-in for Facebook Audience Network (an AAR), outside code: why a load or show failed.
package com.facebook.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getErrorMessage() { return message; }

    @Override
    public String toString() { return code + " " + message; }
}
