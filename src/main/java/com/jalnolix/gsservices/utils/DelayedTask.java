package com.jalnolix.gsservices.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts the task to the main (UI) thread; it runs after the current call returns.
 */
public class DelayedTask {
    public DelayedTask(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
