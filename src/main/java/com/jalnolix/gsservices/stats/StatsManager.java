/*
 * Routes analytics events from the game and ad stack to a set of registered StatsSender backends.
 * Named log methods build AdsEvent objects and hand them to GameServices.sendAlertEvent. The ad
 * and lifecycle callbacks loop over a snapshot of the senders and call the matching StatsSender
 * hook with the current user id and connection state. Senders join through addSender or
 * withEarlySender; early ones get the delayed events replayed at once and are then skipped by
 * sendQueuedEvent. One-time milestones (install, first loading start and finish, first purchase)
 * are gated by markOnce, which keeps a timestamp per key in SharedPreferences.
 */
package com.jalnolix.gsservices.stats;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.jalnolix.gsconsent.GSConsent;
import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.billing.PurchaseError;
import com.jalnolix.gsservices.settings.SettingsStore;
import com.jalnolix.gsservices.utils.InitListener;
import com.jalnolix.gsservices.utils.Logger2;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Registered as an InitListener when the advertising id is not ready yet, so that
 * setAdvertisingInfo later refreshes each sender's debug mirror flag.
 */
public class StatsManager implements InitListener {
    public GameServices services;
    /**
     * Guarded by synchronizing on the list itself; readers either hold that lock or iterate a copy
     * from getSenders.
     */
    public List<StatsSender> senders; // all registered senders
    /**
     * Every element here is also in senders; withEarlySender takes the senders lock first and this
     * one second when adding.
     */
    public List<StatsSender> earlySenders; // "early" senders, receiving events before settings request
    /**
     * Wall-clock milliseconds, 0 until the matching log method runs: logStartGameLoading sets
     * startTime and prevTime, logFinishGameLoading moves prevTime, and logTutorialStart sets
     * tutorialStart.
     */
    public long startTime, prevTime, tutorialStart;
    /**
     * Empty until setUserId runs; it is passed along with every dispatched event and forwarded
     * callback.
     */
    public String userId;

    /**
     * These names are compared against sender names by hasSender and findSender. amaSender also
     * picks the debug mirror target in StatsSender.sendFiltered. The activate methods use
     * amaSender and firebaseSender for their duplicate checks.
     */
    public static String amaSender = "AMA";
    public static String firebaseSender = "FIREBASE";
    public static String d2dSender = "D2D";
    public static String fbSender = "FB";
    public static String afSender = "AF";

    public StatsManager(GameServices services) {
        startTime = prevTime = tutorialStart = 0;
        this.services = services;
        userId = "";
        senders = new LinkedList<>();
        earlySenders = new LinkedList<>();

        // The advertising id feeds StatsSender's debug mirror check, so the refresh runs now if
        // the id is ready and is otherwise deferred to the setAdvertisingInfo callback.
        if(services.getLifecycle() != null && services.getLifecycle().isAdvertisingIdReady()) {
            refreshSenders();
        } else {
            services.getLifecycle().addListener(this);
        }
    }

    /**
     * Returns a copy taken under the list lock, so callers can loop over it while senders are
     * added concurrently without a ConcurrentModificationException; a sender added after the copy
     * is taken misses that dispatch.
     */
    public List<StatsSender> getSenders() {
        List<StatsSender> newSenders = new LinkedList<>();

        synchronized (senders) {
            for (StatsSender sender : senders) {
                newSenders.add(sender);
            }
        }

        return newSenders;
    }

    /**
     * Same copy-under-lock pattern as getSenders, applied to earlySenders.
     */
    public List<StatsSender> getEarlySenders() {
        List<StatsSender> newSenders = new LinkedList<>();

        synchronized (earlySenders) {
            for (StatsSender sender : earlySenders) {
                newSenders.add(sender);
            }
        }

        return newSenders;
    }

    /**
     * logEvent skips the prefix check. sendPrefixedEvent makes dispatchToSenders raise an alert
     * when eventType is empty, but the event is still sent.
     */
    public void logEvent(AdsEvent event) {
        dispatchEvent(event, false);
    }
    public void sendPrefixedEvent(AdsEvent event) {
        dispatchEvent(event, true);
    }

