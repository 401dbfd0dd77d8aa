/*
 * Defines the shared base for analytics backends driven by StatsManager. setup binds GameServices,
 * builds a StatsFilter from a bundled JSON asset or its server-side replacement, and evaluates the
 * debug mirror flag. sendFiltered then passes each event through the filter or straight to send,
 * notifies each GameServicesListener and, when mirroring is on, copies the event to the AMA
 * sender. onSettingsUpdated and refreshDebugMirrorFlag re-run the filter and flag logic when
 * settings or the advertising id change. sendFiltered needs setup to have run, since it reads
 * services.
 */
package com.jalnolix.gsservices.stats;

import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.GameServicesListener;
import com.jalnolix.gsservices.settings.SettingsStore;
import com.jalnolix.gsservices.utils.Logger2;

import org.json.JSONObject;

/**
 * Base class for one analytics backend. Subclasses implement the abstract hooks, and sendFiltered
 * adds filtering, listener notification and debug mirroring around send.
 */
public abstract class StatsSender {
    /**
     * StatsManager matches senders by this value, and a mirrored event records it in its sender
     * attribute.
     */
    public String name;
    /**
     * Null until setup builds a filter, and it stays null if the filter config cannot be parsed;
     * sendFiltered then calls send directly.
     */
    public StatsFilter filter;
    public GameServices services;
    /**
     * Once true it stays true: updateDebugMirrorFlag returns immediately when it is set, and that
     * method is the only code here that assigns it after construction.
     */
    public boolean debugMirror;

