package com.jalnolix.gsservices.utils;

/**
 * The answer of an HttpRequest: the body (decoded when asked), or the reason it failed.
 */
public interface HttpCallback {
    void onSuccess(String body);
    void onError(String error);
}
