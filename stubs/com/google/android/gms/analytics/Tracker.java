// Stand-in for Google Analytics' Tracker (an AAR here), outside code: each hit gets the tracking
// id and the current screen name, and is reported to the log under the tag "GAv4".
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final String trackingId;
    private final int dispatchPeriod;
    private String screenName;
    private boolean advertisingIdCollection;

    Tracker(String trackingId, int dispatchPeriod) {
        this.trackingId = trackingId;
        this.dispatchPeriod = dispatchPeriod;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new TreeMap<>(hit);
        params.put("&tid", trackingId);
        if (screenName != null) {
            params.put("&cd", screenName);
        }
        Log.i("GAv4", "hit " + params + (advertisingIdCollection ? " with advertising id" : "")
                + ", dispatched within " + dispatchPeriod + "s");
    }
}
