// Stand-in for the Helpshift support SDK (an AAR here), outside code. It keeps the support
// session in memory: support-desk pushes count as unread messages until the conversation is
// opened, the unread count is answered through the events listener, and each screen that the
// SDK would open is written to the log under the tag "Helpshift".
package com.helpshift;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class Helpshift {
    private static final String TAG = "Helpshift";
    private static HelpshiftEventsListener listener;
    private static int unreadCount;

    private Helpshift() {
    }

    public static void install(Application application, String platformId, String domain, Map<String, Object> config) {
        Log.i(TAG, "install " + platformId + "@" + domain + " " + config);
    }

    public static void setLanguage(String language) {
        Log.i(TAG, "language " + language);
    }

    public static boolean login(Map<String, String> user) {
        Log.i(TAG, "login " + user);
        return user.get("userId") != null && !user.get("userId").isEmpty();
    }

    public static void registerPushToken(String token) {
        Log.i(TAG, "push token " + token);
    }

    public static synchronized void handlePush(Map<String, String> data) {
        unreadCount++;
        Log.i(TAG, "push " + data);
    }

    public static void setHelpshiftEventsListener(HelpshiftEventsListener eventsListener) {
        listener = eventsListener;
    }

    public static void requestUnreadMessageCount(boolean shouldFetchFromServer) {
        Map<String, Object> data = new HashMap<>();
        synchronized (Helpshift.class) {
            data.put("count", unreadCount);
        }
        data.put("fromCache", !shouldFetchFromServer);
        if (listener != null) {
            listener.onEventOccurred("receivedUnreadMessageCount", data);
        }
    }

    public static void showConversation(Activity activity, Map<String, Object> config) {
        synchronized (Helpshift.class) {
            unreadCount = 0;
        }
        Log.i(TAG, "conversation " + config);
    }

    public static void showFAQs(Activity activity, Map<String, Object> config) {
        Log.i(TAG, "FAQs " + config);
    }

    public static void showFAQSection(Activity activity, String sectionPublishId, Map<String, Object> config) {
        Log.i(TAG, "FAQ section " + sectionPublishId + " " + config);
    }

    public static void showSingleFAQ(Activity activity, String publishId, Map<String, Object> config) {
        Log.i(TAG, "FAQ " + publishId + " " + config);
    }
}
