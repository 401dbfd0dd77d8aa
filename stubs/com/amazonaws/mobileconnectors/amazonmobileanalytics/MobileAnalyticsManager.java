// Stand-in for AWS Mobile Analytics (an AAR), outside code: one manager per app key, with its
// event and session clients; nothing is sent to AWS.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MobileAnalyticsManager {
    private static final Map<String, MobileAnalyticsManager> instances = new HashMap<>();
    private final EventClient eventClient;
    private final SessionClient sessionClient = new SessionClient();

    private MobileAnalyticsManager(String appId) {
        eventClient = new EventClient(appId);
    }

    public static synchronized MobileAnalyticsManager getOrCreateInstance(Context context, String appId, String identityPoolId) {
        if (appId == null || appId.isEmpty())
            throw new IllegalArgumentException("appId must be set");
        MobileAnalyticsManager manager = instances.get(appId);
        if (manager == null)
            instances.put(appId, manager = new MobileAnalyticsManager(appId));
        return manager;
    }

    public EventClient getEventClient() {
        return eventClient;
    }

    public SessionClient getSessionClient() {
        return sessionClient;
    }
}
