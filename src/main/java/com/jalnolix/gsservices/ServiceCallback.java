package com.jalnolix.gsservices;

import java.util.Map;

/**
 * Four required result channels; onListenerAttached is optional and does nothing unless
 * overridden.
 */
public interface ServiceCallback {
    void onData(Map<String, String> result);
    void onResult(Map<String, String> result);
    void onError(String error);
    void onMessage(String message);
    default void onListenerAttached(GameServicesListener listener) {}
}
