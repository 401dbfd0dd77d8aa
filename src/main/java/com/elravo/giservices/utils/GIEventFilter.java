/*
 * Parses server-sent event filters and tests analytics events against them. Each filter names one
 * event and holds constraints built from its constraints array, each checking event type,
 * attribute equality or a metric value, plus optional custom data. DoesMatch needs the event name
 * to match and every constraint to hold. Parsing errors are logged rather than thrown, so a bad
 * entry yields a partly filled filter and a bad array stops at the failing element.
 */
package com.elravo.giservices.utils;

import com.elravo.giservices.stats.AdsEvent;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// structure from server:
// "filters" : [
// {
//      "event" : "game_loaded",                                                                                    // event name
//      "constraints" : [{"event_type" : "conversion"}, {"attribute" : "app_build", "value" : "prod"}, {"metric" : "level", "value" : 1}] // constraints (may be null or empty)
//      "custom_data" : "",                                                                                         // custom data (string or JSON string) (may be null or empty)
// }]

public class GIEventFilter
{
    public interface Constraint
    {
        boolean matches(AdsEvent evt);
    }

    public class EventTypeConstraint implements Constraint
    {
        protected String mEventType;

        public EventTypeConstraint(String type)
        {
            mEventType = type;
        }

        @Override
        public boolean matches(AdsEvent evt)
        {
            // The event's type is the stream prefix it was recorded with.
            return mEventType.equals(evt.mPrefix);
        }
    }

    public class AttributeConstraint implements Constraint
    {
        protected String mAttributeName;
        protected String mAttributeValue;

        public AttributeConstraint(String name, String value)
        {
            mAttributeName = name;
            mAttributeValue = value;
        }

        @Override
        public boolean matches(AdsEvent evt)
        {
            // Passes when any attribute with this name has the configured value; same-named
            // attributes with other values don't cause failure.
            for (AdsEvent.Attribute attr : evt.mAttributes)
            {
                if (attr.mName.equals(mAttributeName))
                {
                    if (attr.mValue.equals(mAttributeValue))
                    { return true; }
                }
            }

            return false;
        }
    }

    public class MetricConstraint implements Constraint
    {
        protected String mMetricName;
        protected int mValue;

        public MetricConstraint(String metric, int value)
        {
            mMetricName = metric;
            mValue = value;
        }

        @Override
        public boolean matches(AdsEvent evt)
        {
            for (AdsEvent.Metric metric : evt.mMetrics)
            {
                if (metric.mName.equals(mMetricName))
                {
                    // Uses a 0.1 tolerance, so for whole-number metric values this acts as
                    // equality; any same-named metric within range passes.
                    if (Math.abs(metric.mValue - mValue) < 0.1)
                    { return true; }
                }
            }

            return false;
        }
    }

    public String mEvent;
    /**
     * Empty when the filter has no constraints, in which case the event name alone decides the
     * match.
     */
    public List<Constraint> mConstrains = new LinkedList<>();
    /**
     * Null when custom_data is absent or parsing failed before reaching it.
     */
    public String               mCustomData;

    public GIEventFilter(JSONObject data)
    {
        try
        {
            mEvent = data.getString("event");

            if (data.has("constraints"))
            {
                JSONArray constrains = data.getJSONArray("constraints");
                for (int j = 0; j < constrains.length(); ++j)
                {
                    // Each recognised key adds its own constraint, so one object with both
                    // attribute and metric keys adds two that read the same value field, and an
                    // object with none of the three keys adds nothing.
                    JSONObject constrain = constrains.getJSONObject(j);
                    if (constrain.has("event_type"))
                    { mConstrains.add(new EventTypeConstraint(constrain.getString("event_type"))); }
                    // The value is read with getString, so a numeric JSON value such as 1 is
                    // compared as "1".
                    if (constrain.has("attribute"))
                    { mConstrains.add(new AttributeConstraint(constrain.getString("attribute"), constrain.getString("value"))); }
                    // value is read with getInt, so 1.9 becomes 1, and a non-numeric value throws,
                    // ending parsing of the remaining constraints and custom_data.
                    if (constrain.has("metric"))
                    { mConstrains.add(new MetricConstraint(constrain.getString("metric"), constrain.getInt("value"))); }
                }
            }

            if (data.has("custom_data"))
            { mCustomData = data.getString("custom_data"); }
        }
        catch (Exception e)
        {
            // The filter keeps whatever was parsed so far; a missing event name leaves mEvent
            // null, so the filter never matches.
            GILogger.e("GIEventFilter: failed to load filter, exception: " + e.getMessage());
        }
    }

    /**
     * Returns an empty list for null input; an element that is not an object stops the loop,
     * keeping the filters built before it, while a filter's own parse errors don't stop it.
     */
    static public List<GIEventFilter> CreateFromJSONArray(JSONArray filters)
    {
        List<GIEventFilter> filter_list = new LinkedList<>();

        if (filters != null)
        {
            try
            {
                for (int i = 0; i < filters.length(); ++i)
                {
                    JSONObject filter = filters.getJSONObject(i);
                    filter_list.add(new GIEventFilter(filter));
                }
            }
            catch (Exception e)
            {
                GILogger.e("GIEventFilter: CreateFromJSONArray: exception: " + e.getMessage());
            }
        }

        return filter_list;
    }

    /**
     * A missing or non-array filters key, or a null settings object, makes this return an empty
     * list.
     */
    static public List<GIEventFilter> CreateFromJSONObject(JSONObject settingsFilters)
    {
        List<GIEventFilter> filter_list = new LinkedList<>();

        try
        {
            JSONArray filters = settingsFilters.getJSONArray("filters");
            filter_list = CreateFromJSONArray(filters);
        }
        catch (Exception e)
        {
            GILogger.e("GIEventFilter: CreateFromJSONObject: exception: " + e.getMessage());
        }

        return filter_list;
    }

    /**
     * Example: a filter for game_loaded with constraints event_type conversion and metric level 1
     * matches a game_loaded event recorded with prefix conversion and a level metric of 1; without
     * that metric it fails.
     */
    public boolean DoesMatch(AdsEvent evt)
    {
        if (evt.mEventName.equals(mEvent))
        {
            // check constrains
            for (Constraint c : mConstrains)
            {
                if (!c.matches(evt))
                { return false; }
            }

            return true;
        }

        return false;
    }

}
