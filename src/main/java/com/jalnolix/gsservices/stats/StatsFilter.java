/*
 * Decides per sender whether an AdsEvent is forwarded, whether extra converted events are emitted,
 * and whether the sender is then flushed through onActivate. applyFilter fills the allow, forbid,
 * flush and conversion collections from a JSON object in which every section is optional.
 * sendEvent uses them in order: allow/forbid check, conversions, then flush rules, and
 * isFreshInstall decides the per-event flush for recent installs.
 */
package com.jalnolix.gsservices.stats;

import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.utils.Logger2;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatsFilter {
	public StatsSender sender;
	public String senderName;

	public Set<String> allowedEvents;
	public Set<String> forbiddenEvents;

	public Set<String> flushAfterEvents;

	public List<StatsEventConversion> conversions;

	// if we have this filter and it's player install time
	// is less than freshInstallThreshold, then we flush this
	// sender after EVERY sent event
	public long freshInstallThreshold;
	/**
	 * Consulted only for the fresh-install flush, not for "flush_after" matches.
	 */
	public Set<String> flushAllExcludes;

	public StatsFilter(StatsSender sender, String senderName, JSONObject obj) {
		this.sender = sender;
		this.senderName = senderName;

		allowedEvents = new HashSet<>();
		forbiddenEvents = new HashSet<>();
		flushAfterEvents = new HashSet<>();

		conversions = new LinkedList<>();

		freshInstallThreshold = 0;
		flushAllExcludes = new HashSet<>();

		// applyFilter only adds to these collections; reset empties them first when a new filter
		// must replace the old one.
		applyFilter(obj);
	}

	/**
	 * Leaves sender and senderName untouched, only the filter contents are cleared.
	 */
	public void reset() {
		allowedEvents = new HashSet<>();
		forbiddenEvents = new HashSet<>();
		flushAfterEvents = new HashSet<>();

		conversions = new LinkedList<>();
		freshInstallThreshold = 0;
		flushAllExcludes = new HashSet<>();
	}

	public void applyFilter(JSONObject jsonObject) {
		Logger2.log("StatsFilter: ApplyFilter: " + senderName + ": " + (jsonObject != null? jsonObject.toString() : "null"));

		// Each section has its own try, so a missing key, or a null object, only logs and leaves
		// that section empty.
		try {
			JSONArray events = jsonObject.getJSONArray("allowed_events");

			for (int j = 0; j < events.length(); j++) {
				String event = events.getString(j);
				allowedEvents.add(event);
			}
		} catch (Exception e) {
			Logger2.log("StatsFilter: ApplyFilter: Can't find allowed events: " + e.getMessage());
		}

		try {
			JSONArray events = jsonObject.getJSONArray("forbidden_events");

			for (int j = 0; j < events.length(); j++) {
				String event = events.getString(j);
				forbiddenEvents.add(event);
			}
		} catch (Exception e) {
			Logger2.log("StatsFilter: ApplyFilter: Can't find forbidden events: " + e.getMessage());
		}

		try {
			JSONArray events = jsonObject.getJSONArray("flush_after");

			for (int j = 0; j < events.length(); j++) {
				String event = events.getString(j);
				flushAfterEvents.add(event);
			}
		} catch (Exception e) {
			Logger2.log("StatsFilter: ApplyFilter: Can't find flush events: " + e.getMessage());
		}

		try {
			JSONArray conversionEvents = jsonObject.getJSONArray("conversion");

			for (int j = 0; j < conversionEvents.length(); j++) {
				StatsEventConversion conversion = StatsEventConversion.Create(conversionEvents.getJSONObject(j));
				if (conversion != null) {
					Logger2.log("StatsFilter: ApplyFilter: conversion created and added: " + conversion.eventName);
					conversions.add(conversion);
				} else {
					Logger2.error("StatsFilter: ApplyFilter: conversion wasn't created for params: " + conversionEvents.getJSONObject(j).toString());
				}
			}

		} catch (Exception e) {
			Logger2.log("StatsFilter: ApplyFilter: Can't find conversion events: " + e.getMessage());
		}

		try {
			// Timed conversions are parsed the same way and land in the same list as plain ones.
			JSONArray conversionEvents = jsonObject.getJSONArray("timed_conversion");

			for (int j = 0; j < conversionEvents.length(); j++) {
				StatsEventConversion conversion = StatsEventConversion.Create(conversionEvents.getJSONObject(j));
				if (conversion != null) {
					Logger2.log("StatsFilter: ApplyFilter: timed conversion created and added: " + conversion.eventName);
					conversions.add(conversion);
				} else {
					Logger2.error("StatsFilter: ApplyFilter: timed conversion wasn't created for params: " + conversionEvents.getJSONObject(j).toString());
				}
			}

		} catch (Exception e) {
			Logger2.log("StatsFilter: ApplyFilter: Can't find timed conversion events: " + e.getMessage());
		}

		try {
			JSONObject freshInstall = jsonObject.getJSONObject("fresh_install");
			// Set before the excludes are read, so a threshold without "flush_all_excludes" still
			// takes effect with an empty exclude list.
			freshInstallThreshold = freshInstall.getLong("seconds_threshold");

			JSONArray events = freshInstall.getJSONArray("flush_all_excludes");
			for (int j = 0; j < events.length(); j++) {
				String event = events.getString(j);
				flushAllExcludes.add(event);
			}

			Logger2.log("StatsFilter: ApplyFilter: For sender '" + senderName + "' fresh install threshold is: " + freshInstallThreshold);

			if (freshInstallThreshold != 0)
				Logger2.log("For sender '" + senderName + "' fresh install excludes are: " + flushAllExcludes.toString());

		} catch (Exception e) {
			Logger2.log("StatsFilter: ApplyFilter: Can't find fresh install flush all excludes: " + e.getMessage());
		}

	}

	public boolean sendEvent(String action, AdsEvent event) {
		boolean wasSent = false;

		// An empty allow list allows nothing and "*" allows everything; forbidding wins, e.g.
		// allowed {"*"} with forbidden {"ad_click"} blocks only ad_click.
		boolean isAllowed = (allowedEvents.size() > 0) && (allowedEvents.contains("*") || allowedEvents.contains(event.eventName));
		boolean isForbidden = (forbiddenEvents.size() > 0) && (forbiddenEvents.contains("*") || forbiddenEvents.contains(event.eventName));

		if (isAllowed && !isForbidden) {
			sender.send(action, event);
			wasSent = true;
		} else {
			Logger2.log("StatsFilter: SendEvent: Event wouldn't be send to '" + senderName + "' because it's not allowed: " + event.eventName);
		}

		// remappings
		for (StatsEventConversion conversion : conversions) {

			// Conversions run even when the original event was blocked, and each matching rule
			// sends a new event carrying only its name.
			Logger2.log("StatsFilter: SendEvent: Check conversion '" + conversion.eventName + "' for event '" + event.eventName + "'");
			if (conversion.matches(event)) {
				sender.send(action, new AdsEvent(conversion.eventName));
				Logger2.log("StatsFilter: SendEvent: Sent remapped event to '" + senderName + "': " + conversion.eventName);
				wasSent = true;
			}
		}

		boolean shouldFlush = false;

		// Flushing is considered only when something was sent, either the event itself or a
		// converted one.
		if (wasSent) {
			if (flushAfterEvents.size() > 0 && (flushAfterEvents.contains("*") || flushAfterEvents.contains(event.eventName)))
				shouldFlush = true;

			// for users that are fresh enough
			// we flush sender after EVERY sent event
			if (!shouldFlush && isFreshInstall() && !flushAllExcludes.contains(event.eventName)) {
				shouldFlush = true;
			}
		}

		if (shouldFlush) {
			sender.onActivate();
		}

		return wasSent;
	}

	public final boolean isFreshInstall() {
		boolean result = false;

		GameServices services = GameServices.getInstance();

		if (services != null) {
			// freshInstallThreshold stays 0 when no fresh_install section was given; with no
			// GameServices instance the result is false.
			if (services.isRecentInstall(freshInstallThreshold))
				result = true;
		}

		return result;
	}
}
