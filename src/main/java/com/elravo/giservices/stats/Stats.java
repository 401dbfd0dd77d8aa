/*
 * Turns app, game-flow and ad calls into analytics events and fans them out to a registered list
 * of StatsSender objects. Game-flow methods build an AdsEvent and hand it to
 * services.RecordCustomEvent. Ad and lifecycle callbacks instead loop over a snapshot from
 * GetSenders and call the matching sender method with the current userId and connection state.
 * Senders are registered through the two Activate methods or through WithSender and
 * WithEarlySender; an early sender goes into both lists, and SendQueued skips it. The senders list
 * is also the lock for both lists, and CheckIfFirst keeps one-time flags in shared preferences so
 * the install, first-loading and first-purchase events are recorded once per stored flag.
 */
package com.elravo.giservices.stats;

import android.content.Context;
import android.content.SharedPreferences;

import com.elravo.giservices.GIServices;
import com.elravo.giservices.settings.GISettings;
import com.elravo.giservices.utils.GILogger;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Main Stats class which can send events to different Analytics services.
 * Senders are attached with WithSender / WithEarlySender.
 */
public class Stats
{
	protected GIServices services;

	/**
	 * Empty until SetUserID is called; every sender call that takes a user id uses this value as
	 * it stands at call time.
	 */
	protected String userId;
	/**
	 * Every registered sender, early ones included; this list is also the monitor that guards both
	 * lists.
	 */
	protected List<StatsSender> senders;
	/**
	 * Subset of senders added through WithEarlySender; SendQueued compares against it by
	 * reference.
	 */
	protected List<StatsSender> earlySenders;
	
	/**
	 * Wall-clock milliseconds set by EventStartLoading and 0 until then; lastStepTime moves
	 * forward with each loading step so time_since_prev measures the gap to the previous event.
	 */
	protected long loadStartTime;
	protected long lastStepTime;
	/**
	 * Set by EventTutorialStart; the tutorial step and finish events report their elapsed time
	 * from it.
	 */
	protected long tutorialStartTime;
	
	public static String SENDER_AWS = "AMA";
	public static String SENDER_FIREBASE = "FIREBASE";

	public Stats(GIServices theServices)
	{
		loadStartTime = 0;
		lastStepTime = 0;
		tutorialStartTime = 0;

		services = theServices;
		userId = "";
		senders = new LinkedList<StatsSender>();
		earlySenders = new LinkedList<StatsSender>();
	}

	/**
	 * Synchronized on this Stats object, so two Activate calls cannot both pass the
	 * IsIntegrationActive check and register two senders with the same ID. WithSender and
	 * WithEarlySender called directly do not take this lock. An exception while building the
	 * sender is logged and swallowed, and the lists stay as they were.
	 */
	public synchronized void ActivateAWSSender(Context context, String accessKey, String privateKey, boolean isEarlySender) {
		try
		{
			GILogger.d("Activating AWS Sender: early: " + isEarlySender);

			if(!IsIntegrationActive(SENDER_AWS))
			{
				// The sender gets the long-lived application context rather than whatever context
				// the caller passed in.
				StatsSender sender = new AwsStatsSender(services, context.getApplicationContext(), accessKey, privateKey);
				if (isEarlySender)
				{
					WithEarlySender(sender);
				}
				else
				{
					WithSender(sender);
				}
			}
			else
			{
				GILogger.d("It's already activated!");
			}
		}
		catch (Exception e)
		{
			GILogger.d("Can't activate AWS Sender: " + e.getMessage());
		}
	}

	/**
	 * Same check-then-register flow under the same object lock as ActivateAWSSender, keyed on
	 * SENDER_FIREBASE.
	 */
	public synchronized void ActivateFirebaseSender(boolean isEarlySender)
	{
		try
		{
			GILogger.d("Activating Firebase Sender: early: " + isEarlySender);

			if(!IsIntegrationActive(SENDER_FIREBASE))
			{
				StatsSender sender = new FirebaseStatsSender(services);
				if (isEarlySender)
				{
					WithEarlySender(sender);
				}
				else
				{
					WithSender(sender);
				}
			}
			else
			{
				GILogger.d("It's already activated!");
			}
		}
		catch (Exception e)
		{
			GILogger.d("Can't activate Firebase Sender: " + e.getMessage());
		}
	}

