/*
 * Ad kinds, with ANY alongside the NATIVE and INTERSTITIAL values.
 */
package com.jalnolix.gsads.interstitial.auctions;

public enum AdType {
    ANY,
    NATIVE,
    INTERSTITIAL
}
