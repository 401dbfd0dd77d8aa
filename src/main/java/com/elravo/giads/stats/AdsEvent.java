/*
 * Builds a named analytics event through chained With calls, which put numeric values into metrics
 * and string values into attributes. SetPrefix can then prefix every name.
 */
package com.elravo.giads.stats;

import java.util.LinkedList;
import java.util.List;

public class AdsEvent
{
    public static final String EVENT_LEVEL_UP = "levelup";
    public static final String METRIC_LEVEL = "level";

    public static class Metric
    {
        public Metric(String name, double value)
        {
            metricName = name;
            metricValue = value;
        }

        public String metricName;
        public double metricValue;
    }

    public static class Attribute
    {
        public Attribute(String name, String value)
        {
            attributeName = name;
            attributeValue = value;
        }

        public String attributeName;
        public String attributeValue;
    }

    public AdsEvent(String eventName)
    {
        mEventName = eventName;
        mAttributes = new LinkedList<Attribute>();
        mMetrics = new LinkedList<Metric>();
    }

    /**
     * Prepends the prefix and an underscore to the event name and to each attribute and metric
     * already added, so prefix "ads" turns "levelup" into "ads_levelup". Entries added afterwards
     * keep their bare names, and a second call prefixes again.
     */
    public void SetPrefix(String prefix)
    {
        // An empty prefix leaves all names unchanged; a null prefix throws NullPointerException
        // here.
        if (prefix.equals("")) return;

        mEventName = prefix+"_"+mEventName;
        for (Attribute a : mAttributes)
        {
            a.attributeName = prefix+"_"+a.attributeName;
        }
        for (Metric m : mMetrics)
        {
            m.metricName = prefix+"_"+m.metricName;
        }
    }

    /**
     * The int overload widens to a double metric, so With("level", 5) stores 5.0.
     */
    public AdsEvent With(String name, int value)
    {
        mMetrics.add(new Metric(name, value));
        return this;
    }

    public AdsEvent With(String name, double value)
    {
        mMetrics.add(new Metric(name, value));
        return this;
    }

    public AdsEvent With(String name, String value)
    {
        mAttributes.add(new Attribute(name, value));
        return this;
    }

    public String mEventName;
    public List<Attribute> mAttributes;
    public List<Metric> mMetrics;
}
