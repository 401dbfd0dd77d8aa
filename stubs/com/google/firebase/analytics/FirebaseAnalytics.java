// Stand-in for Firebase Analytics (an AAR), outside code: each event it is handed goes to the
// log (tag "FirebaseAnalytics") with its user id and parameters, in place of Google's servers.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private String userId = null;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder(name).append(" user=").append(userId);
        if (params != null)
            for (String key : new TreeSet<>(params.keySet()))
                text.append(' ').append(key).append('=').append(params.get(key));
        Log.i("FirebaseAnalytics", text.toString());
    }
}
