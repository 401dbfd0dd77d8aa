package com.jalnolix.gsservices;

/**
 * Carries no members; implementing it only tags a type.
 */
public interface ServiceMarker {
    // A marker interface.
}
