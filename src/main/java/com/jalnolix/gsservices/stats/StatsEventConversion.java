/*
 * Builds one conversion rule from JSON, a target event name plus a list of constraints, and tests
 * an AdsEvent against them. Create wraps the constructor and returns null for a rule that threw or
 * hit an unknown constraint type, so callers can simply drop it. Each constraint kind is an inner
 * class implementing StatsConstraint, and matches requires every one of them to hold.
 */
package com.jalnolix.gsservices.stats;

import androidx.annotation.Nullable;

import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.utils.Logger2;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatsEventConversion {

	public String eventName;
	public List<StatsConstraint> constraints = new LinkedList<>();
	/**
	 * Final and set exactly once at the end of the constructor, false after any parse error or
	 * unknown constraint.
	 */
	public final boolean isValid;

	@Nullable
	public static StatsEventConversion Create(JSONObject params) {
		StatsEventConversion conversion = null;
		try {
			conversion = new StatsEventConversion(params);
		} catch (Exception e) {
			Logger2.error("StatsEventConversion: Create: failed to load conversion: " + e.getMessage());
		}

		if (conversion != null && conversion.isValid) {
			Logger2.log("StatsEventConversion: Create: conversion is non null and valid, returning it");
			return conversion;
		} else {
			Logger2.log("StatsEventConversion: Create: conversion is either null or invalid, returning null");
			return null;
		}
	}

	public StatsEventConversion(JSONObject params) {
		boolean isValid_ = false;
		// The label lets an unknown constraint leave the try early, skipping the line that sets
		// the rule valid.
		parsing:
		try {
			eventName = params.getString("event");

			JSONArray constrainList = params.getJSONArray("constraints");
			for (int i = 0; i < constrainList.length(); i++) {
				JSONObject obj = constrainList.getJSONObject(i);
				// Keys are checked in this order, so an object with both "event_type" and
				// "attribute" becomes an event-type constraint only.
				if (obj.has("event_type")) {			// event_type: "action_end",
					constraints.add(new ConstrainEventType(obj.getString("event_type")));
				} else if (obj.has("attribute")) {		// attribute: "connectivity", value: "no_connection"
					constraints.add(new ConstrainEventAttribute(obj.getString("attribute"), obj.getString("value")));
				} else if (obj.has("metric")) {			// metric: "network_id", value: 24
					constraints.add(new ConstrainEventMetric(obj.getString("metric"), obj.getInt("value")));
				} else if (obj.has("since_install")) {	// since_install: 4320, minutes from install time
					constraints.add(new ConstrainSinceInstall(obj.getInt("since_install")));
				} else {
					Logger2.error("StatsEventConversion: constructor: during conversion creation found an unknown constrain type: " + obj.toString());
					break parsing;
				}
			}

			isValid_ = true;
		} catch (Exception e) {
			Logger2.error("StatsEventConversion: constructor: Failed to load conversion: " + e.getMessage());
		}

		isValid = isValid_;

		Logger2.log("StatsEventConversion: constructor: conversion creation is valid: " + isValid);
	}

	/**
	 * All constraints must hold; an empty constraint list matches every event.
	 */
	public boolean matches(AdsEvent event) {
		for (StatsConstraint constrain : constraints) {
			if (!constrain.matches(event)) {
				return false;
			}
		}

		return true;
	}

	public interface StatsConstraint {
		boolean matches(AdsEvent event);
	}

	public class ConstrainSinceInstall implements StatsConstraint {
		/**
		 * The stored number is multiplied by 60 before being passed to isRecentInstall, e.g. 4320
		 * becomes 259200.
		 */
		public final int sinceInstallDays;

		public ConstrainSinceInstall(int sinceInstall) {
			sinceInstallDays = sinceInstall;
		}

		@Override
		public boolean matches(AdsEvent event) {
			boolean result = false;

			GameServices services = GameServices.getInstance();

			// With no GameServices instance the constraint fails.
			if (services != null) {
				if (services.isRecentInstall(sinceInstallDays * 60))
					result = true;
			}

			Logger2.log("StatsEventConversion: ConstrainSinceInstall: IsOK: event's '" + event.eventName + "' and '" + sinceInstallDays + "' = " + result);

			return result;
		}
	}

	public class ConstrainEventType implements StatsConstraint {
		public String eventType;
		public ConstrainEventType(String eventType) {
			this.eventType = eventType;
		}

		@Override
		public boolean matches(AdsEvent event) {
			// Compared against the event's eventName, not its eventType.
			boolean result = eventType.equals(event.eventName);

			Logger2.log("StatsEventConversion: ConstrainEventType: IsOK: event's '" + event.eventName + "' and '" + eventType + "' = " + result);

			return result;
		}
	}

	public class ConstrainEventAttribute implements StatsConstraint {
		public String attributeName;
		public String attributeValue;
		public ConstrainEventAttribute(String attributeName, String attributeValue) {
			this.attributeName = attributeName;
			this.attributeValue = attributeValue;
		}

		@Override
		public boolean matches(AdsEvent event) {
			// Passes when any attribute matches both name and value; an event without attributes
			// fails.
			for (AdsEvent.AdsEventAttribute adsEventAttribute : event.attributes) {
				boolean result = adsEventAttribute.name.equals(attributeName) && adsEventAttribute.value.equals(attributeValue);

				Logger2.log("StatsEventConversion: ConstrainEventAttribute: IsOK: event's '" + adsEventAttribute.name + "' and '" + attributeName + "' = " + result);
				Logger2.log("StatsEventConversion: ConstrainEventAttribute: IsOK: event's '" + adsEventAttribute.value + "' and '" + attributeValue + "' = " + result);

				if (result)
					return true;
			}

			return false;
		}
	}

	public class ConstrainEventMetric implements StatsConstraint {
		public String metricName;
		public int metricValue;
		public ConstrainEventMetric(String metricName, int metricValue) {
			this.metricName = metricName;
			this.metricValue = metricValue;
		}

		@Override
		public boolean matches(AdsEvent event) {
			for (AdsEvent.AdsEventMetric adsEventMetric : event.metrics) {
				// Metrics are compared with a 0.1 tolerance, e.g. 24.05 matches 24 while 24.2 does
				// not.
				boolean result = adsEventMetric.name.equals(metricName) && Math.abs(adsEventMetric.value - metricValue) < 0.1;

				Logger2.log("StatsEventConversion: ConstrainEventMetric: IsOK: event's '" + adsEventMetric.name + "' and '" + metricName + "' = " + result);
				Logger2.log("StatsEventConversion: ConstrainEventMetric: IsOK: event's '" + adsEventMetric.value + "' and '" + metricValue + "' = " + result);

				if (result)
					return true;
			}

			return false;
		}
	}
}
