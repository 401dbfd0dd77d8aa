// Stand-in for Firebase Crashlytics (an AAR here), outside code: while collection is on, an
// uncaught exception is reported to the log under the tag "FirebaseCrashlytics" before the
// previous handler ends the process. No crash reports are kept between runs.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private volatile boolean collectionEnabled;
    private boolean handlerInstalled;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public boolean didCrashOnPreviousExecution() {
        return false;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        if (enabled && !handlerInstalled) {
            handlerInstalled = true;
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                if (collectionEnabled) {
                    Log.e("FirebaseCrashlytics", "crash on " + thread.getName(), error);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            });
        }
    }
}