    public final void dispatchEvent(AdsEvent event, boolean prefixed) {
        List<StatsSender> senders = getSenders();
        dispatchToSenders(event, prefixed, senders);
    }

    /**
     * Sends through sendFiltered, so each sender's filter, listener notification and debug
     * mirroring apply. The prefix check only reports and does not stop the loop: a prefixed event
     * with eventType "" triggers alertError with key stats_send_event_prefix and is then sent to
     * every sender in the list.
     */
    public final void dispatchToSenders(AdsEvent event, boolean prefixed, List<StatsSender> senders) {
        Logger2.log("--- Sending custom event " + (prefixed ? "" : "(legacy, no prefix check)") + ": " + event.eventName
                + ", senders amount: " + ((senders != null) ? senders.size() : "null"));

        if (prefixed && event.eventType.isEmpty()) {
            services.alertError("Stats.SendEvent() is called directly without event's prefix", "stats_send_event_prefix");
        }

        for (StatsSender sender : senders) {
            sender.sendFiltered(userId, event);
        }
    }

    /**
     * Re-evaluates each sender's debug mirror flag, which depends on the advertising id. A flag
     * that is already on stays on, because updateDebugMirrorFlag returns early in that case.
     */
    public final void refreshSenders() {
        List<StatsSender> senders = getSenders();

        for (StatsSender sender : senders) {
            sender.refreshDebugMirrorFlag();
        }
    }

    /**
     * Passes each sender the current user id, the AFID from the data store, the connection state
     * and the SDK version. userId is still empty here unless setUserId ran first.
     */
    public void onInit() {
        Logger2.log("--- OnInit");
        for (StatsSender sender : getSenders()) {
            sender.onInit(userId, services.getDataStore().getAfid(), services.getConnectionState(), services.getSdkVersion());
        }
    }

    /**
     * First_loading_start goes out only on the first call ever recorded in SharedPreferences.
     * Start_loading goes out on every call with both metrics fixed at 0, and then both timers
     * restart, so later Finish_loading metrics measure from this call.
     */
    public void logStartGameLoading() {
        if(markOnce("startloading"))
            onFirstLoadingStart();
        services.sendAlertEvent(new AdsEvent("Start_loading").addIntMetric("time_since_start", 0)
                                                             .addIntMetric("time_since_prev", 0));
        startTime = System.currentTimeMillis();
        prevTime = System.currentTimeMillis();
    }

    public void logFinishGameLoading() {
        if(markOnce("endloading"))
            onFirstLoadingFinish();
        // Example: a start logged at t=1000 ms and a finish at 3500 give time_since_start 2500 and
        // time_since_prev 2500. A second finish at 4000 gives 3000 and 500, because prevTime moves
        // to each finish while startTime stays. Without a prior start, startTime is 0 and both
        // metrics equal the current epoch milliseconds.
        long cur = System.currentTimeMillis();
        services.sendAlertEvent(new AdsEvent("Finish_loading").addDoubleMetric("time_since_start", cur - startTime)
                                                              .addDoubleMetric("time_since_prev", cur - prevTime));
        prevTime = cur;
    }

    /**
     * The start and finish events share the same attribute and metric layout and differ only in
     * event name; size and time_spent are sent unchanged as int metrics.
     */
    public void logAssetDownloadStart(String type, int size, int time_spent, String assetsType, String connection) {
        services.sendAlertEvent(
                new AdsEvent("Assets_download_start")
                        .addAttribute("type", type)
                        .addAttribute("assets_type", assetsType)
                        .addAttribute("connection", connection)
                        .addIntMetric("size", size)
                        .addIntMetric("time_spent", time_spent)
        );
    }

    public void logAssetDownloadFinish(String type, int size, int time_spent, String assetsType, String connection) {
        services.sendAlertEvent(
                new AdsEvent("Assets_download_finish")
                        .addAttribute("type", type)
                        .addAttribute("assets_type", assetsType)
                        .addAttribute("connection", connection)
                        .addIntMetric("size", size)
                        .addIntMetric("time_spent", time_spent)
        );
    }

