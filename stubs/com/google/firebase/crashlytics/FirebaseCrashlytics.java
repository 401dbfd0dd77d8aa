// Stand-in for Firebase Crashlytics (an AAR), outside code: no crash reports are kept here, so
// no run ends in a recorded crash.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public boolean didCrashOnPreviousExecution() {
        return false;
    }
}
