/*
 * Kinds of ad content: rewarded, preroll and web view.
 */
package com.jalnolix.gsads.utils;

public enum AdType {
    REWARDED, PREROLL, WEBVIEW
}
