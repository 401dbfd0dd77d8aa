/*
 * Lists the four states a load can be in: INITED, READY, FAILED and LOADING.
 */
package com.jalnolix.gsads.mediators.gs;

public enum LoadState {
    INITED,
    READY,
    FAILED,
    LOADING,
}