	/**
	 * Reads the timestamp stored under tag, where 0 means never set. On that first call it stores
	 * the current time, so every later call returns false, even after a restart. apply() updates
	 * the in-memory preferences at once and writes to disk in the background, so a call made right
	 * after still sees the value. Example: the first EventStartLoading stores "startloading" and
	 * gets true; the next one finds a nonzero time and gets false.
	 */
	public boolean CheckIfFirst(String tag) {

		long last = services.GetContext().getSharedPreferences(GISettings.TRAF_FILENAME, Context.MODE_PRIVATE).getLong(tag, 0);
		if(last == 0) {
			SharedPreferences.Editor flags = services.GetContext().getSharedPreferences(GISettings.TRAF_FILENAME, Context.MODE_PRIVATE).edit();
			flags.putLong(tag, System.currentTimeMillis());
			flags.apply();
			return true;
		}
		return false;
	}

	/**
	 * Linear scan using equals on each element; an empty array gives false.
	 */
	public boolean Contains(String[] array, String value) {
		for(String item : array) {
			if(item.equals(value)) {
				return true;
			}
		}
		return false;
	}

	public void EventAssetsDownloadFinishWithType(String type, int size, int timeSpent, String assetsType, String connection) {

		AdsEvent event = new AdsEvent("Assets_download_finish");
		// String arguments become attributes, and size and timeSpent become metrics through the
		// int overload.
		event.With("type", type).With("assets_type", assetsType).With("connection", connection).With("size", size).With("time_spent", timeSpent);
		services.RecordCustomEvent(event);
	}

	public void EventAssetsDownloadStartWithType(String type, int size, int timeSpent, String assetsType, String connection) {

		AdsEvent event = new AdsEvent("Assets_download_start");
		event.With("type", type).With("assets_type", assetsType).With("connection", connection).With("size", size).With("time_spent", timeSpent);
		services.RecordCustomEvent(event);
	}

	public void EventBankWindowWithType(String type, String bank_type) {
		AdsEvent event = new AdsEvent("Bank_hud");
		// The type argument is stored under the bank_type attribute, and bank_type is stored under
		// result.
		event.With("bank_type", type).With("result", bank_type);
		services.RecordCustomEvent(event);
	}

	public void EventConnectedFB() {
		AdsEvent event = new AdsEvent("FB_permisions_granted");
		services.RecordCustomEvent(event);
	}

	public void EventDbProfileCreated() {
		AdsEvent event = new AdsEvent("DB_profile_created");
		services.RecordCustomEvent(event);
	}

	public void EventFinishLoading() {

		// The first-time check runs before the regular event, so on the very first finish
		// First_loading_finish is recorded ahead of Finish_loading.
		if(CheckIfFirst("endloading")) {
			recordFirstLoadingFinish();
		}

		long current = System.currentTimeMillis();
		AdsEvent event = new AdsEvent("Finish_loading");
		// There is no long overload, so the long differences go to With(String, double) and become
		// metrics in milliseconds. If EventStartLoading has not run, loadStartTime is 0 and
		// time_since_start is the whole current time.
		event.With("time_since_start", current - loadStartTime).With("time_since_prev", current - lastStepTime);
		services.RecordCustomEvent(event);

		// Advancing the step time after recording makes the next step measure its gap from this
		// point.
		lastStepTime = current;
	}

	public void EventGameFree(int level) {
		AdsEvent event = new AdsEvent("Game_Free");
		// paying is turned into 1 or 0 so it is stored as a metric rather than as a "true"/"false"
		// attribute.
		event.With("level", level).With("country", services.GetUser().GetUserCountry()).With("user_id", services.GetUser().GetUserID()).With("dev_id", services.GetUser().GetDeviceID()).With("paying", services.GetUser().GetUserIap() ? 1 : 0);
		services.RecordCustomEvent(event);
	}

	public void EventGameStarted() {
		AdsEvent event = new AdsEvent("Start_game");
		services.RecordCustomEvent(event);
	}