    public void logSplashShown() {
        Logger2.log("Stats: EventSplashShown");
        services.sendAlertEvent(new AdsEvent("Splash_shown"));
    }

    /**
     * Calls GSConsent's static ShouldShowBanner by reflection, with a null receiver and no
     * arguments, and casts the result to Boolean. Any failure is caught and reported as false,
     * meaning no splash is pending; this includes the method being absent or returning null, which
     * fails on unboxing.
     */
    public boolean isSplashPending() {
        try {
            GSConsent consent = GSConsent.instance;
            // ShouldShowBanner is looked up by name
            return (Boolean) GSConsent.class.getMethod("ShouldShowBanner", (Class<?>[]) null).invoke(null, (Object[]) null);
        } catch (Exception ex) {
            Logger2.error("ShouldSendEventSplashShown: exception: " + ex.toString() + " (" + ex.getMessage() + ")");
            return false;
        }
    }

    public void logLevelUp(int level) {
        services.sendAlertEvent(new AdsEvent("Levelup").addIntMetric("level", level));
    }

    /**
     * Resets the tutorial timer first, so Tutorial_step and Tutorial_finish report the
     * milliseconds elapsed since this call.
     */
    public void logTutorialStart() {
        tutorialStart = System.currentTimeMillis();
        services.sendAlertEvent(new AdsEvent("Tutorial_start").addDoubleMetric("time_since_start", System.currentTimeMillis() - tutorialStart));
    }

    public void onFirstLoadingStart() {
        services.sendAlertEvent(new AdsEvent("First_loading_start"));
    }

    public void onFirstLoadingFinish() {
        services.sendAlertEvent(new AdsEvent("First_loading_finish"));
    }

    /**
     * If logTutorialStart never ran, tutorialStart is 0 and time_since_start equals the current
     * epoch milliseconds.
     */
    public void logTutorialStep(String step) {
        services.sendAlertEvent(new AdsEvent("Tutorial_step").addAttribute("step", step).addDoubleMetric("time_since_start", System.currentTimeMillis() - tutorialStart));
    }

    public void logTutorialFinish() {
        services.sendAlertEvent(new AdsEvent("Tutorial_finish").addDoubleMetric("time_since_start", System.currentTimeMillis() - tutorialStart));
    }

    /**
     * Install is sent only the first time markOnce sees the key "install"; App_launch is sent on
     * every call.
     */
    public void trackInstall() {
        if (markOnce("install"))
            sendInstall();
        trackAppLaunch();
    }

    public void sendInstall() {
        services.sendAlertEvent(new AdsEvent("Install"));
    }

    public void trackAppLaunch() {
        services.sendAlertEvent(new AdsEvent("App_launch"));
    }

    // stores the first call time for the key; returns true only on the first call
    public boolean markOnce(String eventName) {
        // Reads the app-private preferences file named by SettingsStore.trafficKey (mode 0 is
        // MODE_PRIVATE). A missing key reads as 0, which marks the event as not yet seen.
        long elapsedtime = services.getContext().getSharedPreferences(SettingsStore.trafficKey, 0).getLong(eventName, 0);
        if(elapsedtime == 0) {
            SharedPreferences.Editor ps = services.getContext().getSharedPreferences(SettingsStore.trafficKey, 0).edit();
            ps.putLong(eventName, System.currentTimeMillis());
            // apply writes to disk asynchronously, but the in-memory preferences already hold the
            // value, so an immediate second call returns false. Example: markOnce("install")
            // stores the current time and returns true on first launch, then returns false on
            // every later call until app data is cleared.
            ps.apply();
            return true;
        } else {
            return false;
        }
    }

    public void sendFirstBuy() {
        services.sendAlertEvent(new AdsEvent("af_firstbuy"));
    }

