/*
 * Three-valued answer for a flag that may be yes, no or not known.
 */
package com.jalnolix.gsservices.stats;

public enum TriState {
    YES,
    NO,
    UNKNOWN
}