	public void EventIntro(String type) {
		AdsEvent event = new AdsEvent("Intro");
		event.With("type", type);
		services.RecordCustomEvent(event);
	}

	public void EventLevelUp(int level) {

		AdsEvent event = new AdsEvent("Levelup");
		event.With("level", level);
		services.RecordCustomEvent(event);
	}

	public void EventNoResource(String name, int level, boolean can_buy) {

		AdsEvent event = new AdsEvent("No_resources");
		// amount carries the level argument, and can_buy is mapped to 1 or 0 so result is stored
		// as a metric.
		event.With("res_name", name).With("amount", level).With("result", can_buy ? 1 : 0);
		services.RecordCustomEvent(event);
	}

	public void EventPurchase(String purchaseData, String dataSignature, String price, String currency, String productId, int amount, boolean isPurchaseValid) {
		// isPurchaseValid is forwarded as given; nothing is checked here.
		GILogger.d("Stats: EventPurchase: consider it's already validated");
		recordPurchase(purchaseData, dataSignature, price, currency, productId, amount, isPurchaseValid);
	}


	public void EventSdkInit(String name, String version, String app_version) {

		AdsEvent event = new AdsEvent("SDK_Init");
		event.With("name", name).With("version", version).With("app_version", app_version);
		services.RecordCustomEvent(event);
	}

	public void EventSmallBankWindowWithAmount(double amount, String result) {

		AdsEvent event = new AdsEvent("Mini_bank_hud");
		event.With("amount", amount).With("result", result);
		services.RecordCustomEvent(event);
	}

	public void EventStartLoading() {

		if(CheckIfFirst("startloading")) {
			recordFirstLoadingStart();
		}

		AdsEvent event = new AdsEvent("Start_loading");
		// Both timings are fixed at 0 because this event opens the sequence; the clock fields are
		// set only after recording.
		event.With("time_since_start", 0).With("time_since_prev", 0);
		services.RecordCustomEvent(event);

		// Both fields get the start time, so the first EventStepLoading reports nearly equal
		// time_since_start and time_since_prev.
		loadStartTime = System.currentTimeMillis();
		lastStepTime = System.currentTimeMillis();
	}

	public void EventStepLoading(String step) {

		long current = System.currentTimeMillis();
		AdsEvent event = new AdsEvent("Loading_step");
		// Example: a start at 1000 ms followed by steps at 1500 and 1800 gives the second step
		// time_since_start 800 and time_since_prev 300.
		event.With("step", step).With("time_since_start", current - loadStartTime).With("time_since_prev", current - lastStepTime);
		services.RecordCustomEvent(event);

		lastStepTime = current;
	}
	

	public void EventTutorialFinish() {
		
		AdsEvent event = new AdsEvent("Tutorial_finish");
		// Elapsed milliseconds since EventTutorialStart; if that never ran, tutorialStartTime is 0
		// and this is the full current time.
		event.With("time_since_start", System.currentTimeMillis() - tutorialStartTime);
		services.RecordCustomEvent(event);
	}

	public void EventTutorialStart() {
		
		tutorialStartTime = System.currentTimeMillis();
		
		AdsEvent event = new AdsEvent("Tutorial_start");
		// The clock is read a second time right after tutorialStartTime is set, so this value is 0
		// or a few milliseconds.
		event.With("time_since_start", System.currentTimeMillis() - tutorialStartTime);
		services.RecordCustomEvent(event);
	}

	public void EventTutorialStep(String step) {

		AdsEvent event = new AdsEvent("Tutorial_step");
		event.With("step", step).With("time_since_start", System.currentTimeMillis() - tutorialStartTime);
		services.RecordCustomEvent(event);
	}

	public List<StatsSender> GetSenders() {
		// The list is copied under the lock, so dispatch loops walk the copy without holding the
		// lock, and a sender added meanwhile cannot break an iteration already in progress.
		List<StatsSender> result = new LinkedList<>();
		synchronized (senders) {
			for(StatsSender sender : senders) {
				result.add(sender);
			}
		}
		return result;
	}

