/*
 * Forwards a few ad lifecycle callbacks and custom events to Firebase Analytics, and pulls
 * Firebase Remote Config to trigger predicted events and bonuses. The constructor gets the
 * analytics instance, calls setup with "firebase_filter", then creates the remote config and
 * requests a first fetch. requestFetch is throttled by server time; a BackgroundTask then waits
 * until the services have an activity and posts fetchRemoteConfigAsync to the UI thread, whose
 * completion lands in onRemoteConfigFetched. That handler re-sends "pred_" keys whose value
 * changed since the locally cached copy to matching senders, and hands "bonus_" keys to the
 * services. Many other callbacks are left empty.
 */
package com.jalnolix.gsservices.stats;

import android.os.Bundle;

import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.settings.SettingsStore;
import com.jalnolix.gsservices.utils.BackgroundTask;
import com.jalnolix.gsservices.utils.Logger2;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;
import java.util.Set;

public class FirebaseStatsSender extends StatsSender {
	public FirebaseAnalytics firebaseAnalytics;
	public com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;

	/**
	 * Compared against services.getServerTime() in requestFetch; starting at 0 lets the first
	 * request through once server time is at least fetch_min_time.
	 */
	public long lastFetchTime = 0; // time when last fetch of remote config was requested

	public FirebaseStatsSender(GameServices services) {
		super(StatsManager.firebaseSender);

		try {
			firebaseAnalytics = FirebaseAnalytics.getInstance(services.getContext());
			// Runs only when getInstance succeeded, because both share one try block.
			setup(services, "firebase_filter");
			Logger2.log("FirebaseStatsSender: Firebase inited");
		} catch (Exception e) {
			Logger2.log("FirebaseStatsSender: Firebase failed to init: " + e.getMessage());
		}

		// Outside the try, so remote config is still created and fetched when analytics setup
		// failed.
		createRemoteConfig();
	}

	@Override
	public void onActivate() {

	}

	@Override
	public void onInit(String userId, String afid, int connection, String sdkVersion) {
		// not sending this data
	}

	@Override
	public void setUserId(String userId, String afid) {
		// not sending this data
	}

	@Override
	public void onAuctionStarted(String userId, int connection, String slotId, String adType, String bidders) {

	}

	@Override
	public void onAuctionCompleted(String userId, int connection, String slotId, String adType, String bidders,
									  String winner, float timeTook) {

	}

	@Override
	public void onAuctionFailed(String userId, int connection, String slotId, String adType, String bidders) {

	}

	@Override
	public void onAuctionTimedout(String userId, int connection, String slotId, String adType, String bidders) {

	}

	@Override
	public void onBidderFailed(String userId, int connection, String slotId, String bidder, String reason) {

	}

	@Override
	public void onImpressionConfirm(String userId, int connection, String impressionId, String custom0, String custom1, String custom2, int confirmed) {

	}

	@Override
	public void onRequestVideo(String userId, int connection, String slotId, String bidder, TriState personalized) {

	}

	@Override
	public void onRequestVideoCompleted(String userId, int connection, String slotId, String bidder, String adUnitId,
										   String placementId,  TriState personalized) {

	}

	@Override
	public void onRequestVideoFailed(String userId, int connection, String slotId, String bidder, String reason,
                                        String adUnitId,  String placementId, TriState personalized) {

	}

	@Override
	public void onInitAds(int connection, String keyHash) {
		// not sending this data
	}

	@Override
	public void onSlotOnScreen(String userId, int connection, String gameSlot, String slotId, String bidder,
												 boolean canShow, boolean eligible, boolean alreadyPrepared) {
		try {
			// The user id is set before every logged event so the event is attributed to that
			// user; if firebaseAnalytics is null after a failed init, the exception is caught
			// below and only logged.
			firebaseAnalytics.setUserId(userId);

			Bundle bundle = new Bundle();
			bundle.putString("gameslot", gameSlot);
			bundle.putString("slot", slotId);

			// The same bundle is logged under two event names.
			firebaseAnalytics.logEvent("ad_prompt", bundle);
			firebaseAnalytics.logEvent("gi_prompt", bundle);

			Logger2.log("Firebase: ad_prompt / gi_prompt");
		} catch (Exception e) {
			Logger2.log("Firebase: failed: " + e.getMessage());
		}
	}

