/*
 * Lists the initialisation and load states an ad can be in.
 */
package com.jalnolix.gsads.utils;

public enum AdState {
    NONE, INITING, NO_FILL, ERROR_LOAD, LOADING, HAS_VIDEO, FAILED_TO_INIT
}