	/**
	 * The copy is taken under the lock on senders, the same lock WithEarlySender holds while it
	 * adds to that list.
	 */
	public List<StatsSender> GetSendersEarly() {
		List<StatsSender> result = new LinkedList<>();
		synchronized (senders) {
			for(StatsSender sender : earlySenders) {
				result.add(sender);
			}
		}
		return result;
	}

	public boolean IsIntegrationActive(String statsID)
	{
		// Searches only senders, which also holds early senders because WithEarlySender adds to
		// both lists; each GetID is compared with equals.
		synchronized (senders)
		{
			for (StatsSender sender : senders)
			{
				if (sender.GetID().equals(statsID))
				{
					return true;
				}
			}
			return false;
		}
	}

	public void OnAuctionCompleted(String placementId, String auctionUnit, String reason, String statsId, float value) {
		GILogger.d("--- OnAuctionCompleted: " + placementId + " / " + reason + " / " + statsId + " / " + value);
		// Each dispatch method follows this pattern: log, take a snapshot, then call every sender
		// with the userId field and the connection state, which is read again for each sender.
		for(StatsSender sender : GetSenders()) {
			sender.OnAuctionCompleted(userId, services.GetConnectionState(), placementId, auctionUnit, reason, statsId, value);
		}
	}

	public void OnAuctionFailed(String placementId, String auctionUnit, String reason) {
		GILogger.d("--- OnAuctionFailed: " + placementId + " / " + reason);
		for(StatsSender sender : GetSenders()) {
			sender.OnAuctionFailed(userId, services.GetConnectionState(), placementId, auctionUnit, reason);
		}
	}

	public void OnAuctionStarted(String placementId, String auctionUnit, String reason) {
		GILogger.d("--- OnAuctionStarted: " + placementId + " / " + reason);
		for(StatsSender sender : GetSenders()) {
			sender.OnAuctionStarted(userId, services.GetConnectionState(), placementId, auctionUnit, reason);
		}
	}

	public void OnAuctionTimedout(String placementId, String auctionUnit, String reason) {
		GILogger.d("--- OnAuctionTimedout: " + placementId + " / " + reason);
		for(StatsSender sender : GetSenders()) {
			sender.OnAuctionTimedout(userId, services.GetConnectionState(), placementId, auctionUnit, reason);
		}
	}

	public void OnBidderFailed(String network, String placement, String reason) {
		GILogger.d("--- OnBidderFailed: " + network + " / " + placement + " / " + reason);
		for(StatsSender sender : GetSenders()) {
			sender.OnBidderFailed(userId, services.GetConnectionState(),network, placement, reason);
		}
	}

	public void OnCreate () {

		// Install is recorded once per stored "install" flag. App_launch is recorded on every
		// call, and on the first call it comes after Install.
		if(CheckIfFirst("install"))	{
			recordInstall();
		}
		recordAppLaunch();
	}

	public void OnImpressionConfirm(String adUnitFormat, String placementId, String adNetName, String precision, int revenueMicros) {
		GILogger.d("--- OnImpressionConfirm: " + adUnitFormat + " / " + placementId + " / " + adNetName + " / " + precision + " / " + revenueMicros);
		for(StatsSender sender : GetSenders()) {
			sender.OnImpressionConfirm(userId, services.GetConnectionState(), adUnitFormat, placementId, adNetName, precision, revenueMicros);
		}
	}

	public void OnInit (String version) {

		GILogger.d("--- OnInit: " + version);
		for(StatsSender sender : GetSenders()) {
			// The AFID is read from the user object at dispatch time rather than passed in.
			sender.OnInit(userId, services.GetUser().GetAFID(), services.GetConnectionState(), version, services.GetSDKVersion());
		}
	}

	public void OnInsentiveShown(String placement, String type) {
		GILogger.d("--- OnInsentiveShown: " + placement + " / " + type);
		for(StatsSender sender : GetSenders()) {
			sender.OnInsentiveShown(userId, services.GetConnectionState(), placement, type);
		}
	}

	public void OnItemUsed (String type) {

		GILogger.d("--- OnItemUsed: " + type);
		for(StatsSender sender : GetSenders()) {
			sender.OnItemUsed(userId, services.GetConnectionState(), type);
		}
	}

