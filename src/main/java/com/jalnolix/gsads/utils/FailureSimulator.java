/*
 * Lets tests force a failure: callers pass their failure point, and an exception is thrown when it
 * equals the globally selected testFailure.
 */
package com.jalnolix.gsads.utils;

public class FailureSimulator {

    public static FailureMode testFailure = FailureMode.WORK_FINE;

    public static void throwIfTestFailure(FailureMode testFailure) throws Exception {
        if (testFailure == FailureSimulator.testFailure) {
            throw new Exception("Failed due to test: " + testFailure);
        }
    }

    public enum FailureMode {
        WORK_FINE,
        AUCTION_FAIL_TIMEOUT,
        AUCTION_FAIL_NETWORK,
        FAIL_VIDEO_PLAY,
    }

}