	@Override
	public void onIncentiveShown(String userId, int connection, String adUnitId, String placementId) {
		// not sending this data
	}

	@Override
	public void onPause(int connection) {

	}

	@Override
	public void onResume(int connection) {
		// Each resume asks for a fetch, but requestFetch drops it unless fetch_min_time has passed
		// since the last request.
		requestFetch();
	}

	@Override
	public void onVideoFinished(String userId, int connection, String gameSlot, String slotId, String bidder,
								   boolean complete, boolean skipped, String adUnitId, String placementId, String adapterName, String pendingValue) {
		// Incomplete views produce no event at all, skipped ones included.
		if (!complete) return; // in Firebase we log rewarded ads only

		try {
			firebaseAnalytics.setUserId(userId);

			Bundle bundle = new Bundle();
			bundle.putString("gameslot", gameSlot);
			bundle.putString("slot", slotId);
			bundle.putString("net", bidder);
			bundle.putString("adid", adUnitId);
			bundle.putString("fid", placementId);

			firebaseAnalytics.logEvent("gi_reward", bundle);

			Logger2.log("Firebase: gi_reward");
		} catch (Exception e) {
			Logger2.log("Firebase: failed: " + e.getMessage());
		}
	}

	@Override
	public void onItemUsed(String userId, int connection, String gameSlot) {
		try {
			firebaseAnalytics.setUserId(userId);

			Bundle bundle = new Bundle();
			bundle.putString("gameslot", gameSlot);

			firebaseAnalytics.logEvent("item_used", bundle);

			Logger2.log("Firebase: item_usedt");
		} catch (Exception e) {
			Logger2.log("Firebase: failed: " + e.getMessage());
		}
	}

	@Override
	public void onLogGIResult(int connection, int rewarded, int clicked, int videoDuration, int videoPosition, int shown, int failReason) {
		// not sending this data
	}

	@Override
	public void onVideoStarted(String userId, int connection, String gameSlot, String slotId, String bidder,
								  String adUnitId, String placementId, String network) {
		try {
			firebaseAnalytics.setUserId(userId);

			Bundle bundle = new Bundle();
			bundle.putString("gameslot", gameSlot);
			bundle.putString("slot", slotId);
			bundle.putString("net", bidder);
			bundle.putString("adid", adUnitId);
			bundle.putString("fid", placementId);

			firebaseAnalytics.logEvent("gi_impression", bundle);

			Logger2.log("Firebase: gi_impression");
		} catch (Exception e) {
			Logger2.log("Firebase: failed: " + e.getMessage());
		}
	}

	@Override
	public void onPrerollPlayed(String userId, int connection, String preroll) {
		// not sending this data
	}

	@Override
	public void onPurchase(String finished, String level, String currency, String slotId, String questId, String token,
							  int accountNumber, boolean iap, boolean uncommenced) {
		// not sending this data
	}

	// Sending a custom event arrives here.
	@Override
	public void send(String userId, AdsEvent event) {
		try {
			firebaseAnalytics.setUserId(userId);

			Bundle bundle = new Bundle();
			String paramName;

			// adding attributes and metrics as parameters
			for(AdsEvent.AdsEventAttribute attribute : event.attributes) {
				// Internal events keep raw parameter names; others get the event type as a prefix,
				// e.g. type "shop" with attribute "item" gives parameter "shop_item".
				if (event.internal)
					paramName = attribute.name;
				else
					paramName = event.eventType + "_" + attribute.name;

				bundle.putString(paramName, attribute.value);

				Logger2.log(paramName + "=" + attribute.value);
			}

			for(AdsEvent.AdsEventMetric metric : event.metrics) {
				if (event.internal)
					paramName = metric.name;
				else
					paramName = event.eventType + "_" + metric.name;

				// Metrics go in as doubles, attributes as strings.
				bundle.putDouble(paramName, metric.value);

				Logger2.log(paramName + "=" + metric.value);
			}

			// The same prefix rule applies to the logged event name.
			if (event.internal)
				paramName = event.eventName;
			else
				paramName = event.eventType + "_" + event.eventName;

			firebaseAnalytics.logEvent(paramName, bundle);

			Logger2.log("Firebase: custom event: " + paramName);
		} catch (Exception e) {
			Logger2.log("Firebase: failed: " + e.getMessage());
		}
	}