	public void OnLogGIResult (int player, int opponent, int origin, int damage, int level, int stars) {

		GILogger.d("--- OnLogGIResult: " + player + " / " + opponent + " / " + origin + " / " + damage + " / " + level + " / " + stars);
		
		for(StatsSender sender : GetSenders()) {
			// Unlike most dispatches, this call and the pause and resume calls do not pass userId.
			sender.OnLogGIResult(services.GetConnectionState(), player, opponent, origin, damage, level, stars);
		}
	}

	public void OnPause () {

		GILogger.d("--- OnPause");
		for(StatsSender sender : GetSenders()) {
			sender.OnPause(services.GetConnectionState());
		}
	}

	public void OnPrerollPlayed(String adId) {

		GILogger.d("--- OnPrerollPlayed: " + adId);
		for(StatsSender sender : GetSenders()) {
			sender.OnPrerollPlayed(userId, services.GetConnectionState(),adId);
		}
	}

	public void OnRequestVideo (String type, String result) {
		GILogger.d("--- OnRequestVideo: " + type + " / " + result);
		for(StatsSender sender : GetSenders()) {
			sender.OnRequestVideo(userId, services.GetConnectionState(), type, result);
		}
	}

	public void OnRequestVideoCompleted (String action, String placement, String network, String auction) {
		GILogger.d("--- OnRequestVideoCompleted: " + action + " / " + placement + " / " + network + " / " + auction);
		for(StatsSender sender : GetSenders()) {
			sender.OnRequestVideoCompleted(userId, services.GetConnectionState(), action, placement, network, auction);
		}
	}

	public void OnRequestVideoFailed (String action, String placement, String network, String auction, String error) {

		GILogger.d("--- OnRequestVideoFailed: " + action + " / " + placement + " / " + auction + " / " + error);
		for(StatsSender sender : GetSenders()) {
			sender.OnRequestVideoFailed(userId, services.GetConnectionState(), action, placement, network, auction, error);
		}
	}

	public void OnResume () {

		GILogger.d("--- OnResume");
		for(StatsSender sender : GetSenders()) {
			sender.OnResume(services.GetConnectionState());
		}
	}

	/**
	 * Logs nothing and passes no user or connection data.
	 */
	public void OnSettingsUpdated () {

		for(StatsSender sender : GetSenders()) {
			sender.OnSettingsUpdated();
		}
	}

	public void OnSlotOnScreen(String slot, String adId, String type, boolean available, boolean loaded, boolean show) {
		GILogger.d("--- OnSlotOnScreen: " + slot + " / " + adId + " / " + type + " / " + available + " / " + loaded);
		for(StatsSender sender : GetSenders()) {
			sender.OnSlotOnScreen(userId, services.GetConnectionState(), slot, adId, type, available, loaded, show);
		}
	}

	public void OnVideoFinished(String network, String placement, String type, boolean interrupted, boolean vpaid, String jstotal, String js, String errorCode, String errorMsg) {

		GILogger.d("--- OnVideoFinished: " + placement + " / " + type + " / " + interrupted + " / " + vpaid + " / " + jstotal + " / " + js + " / " + errorCode + " / " + errorMsg);
		for(StatsSender sender : GetSenders()) {
			sender.OnVideoFinished(userId, services.GetConnectionState(), network, placement, type, interrupted, vpaid, jstotal, js, errorCode, errorMsg);
		}
	}

	public void OnVideoStarted(String network, String placement, String type, String jstotal, String js, String errorCode) {

		GILogger.d("--- OnVideoStarted: " + placement + " / " + type + " / " + jstotal + " / " + js + " / " + errorCode);
		for(StatsSender sender : GetSenders()) {
			sender.OnVideoStarted(userId, services.GetConnectionState(), network, placement, type, jstotal, js, errorCode);
		}
	}
	
	/**
	 * Reaches every sender, early ones too, through the filtered path; SendQueued leaves the early
	 * senders out.
	 */
	public void SendEvent(AdsEvent event) {
		
		GILogger.d("--- Sending custom event: " + event.mEventName);
		
		List<StatsSender> senders = GetSenders();
		for(StatsSender sender : senders) {
			sender.SendEventFiltered(userId, event);
		}
	}