    /**
     * Every gspay event here tags native=1; the purchase and validation ones carry the sku, and
     * gspay_init carries implementation and version instead.
     */
    public void logNativePayValidationStarted(String sku) {
        services.sendAlertEvent(new AdsEvent("gspay_validation_started").addAttribute("sku", sku).addIntMetric("native", 1));
    }

    public void logNativePayValidationFailed(String sku, String status) {
        services.sendAlertEvent(new AdsEvent("gspay_validation_failed").addAttribute("sku", sku).addAttribute("status", status)
                .addIntMetric("native", 1));
    }

    public void logNativePayValidationSucceeded(String sku) {
        services.sendAlertEvent(new AdsEvent("gspay_validation_succeeded").addAttribute("sku", sku).addIntMetric("native", 1));
    }

    public void logNativePayInit(String implementation, String version) {
        services.sendAlertEvent(new AdsEvent("gspay_init").addAttribute("implementation", implementation)
                .addAttribute("version", version).addIntMetric("native", 1));
    }

    /**
     * fail_reason is the PurchaseError's toString value, and full_error_info carries the caller's
     * detailed text.
     */
    public void logNativePayPurchaseFailed(String sku, PurchaseError error, String fullErrorInfo) {
        services.sendAlertEvent(new AdsEvent("gspay_purchase_failed").addAttribute("sku", sku)
                .addAttribute("fail_reason", error.toString()).addAttribute("full_error_info", fullErrorInfo)
                .addIntMetric("native", 1));
    }

    public void logNativePayPurchaseNotReady(String sku, String reason) {
        services.sendAlertEvent(new AdsEvent("gspay_purchase_not_ready").addAttribute("sku", sku)
                .addAttribute("unready_reason", reason).addIntMetric("native", 1));
    }

    public void logNativePayPurchaseStarted(String sku) {
        services.sendAlertEvent(new AdsEvent("gspay_purchase_started").addAttribute("sku", sku).addIntMetric("native", 1));
    }

    public void logNativePayPurchaseSucceeded(String sku) {
        services.sendAlertEvent(new AdsEvent("gspay_purchase_succeeded").addAttribute("sku", sku).addIntMetric("native", 1));
    }

    public void logNativePayPurchaseUnavailable(String sku) {
        services.sendAlertEvent(new AdsEvent("gspay_purchase_unavailable_sku").addAttribute("sku", sku).addIntMetric("native", 1));
    }

    @Deprecated
    public void logPurchaseWithTransaction(String name, String description, String price, String currency,
                              String tid, int price_usd, boolean validated, String locale, boolean stage) {

        // Forwards every argument unchanged to sendPurchase, including the caller's validated
        // flag.
        Logger2.log("Stats: EventPurchase: variant 3, consider it's already validated");
        sendPurchase(name, description, price, currency, tid, price_usd, validated, locale, stage);
    }

    /**
     * This and the following ad callbacks share one pattern: log, take a sender snapshot, and call
     * the same-named StatsSender hook with userId and a connection state read per sender.
     * onInitAds, onLogGIResult, onPause and onResume pass no user id.
     */
    public void onAuctionCompleted(String slotId, String adType, String bidders, String winner, float timeTook) {
        Logger2.log("--- OnAuctionCompleted: " + slotId + " / " + bidders + " / " + winner + " / " + timeTook);
        for (StatsSender sender : getSenders()) {
            sender.onAuctionCompleted(userId, services.getConnectionState(), slotId, adType, bidders, winner, timeTook);
        }
    }

    public void onAuctionFailed(String slotId, String adType, String bidders) {
        Logger2.log("--- OnAuctionFailed: " + slotId + " / " + bidders);
        for (StatsSender sender : getSenders()) {
            sender.onAuctionFailed(userId, services.getConnectionState(), slotId, adType, bidders);
        }
    }

    public void onAuctionStarted(String slotId, String adType, String bidders) {
        Logger2.log("--- OnAuctionStarted: " + slotId + " / " + bidders);
        for (StatsSender sender : getSenders()) {
            sender.onAuctionStarted(userId, services.getConnectionState(), slotId, adType, bidders);
        }
    }

