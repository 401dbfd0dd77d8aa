package com.jalnolix.gsservices.utils;

/**
 * Told by LifecycleManager when the advertising id info changes.
 */
public interface InitListener {
    default void setAdvertisingInfo(boolean available, boolean limitAdTracking, String advertisingId) {}
}
