/*
 * Picks an in-house ad bid. requestBid sends the user, app and today's win count to a bid URL,
 * filters the returned bids by show caps and install rules, and makes a weighted random pick,
 * which it returns through BidCallback and caches in static fields shared by every instance. The
 * cache is reused only while its ecpm is nonzero, its day matches RewardedWinTracker.cacheDay()
 * and both AdsSettings.useWins and useServerCallback are off. notifyShow counts a win, clears the
 * cache and saves the count, and loadWins and saveWins keep that count in shared preferences
 * together with the day of month it belongs to.
 */
package com.jalnolix.gsads.mediators.gs;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.jalnolix.gsads.rewarded.RewardedWinTracker;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.HttpCallback;
import com.jalnolix.gsservices.utils.HttpRequest;
import com.jalnolix.gsservices.utils.Logger2;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InhouseBidder {
    /**
     * 0 means no cached bid; the other cached fields are read only when this is nonzero.
     */
    private static int cachedEcpm = 0;
    /**
     * Compared with RewardedWinTracker.cacheDay(), not with getDayOfMonth().
     */
    private static int cachedDay = 0;
    private static String cachedRequestId;
    private static String cachedBidId;
    private static String cachedName;

    /**
     * packageName, installed and dailyCap are set only for package bids; for a promo bid without a
     * package, packageName stays null.
     */
    private class BidCandidate {
        public int weight;
        public int ecpm;
        public String requestId;
        public String packageName;
        public int installed;
        public int dailyCap;
        public String promo;
    }

    private GsInhouseMediator host;
    /**
     * Shows counted for winsDay, the day of month they belong to; both are reloaded from
     * preferences by loadWins.
     */
    private int wins;
    private int winsDay;

    public InhouseBidder(GsInhouseMediator host) {
        this.host = host;
    }

    /**
     * Only the day of month is kept, so a count saved on the 5th of one month and loaded on the
     * 5th of the next is not reset.
     */
    public int getDayOfMonth() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * installed 1 needs the package present, 0 needs it absent (getPackageInfo throws when it is
     * missing); any other value returns false, e.g. installed 2 is never eligible.
     */
    public boolean isPackageEligible(Context context, String packageName, int installed) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            if (installed == 1)
                return true;
        } catch (Exception ex) {
            if (installed == 0)
                return true;
        }
        return false;
    }

    public synchronized void loadWins(Context context) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(AdsSettings.sharedFileName, Context.MODE_PRIVATE);
            wins = sharedPref.getInt("gi_wins", 0);
            winsDay = sharedPref.getInt("gi_wins_day", 0);
            // A stored day of 0, the default, never equals a day of month, so the first load
            // starts at zero for today; the reset is only in memory until saveWins runs.
            if (winsDay != getDayOfMonth()) {
                wins = 0;
                winsDay = getDayOfMonth();
            }
        } catch (Exception ex) {
            Logger2.warning("Failed to load wins: " + ex.getMessage());;
        }
    }

    /**
     * The increment is not synchronized. The new count is saved with the current winsDay. A show
     * drops the cached bid, so the next request checks the shown ad's caps again.
     */
    public void notifyShow() {
        wins++;
        cachedEcpm = 0;
        try {
            // saveWins catches its own errors, so this catch only sees failures from getGsAds or
            // GetContext.
            saveWins(host.getGsAds().GetContext());
        } catch (Exception ex) {
            Logger2.warning("Failed OnWon: " + ex.getMessage());;
        }
    }

    public void requestBid(final BidCallback callback) {
        String country = host.getGsAds().GetUser().getCountry();
        // Reloading on every request resets the count after a day change before it is sent as the
        // wins value.
        loadWins(host.getGsAds().GetContext());

        // Returns the cached bid straight through the callback without a network request.
        if (cachedEcpm != 0 && RewardedWinTracker.cacheDay() == cachedDay && !AdsSettings.useWins && !AdsSettings.useServerCallback) {
            Logger2.info("GIBidder: not using wins, can use cached");
            callback.onBidResult(cachedEcpm, cachedRequestId, cachedBidId, cachedName);
            return;
        }

        // Free-form query values are URL encoded before concatenation.
        String url = AdsSettings.gsBidUrl
                    + "app=" + Uri.encode(host.getAdId())
                    + "&user_id=" + Uri.encode(host.getGsAds().GetUser().getUserId())
                    + "&dev_id=" + Uri.encode(host.getGsAds().GetUser().getDevId())
                    + "&payer=" + (host.getGsAds().GetUser().isPaying() ? "1" : "0")
                    + "&channel=" + (host.getGsAds().GetUser().isOrganic() ? "organic" : "paid")
                    + "&day=" + host.getGsAds().GetUser().getDaysSinceInstall()
                    + "&v=" + Uri.encode(host.getGsAds().GetServices().getSdkVersion())
                    + "&country=" + Uri.encode(country)
                    + "&wins=" + wins;
        Logger2.info("Inhouse bidder cache url: " + url);
        HttpRequest request = new HttpRequest(url);
        // The outcome is delivered only through the callback; requestBid itself returns nothing.
        request.send(true, new HttpCallback() {
            @Override
            public void onSuccess(String text) {
                try {
                    JSONObject jsonObject = new JSONObject(text);
                    // "id" is optional and becomes an empty bid id when missing, while a missing
                    // "bids" array throws and ends in onBidFailed.
                    String bidId = "";
                    if (jsonObject.has("id"))
                        bidId = jsonObject.getString("id");
                    JSONArray bids = jsonObject.getJSONArray("bids");
                    List<BidCandidate> candidates = new LinkedList<BidCandidate>();
                    int totalShows = 0;

                    for (int i = 0; i < bids.length(); i++) {
                        JSONObject bid = bids.getJSONObject(i);
                        // Stays true unless a promo bid without "package" was added, so a promo
                        // bid that also has a package falls through to the package checks, with
                        // its promo kept.
                        boolean isPackage = true;

                        String promo = "";
                        if (bid.has("promo")) {
                            promo = bid.getString("promo");
                            // Scales ecpm by 100 and truncates, e.g. 1.259 becomes 125.9 and then
                            // 125.
                            int ecpm = BigDecimal.valueOf(bid.getDouble("ecpm")).movePointRight(2).intValue();
                            int weight = bid.getInt("w");
                            int daily = bid.getInt("daily");
                            int total = bid.getInt("total");
                            int shows = 0;
                            int allShows = 0;
                            if (host != null) {
                                shows = host.getShows(promo);
                                allShows = host.getGlobalShows(promo);
                                Logger2.info(promo + " shown " + shows + " times today of " + daily + " and global " + allShows + " from " + total);
                                // A promo is skipped once today's shows reach daily or its global
                                // shows reach total, e.g. daily 3 with 3 shows today.
                                if (shows >= daily || allShows >= total)
                                    continue;
                            }
                            if (!bid.has("package")) {
                                BidCandidate candidate = new BidCandidate();
                                candidate.requestId = bid.getString("req_id");
                                candidate.weight = weight;
                                candidate.ecpm = ecpm;
                                candidate.promo = promo;
                                candidates.add(candidate);
                                isPackage = false;
                            }
                        }

                        if (isPackage) {
                            int ecpm = BigDecimal.valueOf(bid.getDouble("ecpm")).movePointRight(2).intValue();
                            String requestId = bid.getString("req_id");
                            String packageName = bid.getString("package");
                            int installed = bid.getInt("installed"); // 1 = must be installed, 0 = must not be installed
                            int daily = bid.getInt("daily");
                            int weight = bid.getInt("w");

                            // Ineligible packages are skipped before their shows are read, so they
                            // add nothing to totalShows.
                            if (isPackageEligible(host.getGsAds().GetContext(), packageName, installed)) {
                                int shows = 0;
                                if (host != null) {
                                    shows = host.getShows(requestId);
                                    // Added before the daily cap check, so capped packages still
                                    // count toward the total limit; promo bids without a package
                                    // never add to it.
                                    totalShows += shows;
                                    Logger2.info(requestId + " shown " + shows + " times today of " + daily);
                                    if (shows >= daily)
                                        continue;
                                }
                                BidCandidate candidate = new BidCandidate();
                                candidate.requestId = requestId;
                                candidate.weight = weight;
                                candidate.ecpm = ecpm;
                                candidate.packageName = packageName;
                                candidate.installed = installed;
                                candidate.dailyCap = daily;
                                candidate.promo = promo;
                                candidates.add(candidate);
                            }
                        }
                    }

                    // Checked even when candidates exist, e.g. with gsTotalMaxShow 10, two
                    // eligible packages shown 4 and 6 times fail every bid.
                    if (totalShows >=  AdsSettings.gsTotalMaxShow) {
                        Logger2.info("BidHelper Max show");
                        callback.onBidFailed("No bid found");
                        return;
                    }

                    if (candidates.size() > 0) {
                        int totalWeight = 0;
                        for (BidCandidate candidate : candidates) {
                            totalWeight += candidate.weight;
                        }
                        // If every weight is 0 nothing is picked and the request ends as "No bid
                        // found".
                        if (totalWeight > 0) {
                            // weighted random pick among the candidates
                            int index = (int)Math.floor(Math.random() * totalWeight);
                            for (BidCandidate candidate : candidates) {
                                index -= candidate.weight;
                                if (index < 0) {
                                    // The cache is filled before the callback runs; cachedName
                                    // gets the promo, which is an empty string for package bids
                                    // without one.
                                    cachedEcpm = candidate.ecpm;
                                    cachedDay = RewardedWinTracker.cacheDay();
                                    cachedRequestId = candidate.requestId;
                                    cachedBidId = bidId;
                                    cachedName = candidate.promo;
                                    callback.onBidResult(candidate.ecpm, candidate.requestId, bidId, candidate.promo);
                                    return;
                                }
                            }
                        }
                    }

                    Logger2.info("BidHelper No bid");
                    callback.onBidFailed("No bid found");
                } catch (Exception ex) {
                    Logger2.info("BidHelper Exception");
                    // Any JSON or parsing error ends the request through onBidFailed with the
                    // exception's message.
                    callback.onBidFailed(ex.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                Logger2.info("BidHelper OnError");
                callback.onBidFailed(error);
            }
        });
    }

    /**
     * Synchronized with loadWins on the same instance, so a save and a load do not interleave.
     */
    public synchronized void saveWins(Context context) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(AdsSettings.sharedFileName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("gi_wins", wins);
            editor.putInt("gi_wins_day", winsDay);
            // commit writes the values before returning, unlike apply.
            editor.commit();
        } catch (Exception ex) {
            Logger2.warning("Failed to save wins: " + ex.getMessage());;
        }
    }
}
