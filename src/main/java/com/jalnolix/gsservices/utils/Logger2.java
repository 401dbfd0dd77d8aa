package com.jalnolix.gsservices.utils;

import android.util.Log;

import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.settings.SettingsStore;

/**
 * The SDK's log: writes to logcat only while logging is on (GameServices.setLogging), in chunks
 * that logcat does not cut.
 */
public class Logger2 {
    public static final String TAG = "GSServices";
    public static GameServices gameServices = null;

    private static void write(int priority, String message, boolean force) {
        if (!SettingsStore.hasCachedSettings && !force)
            return;
        String text = String.valueOf(message);
        for (int i = 0; i < text.length() || i == 0; i += 2048)
            Log.println(priority, TAG, text.substring(i, Math.min(text.length(), i + 2048)));
    }

    public static void log(String message) { write(Log.VERBOSE, message, false); }
    public static void debug(String message) { write(Log.DEBUG, message, false); }
    public static void info(String message) { write(Log.INFO, message, false); }
    public static void warn(String message) { write(Log.WARN, message, false); }
    public static void warning(String message) { warn(message); }
    public static void error(String message) { write(Log.ERROR, message, false); }

    /** An error that is written even while logging is off when force is set. */
    public static void logError(String message, boolean force) { write(Log.ERROR, message, force); }
}
