// Stand-in for AWS Mobile Analytics' EventClient (an AAR), outside code: recorded events wait
// until submitEvents, which writes each to the log (tag "AmazonMobileAnalytics") in place of
// sending it to AWS.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EventClient {
    private final String appId;
    private final List<AnalyticsEvent> pending = new ArrayList<>();

    EventClient(String appId) {
        this.appId = appId;
    }

    public AnalyticsEvent createEvent(String eventType) {
        return new AnalyticsEvent(eventType);
    }

    public synchronized void recordEvent(AnalyticsEvent event) {
        pending.add(event);
    }

    public synchronized void submitEvents() {
        for (AnalyticsEvent event : pending)
            Log.i("AmazonMobileAnalytics", appId + " " + event);
        pending.clear();
    }
}
