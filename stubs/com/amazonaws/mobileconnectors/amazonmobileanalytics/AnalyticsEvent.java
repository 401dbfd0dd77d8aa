// Stand-in for AWS Mobile Analytics' AnalyticsEvent (an AAR), outside code: an event type with
// its attributes and metrics.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.Map;
import java.util.TreeMap;

public class AnalyticsEvent {
    private final String eventType;
    private final Map<String, String> attributes = new TreeMap<>();
    private final Map<String, Double> metrics = new TreeMap<>();

    AnalyticsEvent(String eventType) {
        this.eventType = eventType;
    }

    public AnalyticsEvent withAttribute(String name, String value) {
        attributes.put(name, value);
        return this;
    }

    public AnalyticsEvent withMetric(String name, Double value) {
        metrics.put(name, value);
        return this;
    }

    @Override
    public String toString() {
        return eventType + " " + attributes + " " + metrics;
    }
}
