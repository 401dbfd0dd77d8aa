package com.jalnolix.gsservices.utils;

/**
 * Runs the task once on a new background thread, started at construction.
 */
public class BackgroundTask {
    public final Thread thread;

    public BackgroundTask(Runnable task) {
        thread = new Thread(task, "GSBackgroundTask");
        thread.setDaemon(true);
        thread.start();
    }
}