	@Override
	public void setAutoTrackerPageName(String screenName, String screenClass) {
		// not sending this data
	}

	public final void onRemoteConfigFetched(com.google.android.gms.tasks.Task<Void> task) {
		if (task.isSuccessful()) {
			remoteConfig.activate();

			Logger2.log("FirebaseStatsSender: FetchRemoteConfig: remote config fetched");

			// Logs every key and value currently held by the remote config.
			Map<String, com.google.firebase.remoteconfig.FirebaseRemoteConfigValue> allParams = remoteConfig.getAll();
			for (String param : allParams.keySet()) {
				Logger2.log("FirebaseStatsSender: FetchRemoteConfig: '" + param + "' = '" + allParams.get(param).asString() + "'");
			}

			try {
				// Keys starting with "pred_" each carry a comma-separated list used as a sender
				// filter.
				Set<String> predictedEvents = remoteConfig.getKeysByPrefix("pred_");
				Logger2.log("FirebaseStatsSender: FetchRemoteConfig: got predicted events: " + predictedEvents.size());
				String parsedString, configId;
				boolean hasCached;
				for (String event : predictedEvents) {
					// A per-key try so one bad key does not stop the remaining ones.
					try {
						parsedString = remoteConfig.getString(event);
						configId = "firebase_remote_config_" + event;								// something like: "firebase_remote_config_pred_ad"
						hasCached = services.hasSetting(configId);									// is there a locally cached config value for this key
						// Send only when nothing is cached yet or the value changed, e.g. cached
						// "a,b" and fetched "a,b" does nothing, while fetched "a,c" sends the
						// event with filter ["a","c"] and caches "a,c".
						if (!hasCached || !parsedString.equals(services.getSetting(configId, ""))) {	// current config wasn't yet locally cached or is different from previous cached one
							Logger2.log("FirebaseStatsSender: FetchRemoteConfig: got event: '" + event + "' with '" + parsedString + "' which differs from a cached one '" + services.getSetting(configId, "") + "'");
							String[] filter = parsedString.split(",");
							// The dispatched event is named after the remote config key itself.
							services.getStatsManager().sendToSendersMatching(new AdsEvent(event), filter);				// we send a predicted event to the matching senders
							// Cached after sending, so a later fetch with the same value is
							// ignored; if sending throws, the cache is not updated and the next
							// fetch tries again.
							services.setSettingString(configId, parsedString);											// and we store this fact (that we've received this event and sent this event)
						} else {
							Logger2.log("FirebaseStatsSender: FetchRemoteConfig: got event: '" + event + "' with '" + parsedString + "' which is equal to locally cached, do nothing");
						}
					} catch (Exception e) {
						Logger2.error("FirebaseStatsSender: FetchRemoteConfig: exception on parsing remote config: " + e.getMessage());
					}
				}

				// now lets parse the bonuses
				Set<String> bonusEvents = remoteConfig.getKeysByPrefix("bonus_");
				// Each "bonus_" key is passed with its raw string value to onIncomingBonus, again
				// guarded per key.
				for (String event : bonusEvents) {
					try {
						services.onIncomingBonus(event, remoteConfig.getString(event));
					} catch (Exception e) {
						Logger2.error("FirebaseStatsSender: FetchRemoteConfig: Failed to parse bonuses: " + e.getMessage());
					}
				}
			} catch (Exception e) {
				Logger2.error("FirebaseStatsSender: FetchRemoteConfig: Failed to parse remove config: " + e.getMessage());
			}

		} else {
			// The failure may carry no exception, hence the fallback text.
			Throwable exceptionEvent = task.getException();
			String errorInfo = (exceptionEvent != null)? exceptionEvent.getMessage() : "unknown (no exception)";

			Logger2.log("FirebaseStatsSender: FetchRemoteConfig: Remote config failed: " + errorInfo);
		}
	}