	public void SendEventCustom(AdsEvent event) {
		GILogger.d("--- Sending custom event with additional prefix: " + event.mEventName);
		// SetPrefix changes the caller's event object, so the "a" prefix stays on it and applies
		// to any later send of the same object.
		SendEvent(event.SetPrefix("a"));
	}

	/**
	 * Uses each sender's unfiltered SendEvent, and only for senders whose GetID appears in stats;
	 * an empty array reaches no sender.
	 */
	public void SendEventTo(AdsEvent event, String[] stats) {

		GILogger.d("--- Sending unfiltered event: " + event.mEventName + " to " + Arrays.toString(stats));
		List<StatsSender> senders = GetSenders();
		for(StatsSender sender : senders) {
			if(Contains(stats, sender.GetID())) {
				sender.SendEvent(userId, event);
			}
		}
	}

	/**
	 * Sends only to senders that are not also in earlySenders, matched by reference. Example:
	 * senders [A, B] with early senders [A] deliver only to B.
	 */
	public void SendQueued(AdsEvent event) {
		GILogger.d("--- Sending queued event: " + event.mEventName);
		List<StatsSender> senders = GetSenders();
		List<StatsSender> earlySenders = GetSendersEarly();
		for(StatsSender sender : senders) {
			boolean alreadySend = false;
			for(StatsSender early : earlySenders) {
				if(sender == early) {
					alreadySend = true;
					GILogger.d("Consider event '" + event.mEventName + "' already send for early sender: " + early.statsId);
					break;
				}
			}
			if(!alreadySend) {
				sender.SendEventFiltered(userId,event);
			}
		}
	}

	/**
	 * The parameter shadows the userId field, which stays unchanged; each sender gets the user
	 * object's ID together with the new value.
	 */
	public void SetAFID(String userId) {

		GILogger.d("Stats.SetAFID: " + userId);

		for(StatsSender sender : GetSenders())
		{
			sender.OnAFIDSet(services.GetUser().GetUserID(), userId);
		}
	}

	public void SetUserID(String theUserId) {

		// The field is set before the senders are notified, so they and every later dispatch see
		// the new ID.
		userId = theUserId;

		GILogger.d("Stats.SetUserID: " + userId);
		
		for(StatsSender sender : GetSenders())
		{
			sender.OnUserIDSet(userId, services.GetUser().GetAFID());
		}
	}

	/**
	 * Fires the game-flow events in their usual order, so the loading and tutorial timings come
	 * out as small gaps. Because it goes through CheckIfFirst, running it on a fresh install uses
	 * up the startloading, endloading and purchase flags, and later real calls will not emit
	 * First_loading_start, First_loading_finish or af_firstbuy.
	 */
	public void TestAllBasicGameEvents() {

		GILogger.d("-------------------------------------------");
		GILogger.d("TestAllBasicGameEvents: started");
		
		EventStartLoading();
		
		EventStepLoading("step1");
		EventStepLoading("step2");
		EventStepLoading("test_step");
		EventStepLoading("step3");
		EventStepLoading("step4");
		
		EventFinishLoading();
		
		EventGameStarted();
		
		EventTutorialStart();
		
		EventTutorialStep("step1");
		EventTutorialStep("step2");
		EventTutorialStep("test_step");
		EventTutorialStep("step3");
		EventTutorialStep("step4");
		
		EventTutorialFinish();
		
		EventSdkInit("fb", "1.0", "1.0");
		EventLevelUp(10);
		EventDbProfileCreated();
		EventBankWindowWithType("hud", "big");
		EventSmallBankWindowWithAmount(10, "big");
		EventNoResource("gold", 500, true);
		EventIntro("first");
		EventConnectedFB();
		EventGameFree(1);
		EventPurchase("{\"orderId\":\"GPA.3321-3016-4194-01555\",\"packageName\":\"com.gameinsight.crtd\",\"productId\":\"com.gameinsight.crtd.herotoken1\",\"purchaseTime\":1527778543608,\"purchaseState\":0,\"developerPayload\":\"OFFER_REQUEST_5_298_1_499{\\\"gold\\\":530,\\\"nectar\\\":590,\\\"ore\\\":0,\\\"crystals\\\":170,\\\"xp\\\":0,\\\"level\\\":1,\\\"p_level\\\":8}\",\"purchaseToken\":\"aojdgobmpohkhocajlofdpon.AO-J1OxNLA02Iwuw8JQnDbn8ByiPw9uyI5G4Nke4l8yOQyQolfH8qOkOPMm-fACbpT-76bzOjcwXipJr2RnODui3eL6KKl16fdsqWR4OLTHqE9tSKPHRYUYQHU6qnutV_CoWEl5PIwp287sVCL27uAuYYDUeFxbAbA\"}", "cGhBPNmejQ6VegYNmA4jPxvYDDIh+YxtaAevh44gDlYMQX0kXFfzbiUVNd9ltUxLFWLYNcO7NCIgzIkIeLtQsSznvIw2G0z0XAPwve1gD6QVzQbcvnZcxkMfw4lhE/kvw2vi6mo7WtXpI0idSCQtoXTFUvVgbQTU5uki9DeVBStsX06pgRzJGt5aLw77iNyzz1sA3+1YkOqFnajdM9MNmlnTqPl7bQv97K3Kc1pRdZ5YCOT5/P1xmwB+FDhgwBum/xeV0TEwnikVU2pqHYjYnqFw7QCOfg95MqNFvzdFPZMFE31o868W+mR6+4p28vWs3+ivV2BkAOvy3oBS+681Eg==", "4.99", "USD", "com.elravo.crtd.herotoken1", 1, true);
		
		GILogger.d("TestAllBasicGameEvents: finished");
		GILogger.d("-------------------------------------------");
	}