    public void onAuctionTimedout(String slotId, String adType, String bidders) {
        Logger2.log("--- OnAuctionTimedout: " + slotId + " / " + bidders);
        for (StatsSender sender : getSenders()) {
            sender.onAuctionTimedout(userId, services.getConnectionState(), slotId, adType, bidders);
        }
    }

    public void onBidderFailed(String slotId, String bidder, String reason) {
        Logger2.log("--- OnBidderFailed: " + slotId + " / " + bidder + " / " + reason);
        for (StatsSender sender : getSenders()) {
            sender.onBidderFailed(userId, services.getConnectionState(), slotId, bidder, reason);
        }
    }

    public void onImpressionConfirm(String impressionId, String custom0, String custom1, String custom2, int confirmed) {
        Logger2.log("--- OnImpressionConfirm: " + impressionId + " / " + custom0 + " / " + custom1 + " / " + custom2 + " / " + confirmed);
        for (StatsSender sender : getSenders()) {
            sender.onImpressionConfirm(userId, services.getConnectionState(), impressionId, custom0, custom1, custom2, confirmed);
        }
    }

    public void onInitAds(String keyHash) {
        Logger2.log("--- OnInitAds: " + keyHash);
        for (StatsSender sender : getSenders()) {
            sender.onInitAds(services.getConnectionState(), keyHash);
        }
    }

    public void onIncentiveShown(String adUnitId, String placementId) {
        Logger2.log("--- OnInsentiveShown: " + adUnitId + " / " + placementId);
        for (StatsSender sender : getSenders()) {
            sender.onIncentiveShown(userId, services.getConnectionState(), adUnitId, placementId);
        }
    }

    public void onItemUsed(String item) {
        Logger2.log("--- OnItemUsed: " + item);
        for (StatsSender sender : getSenders()) {
            sender.onItemUsed(userId, services.getConnectionState(), item);
        }
    }

    public void onLogGIResult(int rewarded, int clicked, int videoDuration, int videoPosition, int shown, int failReason) {
        Logger2.log("--- OnLogGIResult: " + rewarded + " / " + clicked + " / " + videoDuration + " / " + videoPosition + " / " + shown + " / " + failReason);
        for (StatsSender sender : getSenders()) {
            sender.onLogGIResult(services.getConnectionState(), rewarded, clicked, videoDuration, videoPosition, shown, failReason);
        }
    }

    public void onPause() {
        Logger2.log("--- OnPause");
        for (StatsSender sender : getSenders()) {
            sender.onPause(services.getConnectionState());
        }
    }

    public void onPrerollPlayed(String preroll) {
        Logger2.log("--- OnPrerollPlayed: " + preroll);
        for (StatsSender sender : getSenders()) {
            sender.onPrerollPlayed(userId, services.getConnectionState(), preroll);
        }
    }

    /**
     * The TriState personalization value is passed through unchanged, and the log shows it through
     * its toString.
     */
    public void onRequestVideo(String slotId, String bidder, TriState isPersonalized) {
        Logger2.log("--- OnRequestVideo: " + slotId + " / " + bidder + ", personalized = " + isPersonalized);
        for (StatsSender sender : getSenders()) {
            sender.onRequestVideo(userId, services.getConnectionState(), slotId, bidder, isPersonalized);
        }
    }

    public void onRequestVideoCompleted(String slotId, String bidder, String adUnitId, String placementId, TriState isPersonalized) {
        Logger2.log("--- OnRequestVideoCompleted: " + slotId + " / " + bidder + " / " + adUnitId + " / " + placementId + ", personalized = " + isPersonalized);
        for (StatsSender sender : getSenders()) {
            sender.onRequestVideoCompleted(userId, services.getConnectionState(), slotId, bidder, adUnitId, placementId, isPersonalized);
        }
    }