	public final void fetchRemoteConfigAsync(boolean developerModeEnabled) {
		// Production fetches honour SettingsStore.cacheSeconds as the cache age; developer mode
		// passes 0 to skip it.
		long minimumIntervalForProduction = SettingsStore.cacheSeconds;
		long usedInterval = developerModeEnabled? 0 : minimumIntervalForProduction;
		com.google.android.gms.tasks.Task<Void> fetchRequest = remoteConfig.fetch(usedInterval);
		// The listener is scoped to the activity, and its completion is handled by
		// onRemoteConfigFetched.
		fetchRequest.addOnCompleteListener(services.getActivity(), task -> onRemoteConfigFetched(task));
	}

	public void createRemoteConfig() {
		try {
			remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
			requestFetch();		// fetch it right away
			Logger2.log("FirebaseStatsSender: CreateRemoteConfig: remote config was created and fetch was requested");
		} catch (Exception e) {
			Logger2.error("FirebaseStatsSender: CreateRemoteConfig: exception on creating and fetching remote config: " + e.getMessage());
		}
	}

	public final void waitForActivityAndFetch(boolean developerModeEnabled) {
		// Blocks the calling thread, polling once per second until an activity exists;
		// requestFetch starts this through BackgroundTask. An interrupted sleep is only logged and
		// the loop keeps waiting.
		while (services.getActivity() == null) {
			try {
				Logger2.log("FirebaseStatsSender: FetchRemoteConfig: waiting for activity to be present (GSServices.Init() call) for 1 more second...");
				Thread.sleep(1000);
			} catch (Exception e) {
				Logger2.error("FirebaseStatsSender: FetchRemoteConfig: something is wrong during waiting for an activity: " + e.getMessage());
			}
		}
		try {
			// The fetch and its listener registration are posted to the UI thread of the activity
			// found above.
			services.getActivity().runOnUiThread(() -> fetchRemoteConfigAsync(developerModeEnabled));
		} catch (Exception e) {
			Logger2.warn("FirebaseStatsSender: FetchRemoteConfig: Cannot run ui thread to settle loading enabled, exception: " + e.getMessage());
		}
	}

	public void requestFetch() {
		// we track time of last request attempt and if we exceed "fetch_min_time" time, we request another fetch

		long nowTime = services.getServerTime();
		// Throttle window in the same units as getServerTime, e.g. with 60, last request at 1000
		// and now at 1030 the call returns, at 1060 it proceeds.
		long minTimeSeconds = services.getSettingsConfig().getInt("fetch_min_time", 60);		// default is 60 seconds

		if (nowTime - lastFetchTime < minTimeSeconds)
			return;

		// Stamped before the fetch is attempted, so a failed or still pending fetch also blocks
		// new requests until the window passes.
		lastFetchTime = services.getServerTime();

		boolean developerModeEnabled = (AdsSettings.isTest == 1);

		if (developerModeEnabled) {
			// In test mode the minimum fetch interval on the settings is lowered to 60 seconds;
			// fetchRemoteConfigAsync additionally passes 0.
			com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings settings = new com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings.Builder()
					.setMinimumFetchIntervalInSeconds(60)
					.build();
			remoteConfig.setConfigSettingsAsync(settings);

			Logger2.log("FirebaseStatsSender: FetchRemoteConfig: set minimum fetch interval to 60 seconds as being in developer mode");
		}

		new BackgroundTask(() -> waitForActivityAndFetch(developerModeEnabled));
	}
}