	public Stats WithEarlySender(StatsSender sender) {
		// Both lists are changed under the one lock, so a reader holding that lock never sees the
		// sender in earlySenders without it also being in senders.
		synchronized (senders)
		{
			GILogger.d("Stats: WithEarlySender (events won't be delayed until settings): " + sender.statsId);
			senders.add(sender);
			earlySenders.add(sender);
			return this;
		}
	}

	public Stats WithSender(StatsSender sender) {
		synchronized (senders)
		{
			GILogger.d("Stats: WithSender: " + sender.statsId);
			senders.add(sender);
			return this;
		}
	}

	protected void recordAppLaunch() {

		AdsEvent event = new AdsEvent("App_launch");
		services.RecordCustomEvent(event);
	}

	protected void recordFirstLoadingFinish() {
		
		AdsEvent event = new AdsEvent("First_loading_finish");
		services.RecordCustomEvent(event);
	}

	protected void recordFirstLoadingStart() {

		AdsEvent event = new AdsEvent("First_loading_start");
		services.RecordCustomEvent(event);
	}

	protected void recordFirstBuy() {

		AdsEvent event = new AdsEvent("af_firstbuy");
		services.RecordCustomEvent(event);
	}

	protected void recordInstall() {
		
		AdsEvent event = new AdsEvent("Install");
		services.RecordCustomEvent(event);
	}
	
	/**
	 * Senders are notified first. If price is not a number, Double.parseDouble throws after that
	 * point, so the Purchase event and the first-buy check are skipped and the exception goes to
	 * the caller. Example: "4.99" becomes the price metric 4.99.
	 */
	private void recordPurchase(String orderData, String signature, String price, String currency, String productId, int amount, boolean validity) {
		
		GILogger.d("--- Sending purchase event");

		// Notify all senders
		for(StatsSender sender : GetSenders())	{
			sender.OnPurchase(userId, orderData, signature, price, currency, productId, amount, validity);
		}
		
		{
			AdsEvent event = new AdsEvent("Purchase");
			// validity goes through the boolean overload, so validated is stored as a
			// "true"/"false" attribute.
			event.With("price", Double.parseDouble(price)).With("currency", currency).With("name", productId).With("amount", amount).With("validated", validity);
			services.RecordCustomEvent(event);
		}
		
		// On the first purchase also record the af_firstbuy event.
		{
			// The flag is kept under "purchase", so later purchases, including those after a
			// restart, skip af_firstbuy.
			if(CheckIfFirst("purchase")) {
				recordFirstBuy();
			}
		}
	}

}