    public void onRequestVideoFailed(String slotId, String bidder, String reason, String adUnitId, String placementId, TriState isPersonalized) {
        Logger2.log("--- OnRequestVideoFailed: " + slotId + " / " + bidder + " / " + adUnitId + " / " + placementId + ", personalized = " + isPersonalized);
        for (StatsSender sender : getSenders()) {
            sender.onRequestVideoFailed(userId, services.getConnectionState(), slotId, bidder, reason, adUnitId, placementId, isPersonalized);
        }
    }

    public void onResume() {
        Logger2.log("--- OnResume");
        for (StatsSender sender : getSenders()) {
            sender.onResume(services.getConnectionState());
        }
    }

    // Banner events are logged only: no sender reports banners.
    public void bannerRequested(String slot, String bidder, TriState isPersonalized) { Logger2.log("--- BannerRequested: " + slot + " / " + bidder); }
    public void bannerLoaded(String slot, String bidder, String adUnitId, String price, TriState isPersonalized) { Logger2.log("--- BannerLoaded: " + slot + " / " + bidder); }
    public void bannerFailed(String slot, String bidder, String reason, String adUnitId, String price, TriState isPersonalized) { Logger2.log("--- BannerFailed: " + slot + " / " + bidder + " / " + reason); }
    public void bannerShown(String slot, String bidder, String adUnitId, String price, String currency, String network) { Logger2.log("--- BannerShown: " + slot + " / " + bidder); }
    public void bannerHidden(String slot, String adUnitId, String bidder, boolean full, boolean clicked, String price, String currency, String network, String eventId) { Logger2.log("--- BannerHidden: " + slot + " / " + bidder); }

    /**
     * Lets each sender reload its filter from server settings and recheck its debug mirror flag;
     * unlike the other callbacks, this one writes no log line.
     */
    public void onSettingsUpdated() {
        for (StatsSender sender : getSenders()) {
            sender.onSettingsUpdated();
        }
    }

    public void onSlotOnScreen(String gameSlot, String slotId, String bidder, boolean canShow, boolean eligible, boolean alreadyPrepared) {
        Logger2.log("--- OnSlotOnScreen: " + gameSlot + " / " + slotId + " / " + bidder + " / " + canShow + " / " + eligible);
        for (StatsSender sender : getSenders()) {
            sender.onSlotOnScreen(userId, services.getConnectionState(), gameSlot, slotId, bidder, canShow, eligible, alreadyPrepared);
        }
    }

    public void onVideoFinished(String gameSlot, String slotId, String bidder, boolean complete, boolean skipped, String adUnitId, String placementId, String adapterName, String pendingValue) {
        Logger2.log("--- OnVideoFinished: " + slotId + " / " + bidder + " / " + complete + " / " + skipped + " / " + adUnitId + " / " + placementId + " / " + adapterName + " / " + pendingValue);
        for (StatsSender sender : getSenders()) {
            sender.onVideoFinished(userId, services.getConnectionState(), gameSlot, slotId, bidder, complete, skipped, adUnitId, placementId, adapterName, pendingValue);
        }
    }

    public void onVideoStarted(String gameSlot, String slotId, String bidder, String adUnitId, String placementId, String network) {
        Logger2.log("--- OnVideoStarted: " + slotId + " / " + bidder + " / " + adUnitId + " / " + placementId + " / " + network);
        for (StatsSender sender : getSenders()) {
            sender.onVideoStarted(userId, services.getConnectionState(), gameSlot, slotId, bidder, adUnitId, placementId, network);
        }
    }

    /**
     * Calls send directly, bypassing each sender's filter and the debug mirror in sendFiltered.
     * Names must match getName() exactly.
     */
    public void sendToSendersMatching(AdsEvent event, String[] sendersMask) {
        // Senders not named in sendersMask get nothing, and listed names with no registered sender
        // are ignored.
        Logger2.log("--- Sending unfiltered event: " + event.eventName + " to " + Arrays.toString(sendersMask));

        for (StatsSender sender : getSenders()) {
            if(contains(sendersMask, sender.getName())) {
                sender.send(userId, event);
            }
        }
    }