    public StatsSender(String name) {
        debugMirror = false;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    // binds the service and creates the filter from server-side or bundled config
    public void setup(GameServices s, String filterName) {
        services = s;
        // The bundled asset is parsed first, even when server config exists. An asset string that
        // fails to parse throws before the server lookup and leaves filter null.
        String str = services.readAssetFile("gsgs/" + filterName + ".json");
        JSONObject json;
        try {
            json = new JSONObject(str);
            // Server settings stored under the filter name replace the bundled rules entirely
            // rather than being merged with them.
            JSONObject serverJson = services.getSettingsConfig().getJSONObject(filterName);
            if(serverJson != null) {
                Logger2.log("Using for filter " + filterName + " server-side config");
                json = serverJson;
            } else {
                Logger2.log("Using for filter " + filterName + " client-side config");
            }
            setFilter(new StatsFilter(this, filterName, json));
        } catch (Exception e) {
            Logger2.log("Failed to create filter: " + e.getMessage());
        }
        // Runs whether or not filter creation succeeded.
        updateDebugMirrorFlag();
    }

    public void setFilter(StatsFilter f) {
        filter = f;
    }

    /**
     * StatsManager calls these hooks with its current userId and a connection state from
     * GameServices. onSetAfId and setAutoTrackerPageName have empty defaults, so subclasses
     * override them only when needed.
     */
    public abstract void setUserId(String userId, String afid);
    public void onSetAfId(String userId, String afid) {}
    public abstract void onAuctionCompleted(String userId, int connection, String slotId, String adType, String bidders, String winner, float timeTook);
    public abstract void onAuctionFailed(String userId, int connection, String slotId, String adType, String bidders);
    public abstract void onAuctionStarted(String userId, int connection, String slotId, String adType, String bidders);
    public abstract void onAuctionTimedout(String userId, int connection, String slotId, String adType, String bidders);
    public abstract void onBidderFailed(String userId, int connection, String slotId, String bidder, String reason);
    public abstract void onImpressionConfirm(String userId, int connection, String impressionId, String custom0, String custom1, String custom2, int confirmed);
    public abstract void onInit(String userId, String afid, int connection, String sdkVersion);
    public abstract void onInitAds(int connection, String keyHash);
    public abstract void onIncentiveShown(String userId, int connection, String adUnitId, String placementId);
    public abstract void onItemUsed(String userId, int connection, String item);
    public abstract void onLogGIResult(int connection, int rewarded, int clicked, int videoDuration, int videoPosition, int shown, int failReason);
    public abstract void onPause(int connection);
    public abstract void onPrerollPlayed(String userId, int connection, String preroll);
    public abstract void onPurchase(String id, String name, String description, String price, String currency, String tid, int amount, boolean validated, boolean sandbox);
    public abstract void onRequestVideo(String userId, int connection, String slotId, String bidder, TriState personalized);
    public abstract void onRequestVideoCompleted(String userId, int connection, String slotId, String bidder, String adUnitId, String placementId, TriState personalized);
    public abstract void onRequestVideoFailed(String userId, int connection, String slotId, String bidder, String reason, String adUnitId, String placementId, TriState personalized);
    public abstract void onResume(int connection);
    public abstract void onSlotOnScreen(String userId, int connection, String gameSlot, String slotId, String bidder, boolean canShow, boolean eligible, boolean alreadyPrepared);
    public abstract void onVideoFinished(String userId, int connection, String gameSlot, String slotId, String bidder, boolean complete, boolean skipped, String adUnitId, String placementId, String adapterName, String pendingValue);
    public abstract void onVideoStarted(String userId, int connection, String gameSlot, String slotId, String bidder, String adUnitId, String placementId, String network);
    public abstract void send(String userId, AdsEvent event);
    public abstract void onActivate();
    public void setAutoTrackerPageName(String screenName, String screenClass) {}

    /**
     * With a filter, the filter decides and res says whether it sent; without one, send is called and
     * res stays true.
     */
    public void sendFiltered(String userId, AdsEvent event) {
        // A filter that rejects an event therefore suppresses both the OnEventSent notifications
        // and the mirror copy.
        boolean res = true;
        if(filter != null)
            res = filter.sendEvent(userId, event);
        else
            send(userId, event);
        if(res) {
            for (GameServicesListener listener : services.getServices()) {
                listener.OnEventSent(name, event);
            }
            // Mirroring happens for every sender once GameServices.setDebugMirrorEvents has switched
            // it on, not only for senders whose own flag is on. The mirror != this check stops the
            // AMA sender from mirroring to itself.
            if(debugMirror || SettingsStore.debugMirrorEvents) {
                // mirror the event to the AMA sender for debugging
                StatsSender mirror = services.getStatsManager().findSender(StatsManager.amaSender);
                if(mirror != null && mirror != this) {
                    // The copy goes through mirror.send, not sendFiltered, so the AMA sender's own
                    // filter is not applied and the copy is not mirrored again. The sender and
                    // name_original attributes record where it came from.
                    AdsEvent mirrorEvent = new AdsEvent(event, "debug_mirror");
                    mirrorEvent.addAttribute("sender", name);
                    mirrorEvent.addAttribute("name_original", event.eventName);
                    mirror.send(userId, mirrorEvent);
                }
            }
        }

    }

    /**
     * Turns the flag on only when this sender's name appears in debug_mirror_senders and either
     * the stored user id or the advertising id appears in its checklist setting. Matching is by
     * substring containment; for example, a senders list "AMA,D2D" contains both "AMA" and "D2D".
     * Exceptions are logged, and the flag stays off.
     */
    private void updateDebugMirrorFlag() {
        // do not bother if it's already on
        if(debugMirror) {
            Logger2.log("StatsSender: UpdateDebugMirrorFlag: flag is already enabled (whether through cheat client call or through settings/ADID update, so skip further checks and attempts to toggle it");
            return;
        }
        try {
            if (services == null || services.getSettingsConfig() == null) {
                Logger2.log("StatsSender: UpdateDebugMirrorFlag: no service/settings, skip processing, flag would remain in OFF state");
                return;
            }
            String sendersList = services.getSettingsConfig().getString("debug_mirror_senders", "");
            Logger2.log("StatsSender: UpdateDebugMirrorFlag: debug_mirror_senders (current sender: " + name + ") : '" + sendersList + "'");

            if (sendersList.contains(name)) {
                String user_list = services.getSettingsConfig().getString("checklist_users", "");
                String selfId = services.getDataStore().getUserId();
                Logger2.log("StatsSender: UpdateDebugMirrorFlag: checklist users (our user id - " + selfId + "): '" + user_list + "'");
                boolean prev = debugMirror;

                // The isEmpty guard matters: String.contains("") is always true, so an empty user
                // id would otherwise match any checklist.
                debugMirror = !selfId.isEmpty() && user_list.contains(selfId);
                if (!debugMirror) {
                    // The advertising id is consulted only when the user id did not match and the
                    // id is ready. Until then the flag stays off, and a later
                    // refreshDebugMirrorFlag call from StatsManager can turn it on.
                    boolean res = services.getLifecycle().isAdvertisingIdReady();
                    Logger2.log("StatsSender: UpdateDebugMirrorFlag: ADID request result: " + res);
                    if (res) {
                        String advertisingID = services.getLifecycle().getAdvertisingId();
                        String ADIDUserList = services.getSettingsConfig().getString("checklist_adids", "");
                        Logger2.log("StatsSender: UpdateDebugMirrorFlag: ADIDs users (our ADID - " + advertisingID + "): '" + ADIDUserList + "'");
                        if (ADIDUserList.contains(advertisingID)) {
                            debugMirror = true;
                        }
                    }
                }

                Logger2.log("StatsSender: UpdateDebugMirrorFlag: " + prev + " -> " + debugMirror);
            }
        } catch(Exception ex) {
            Logger2.error("StatsSender: UpdateDebugMirrorFlag: something gone wrong: " + ex.getMessage());
        }
    }

    /**
     * Public entry point used by StatsManager.refreshSenders when the advertising id becomes
     * available.
     */
    public void refreshDebugMirrorFlag() {
        updateDebugMirrorFlag();
    }

    /**
     * Only server-side JSON stored under the filter's senderName rewrites the rules, through reset
     * and then applyFilter; without it, the current rules are kept. Both steps share one try, so a
     * throw in the filter part skips the flag update.
     */
    public void onSettingsUpdated() {
        try {
            if(filter != null) {
                JSONObject json = services.getSettingsConfig().getJSONObject(filter.senderName);
                if (json != null) { // server-side config exists
                    filter.reset();
                    filter.applyFilter(json);
                    Logger2.log("Updated filter from server-side settings");
                }
            }
            updateDebugMirrorFlag();
        } catch(Exception ex) {
            Logger2.warn("OnSettingsUpdated: " + ex.getMessage());
        }
    }
}
