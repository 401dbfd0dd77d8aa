/*
 * Purchase states, saved to the database by constant name.
 */
package com.jalnolix.gsservices.billing;

public enum PurchaseStatus {
    RECEIVED,
    VALIDATION_RETRY,
    VALIDATED,
    DELIVERED,
    CONSUMED,
    UNAVAILABLE,
    UNKNOWN;
}