    // early senders have already received the event, so they are skipped
    public void sendQueuedEvent(AdsEvent event) {
        Logger2.log("--- Sending queued event: " + event.eventName);
        // Both lists are snapshots, and matching is by object identity, so a sender counts as
        // early only if that same instance went through withEarlySender. Example: with senders [A,
        // B] where A is early, the event goes to B only.
        List<StatsSender> allSenders = getSenders();
        List<StatsSender> early = getEarlySenders();
        senderLoop:
        for (StatsSender sender : allSenders) {
            for (StatsSender earlySender : early) {
                if (sender == earlySender) {
                    Logger2.log("Consider event '" + event.eventName + "' already send for early sender: " + earlySender.name);
                    continue senderLoop;
                }
            }
            sender.sendFiltered(userId, event);
        }
    }

    /**
     * Linear, case-sensitive match using equals; an empty mask matches nothing.
     */
    public boolean contains(String[] sendersMask, String senderToMatch) {
        for(String s : sendersMask) {
            if(s.equals(senderToMatch))
                return true;
        }
        return false;
    }

    /**
     * The stored id is used by every later event; senders are told at once, along with the
     * AFID.
     */
    public void setUserId(String id) {
        userId = id;
        Logger2.log("Stats.SetUserID: " + id);

        for (StatsSender sender : getSenders()) {
            sender.setUserId(userId, services.getDataStore().getAfid());
        }
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Senders receive the user id from the data store here, not the userId field set by setUserId,
     * together with the new AFID. This method does not store the AFID itself.
     */
    public void setAfId(String id) {
        Logger2.log("Stats.SetAFID: " + id);
        for (StatsSender sender : getSenders()) {
            sender.onSetAfId(services.getDataStore().getUserId(), id);
        }
    }

    /**
     * Matches on getName() under the senders lock, whereas findSender compares the name field; the
     * two agree unless a subclass overrides getName.
     */
    public boolean hasSender(String senderName) {
        synchronized (senders) {
            for (StatsSender sender : senders) {
                if (sender.getName().equals(senderName))
                    return true;
            }
        }

        return false;
    }

    /**
     * InitListener callback for advertising id availability. The arguments go unused because each
     * sender reads the id from the lifecycle itself.
     */
    @Override
    public void setAdvertisingInfo(boolean available, boolean limitAdTracking, String advertisingId) {
        refreshSenders();
    }

    /**
     * Synchronized on the manager, so two concurrent activations cannot both pass the hasSender
     * check and register twice. The duplicate check uses the name in amaSender. An exception while
     * constructing the sender is logged as a warning and leaves both lists unchanged.
     */
    public synchronized void activateAwsSender(Context context, String AWSKey, String AWSSecret, boolean early) {
        try {
            // A missing activity only produces a warning, and activation continues.
            if(services.getActivity() == null)
                Logger2.warn("Stats.ActivateAWSSender() is called before GSServices.Init() which may be called even if local notification received and through this break KPI metrics");

            Logger2.log("Activating AWS Sender: early: " + early);
            if (hasSender(amaSender)) {
                Logger2.log("It's already activated!");
                return;
            }

            AwsStatsSender awsSender = new AwsStatsSender(services, context.getApplicationContext(),
                    AWSKey, AWSSecret);
            if (early) {
                withEarlySender(awsSender);
            } else {
                addSender(awsSender);
            }
        } catch (Exception ex) {
            Logger2.warn("Can't activate AWS Sender: " + ex.getMessage());
        }
    }

    /**
     * Same flow as activateAwsSender, with the duplicate check on the firebaseSender name. The
     * local variable declared below shadows the static field only after the check, so hasSender
     * still receives the name string.
     */
    public synchronized void activateFirebaseSender(boolean early) {
        try {
            Logger2.log("Activating Firebase Sender: " + "early: " + early);
            if (hasSender(firebaseSender)) {
                Logger2.log("It's already activated!");
                return;
            }

            FirebaseStatsSender firebaseSender = new FirebaseStatsSender(services);
            if(early) {
                withEarlySender(firebaseSender);
            } else {
                addSender(firebaseSender);
            }
        } catch (Exception ex) {
            Logger2.warn("Can't activate Firebase Sender: " + ex.getMessage());
        }
    }

    /**
     * Registers the sender in both lists, then replays each event from services.getDelayedEvents()
     * to this sender alone as a prefixed event. This lets the sender catch up without re-sending
     * those events to senders already registered. Returns this for chaining.
     */
    public StatsManager withEarlySender(StatsSender statsSender) {
        synchronized (senders) {
            Logger2.log("Stats: WithEarlySender (events won't be delayed until settings): " + statsSender.name);
            senders.add(statsSender);
            synchronized (earlySenders) {
                earlySenders.add(statsSender);
            }
        }
        // The replay runs outside the locks, so other threads can dispatch meanwhile; a replayed
        // event with an empty eventType raises the prefix alert.
        List<AdsEvent> events = services.getDelayedEvents();
        if(!events.isEmpty()) {
            Logger2.log("Stats: WithEarlySender: sending " + events.size() + " delayed events to early sender: " + statsSender.getName());
            List<StatsSender> justNew = new LinkedList<>();
            justNew.add(statsSender);
            for(AdsEvent event : events) {
                dispatchToSenders(event, true, justNew);
            }
        }

        return this;
    }

    /**
     * Plain registration with no replay and no duplicate check here; the activate methods check
     * the name before calling this.
     */
    public StatsManager addSender(StatsSender statsSender) {
        synchronized (senders) {
            Logger2.log("Stats: WithSender: " + statsSender.name);
            senders.add(statsSender);
        }

        return this;
    }

    /**
     * Returns the first registered sender whose name field equals senderName, or null;
     * sendFiltered uses this to locate the mirror target.
     */
    @Nullable
    public StatsSender findSender(String senderName) {
        synchronized (senders) {
            for (StatsSender sender : senders) {
                if(sender.name.equals(senderName)) {
                    return sender;
                }
            }
        }
        return null;
    }

    /**
     * Senders get onPurchase first, with the raw price string. The Purchase alert, the first-buy
     * check and the user-state updates follow, in that order.
     */
    public final void sendPurchase(String name, String description, String price, String currency,
                              String tid, int price_usd, boolean validated, String locale, boolean stage) {
        Logger2.log("--- Sending purchase event");

        for (StatsSender sender : getSenders()) {
            sender.onPurchase(userId, name, description, price, currency, tid, price_usd, validated, stage);
        }

        // A price that fails to parse, such as "4,99" or null, is reported as 0 after a warning.
        // The purchase is then still recorded but never counts as a big IAP.
        double parsed_price = 0;
        try {
            parsed_price = Double.parseDouble(price);
        } catch (Exception ex) {
            Logger2.warn("EventPurchaseValidated: Failed to get parse price string ('" + price + "'): " + ex.getMessage());
        }

        services.sendAlertEvent(new AdsEvent("Purchase").addDoubleMetric("price", parsed_price)
                .addAttribute("currency", currency)
                .addAttribute("sku", tid)
                .addIntMetric("amount", price_usd)
                .addBooleanAttribute("validated", validated)
                .addAttribute("name", locale)
                .addBooleanAttribute("sandbox", stage));

        // af_firstbuy is sent only for the first purchase recorded in the preferences.
        if(markOnce("purchase"))
            sendFirstBuy();

        services.setUserIap(true);
        // A big IAP needs a price strictly above min_price_for_big_iap (default 50) and a currency
        // of exactly "USD". Example: "59.99" USD sets it; "50" USD does not, because the
        // comparison is strict; "59.99" EUR does not.
        if(parsed_price > services.getSettingsConfig().getInt("min_price_for_big_iap", 50) && currency.equals("USD"))
            services.setBigIap(true);
        // Every purchase marks the user as paying and resets days since payment to 0 before the
        // session time is recorded.
        services.setDaysSincePayment(0);
        services.markSessionTime();
    }
}
