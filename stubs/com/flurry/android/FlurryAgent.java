// Stand-in for the Flurry analytics agent (an AAR here), outside code: a session is open between
// onStartSession and onEndSession once init has given the key; events are reported to the log
// under the tag "FlurryAgent" instead of Flurry's servers.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static String apiKey;
    private static boolean sessionOpen;

    private FlurryAgent() {
    }

    public static synchronized void init(Context context, String key) {
        apiKey = key;
    }

    public static synchronized void onStartSession(Context context) {
        if (apiKey == null) {
            throw new IllegalStateException("FlurryAgent: init() must be called first");
        }
        sessionOpen = true;
        Log.i(TAG, "session start, key " + apiKey);
    }

    public static synchronized void onEndSession(Context context) {
        sessionOpen = false;
        Log.i(TAG, "session end");
    }

    public static synchronized void onEvent(String eventId, Map<String, String> params) {
        Log.i(TAG, "event " + eventId + " " + params + (sessionOpen ? "" : " (no session)"));
    }
}
