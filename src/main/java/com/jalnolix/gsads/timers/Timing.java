/*
 * Seconds one step of a delay table waits after the previous show.
 */
package com.jalnolix.gsads.timers;

public class Timing {
    public int seconds;
}
