/*
 * Holds a named analytics event as a prefix, a list of string attributes and a list of numeric
 * metrics. The With overloads add to one list or the other depending on the value type, and each
 * returns this so calls can be chained, as in new AdsEvent("x").With("a", "b").With("n", 3).
 */
package com.elravo.giservices.stats;

import java.util.LinkedList;
import java.util.List;

public class AdsEvent
{
	public static final String METRIC_LEVEL = "level";
	public static final String EVENT_LEVEL_UP = "levelup";
	
	public static class Attribute {
		
		public Attribute(String key, String value) {
			mName = key;
			mValue = value;
		}
		
		public String mName;
		public String mValue;
	}
	
	public static class Metric {
		
		public Metric(String key, double value) {
			mName = key;
			mValue = value;
		}
		
		public String mName;
		public double mValue;
	}
	
	public AdsEvent(String eventName) {
		mEventName = eventName;
		mPrefix = "";
		mAttributes = new LinkedList<Attribute>();
		mMetrics = new LinkedList<Metric>();
	}
	
	public AdsEvent With(String attributeName, String attributeValue) {
		mAttributes.add(new Attribute(attributeName, attributeValue));
		return this;
	}
	
	/**
	 * Booleans are stored as the strings "true" or "false", so they become attributes rather than
	 * metrics.
	 */
	public AdsEvent With(String attributeName, boolean attributeValue) {
		mAttributes.add(new Attribute(attributeName, attributeValue ? "true" : "false"));
		return this;
	}
	
	/**
	 * The int is widened to double and stored as a metric; adding the same name twice keeps both
	 * entries.
	 */
	public AdsEvent With(String metricName, int metricValue) {
		mMetrics.add(new Metric(metricName, metricValue));
		return this;
	}
	
	public AdsEvent With(String metricName, double metricValue) {
		mMetrics.add(new Metric(metricName, metricValue));
		return this;
	}
	
	/**
	 * Returns the first metric with that name, so a missing name and a stored 0 both give 0.
	 */
	public double GetMetric(String name) {
		for(Metric metric : mMetrics) {
			if(metric.mName.equals(name)) {
				return metric.mValue;
			}
		}
		return 0;
	}
	
	public AdsEvent SetPrefix(String prefix) {
		mPrefix = prefix;
		return this;
	}
	
	public String GetPrefix() {
		return mPrefix;
	}
	
	public String mEventName;
	public String mPrefix;
	public List<Attribute> mAttributes;
	public List<Metric> mMetrics;
}
