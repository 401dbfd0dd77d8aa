/*
 * Runs one auction among a waterfall's rewarded adapters and picks the highest finished bid.
 * startAuction moves the state from NONE to RUNNING, makes this auction each adapter's auction
 * listener and arms a Timer. Adapters then answer through onBidResult or onBidFailed, and each
 * answer replaces any earlier entry for the same adapter in bids. finish runs once every adapter
 * has an entry, or when onTimeout fills the gaps with TIMEOUT entries. It then shows the winner,
 * gives every other adapter a failure reason, and notifies the listener and stats; calls made
 * after RUNNING return early.
 */
package com.jalnolix.gsads.rewarded.auctions;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.rewarded.RewardedAdapter;
import com.jalnolix.gsads.rewarded.RewardedWaterfall;
import com.jalnolix.gsads.utils.FailureSimulator;
import com.jalnolix.gsservices.UserProperties2;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.stats.StatsManager;
import com.jalnolix.gsservices.utils.Defaults;
import com.jalnolix.gsservices.utils.Logger2;
import com.jalnolix.gsservices.utils.Tracer;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Auction {
    public GSAds ads;
    public RewardedWaterfall request;
    public UserProperties2 services;
    public List<BidEntry> bids;
    public AuctionListener listener;
    /**
     * Largest amount seen by onBidResult, including the 99999 test override; finish picks the
     * winner by its own scan of bids, not from this field.
     */
    public int highestBid;

    /**
     * Stays empty until finish finds a winner.
     */
    public String winnerId;
    /**
     * Milliseconds; startAuction adds getTimeoutSeconds() converted to milliseconds before arming
     * the timer.
     */
    public int startDelay;
    public int testMode;
    public AuctionState state;
    public StatsManager stats;
    /**
     * Ad type tag passed to every stats call this class makes.
     */
    public static String adType = "rew";
    /**
     * Set at construction, so the duration sent to onAuctionCompleted includes the time before
     * startAuction is called.
     */
    public long startTime;
    /**
     * Non-null only while the timeout is armed; finish sets it to null, and onTimeout reads null
     * as "already finished".
     */
    public Timer timer;

    public enum AuctionState {
        NONE,
        RUNNING,
        FINISHED
    }

    public Auction(GSAds ads, StatsManager stats, UserProperties2 services,
                   RewardedWaterfall request, AuctionListener listener, int testMode) {
        Logger2.debug("Created auction for " + request);
        this.state = AuctionState.NONE;
        this.ads = ads;
        this.services = services;
        this.request = request;
        this.listener = listener;
        this.bids = new LinkedList<>();
        // The auction's own wait (GS_AUCTION_TIMEOUT, seconds); the first of a session waits longer.
        this.startDelay = Defaults.auctionTimeout * 1000;
        this.stats = stats;
        this.testMode = testMode;
        this.winnerId = "";

        this.startTime = System.currentTimeMillis();
        this.highestBid = 0;

        // The start is counted when the auction is built, even if startAuction is never called.
        this.stats.onAuctionStarted(
                this.request.getPlacementId(), adType, request.getAdapterNames());
    }

    /**
     * Stats are recorded before the state check, so failures that arrive late are still counted.
     */
    public synchronized void onBidFailed(final RewardedAdapter bidder, String reason) {
        this.stats.onBidderFailed(this.request.getPlacementId(), bidder.getId(), reason);
        Logger2.debug("BidFailed " + reason + " for " + bidder);

        if (this.state != AuctionState.RUNNING) {
            Logger2.error("Rewarded: Can't parse BidResult - we are not running: " + this.state);
            return;
        }

        removeBid(bidder);
        this.bids.add(new BidEntry(bidder, this.request, 0, null, BidEntry.BidStatus.FAILED));
        // removeBid keeps one entry per adapter, so the size counts distinct adapters that
        // answered; for example, with 3 adapters, two results plus this failure make 3 entries and
        // end the auction.
        if (this.bids.size() >= this.request.getAdapters().size()) {
            finish();
        }
    }

    public synchronized void onBidResult(final RewardedAdapter bidder, int amount, Object result) {
        try {
            // If this throws, the result is dropped before any state check, so this bidder gets no
            // entry and the auction can then end only through onTimeout or the other bidders'
            // entries.
            FailureSimulator.throwIfTestFailure(FailureSimulator.FailureMode.AUCTION_FAIL_TIMEOUT);
        } catch (Exception e) {
            Logger2.debug("Ignoring result due to tests");
            return;
        }

        Logger2.debug("BidResult " + bidder + " for " + amount);

        if (this.state != AuctionState.RUNNING) {
            Logger2.error("Can't parse BidResult - we are not running: " + this.state);
            return;
        }

        // A bidder whose class matches the test winner gets its amount forced to 99999, so it
        // outbids any ordinary bid.
        if (bidder.getClass() == this.ads.GetWinnerForTest()) {
            Logger2.debug("Setting high bid for test");
            amount = 99999;
        }

        if (amount > highestBid) {
            highestBid = amount;
        }

        removeBid(bidder);
        bids.add(new BidEntry(bidder, request, amount, result, BidEntry.BidStatus.FINISHED));
        if (bids.size() >= request.getAdapters().size()) {
            finish();
        }
    }

    /**
     * The state check makes repeat calls harmless: the first call moves to FINISHED, and later
     * calls log and return.
     */
    public final synchronized void finish() {
        Logger2.debug("Auction finished");
        if (this.state != AuctionState.RUNNING) {
            Logger2.error("Trying to finish auction in wrong state: " + this.state);
            return;
        }

        // Clearing the timer lets a timeout task that is already waiting for the lock see null and
        // return.
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.timer = null;

        this.state = AuctionState.FINISHED;

        String dump = "";

        BidEntry highestBidEntry = null;

        // Bids are in arrival order, because a repeat answer is removed and re-added at the end.
        // The first FINISHED entry becomes the candidate even at amount 0, and a later one
        // replaces it only with a strictly greater positive amount. For example, A=0, B=5, C=5
        // gives B. FAILED and TIMEOUT entries cannot win.
        for (BidEntry entry : bids) {
            if (entry.status == BidEntry.BidStatus.FINISHED) {
                if (highestBidEntry == null) {
                    highestBidEntry = entry;
                } else {
                    if (highestBidEntry.amount < entry.amount && entry.amount > 0) {
                        highestBidEntry = entry;
                    }
                }
            }

            dump += entry.bidder.getId() + " " + entry.status + " " + entry.amount + "\n";
        }

        if (highestBidEntry != null) {
            // The winner's name is the impression id its network gave for this auction.
            this.winnerId = highestBidEntry.bidder.getName();
            dump += "\nWINNER " + highestBidEntry.bidder.getId();
            // The debug popup is shown only when there is a winner.
            this.ads.ShowDebugPopup(dump);
        }

        if (highestBidEntry != null) {
            Logger2.debug("Auction amount: " + highestBidEntry.amount +
                    " winner: " + highestBidEntry.bidder + " id: " + this.winnerId);

            // Every adapter in the request is visited, so adapters that never answered also get a
            // failure reason.
            for (RewardedAdapter auctionWaterfall : this.request.getAdapters()) {
                if (auctionWaterfall == highestBidEntry.bidder) {
                    auctionWaterfall.show();
                } else {
                    // NO_BID is the default for adapters with no entry and for FAILED entries. A
                    // FINISHED entry gives NO_BID at amount 0 and NOT_HIGHEST_BID otherwise, even
                    // when it ties the winner. TIMEOUT gives BID_TIMEOUT.
                    RewardedAdapter.BidFailureReason reason =
                            RewardedAdapter.BidFailureReason.NO_BID;
                    for (BidEntry bid : bids) {
                        if (bid.bidder == auctionWaterfall) {
                            if (bid.status == BidEntry.BidStatus.FINISHED) {
                                if (bid.amount == 0) {
                                    reason = RewardedAdapter.BidFailureReason.NO_BID;
                                } else {
                                    reason = RewardedAdapter.BidFailureReason.NOT_HIGHEST_BID;
                                }
                            }
                            if (bid.status == BidEntry.BidStatus.TIMEOUT) {
                                reason = RewardedAdapter.BidFailureReason.BID_TIMEOUT;
                            }
                            break;
                        }
                    }
                    auctionWaterfall.reportBidFailure(reason);
                }
            }

            // The listener is notified before the completion stats are recorded; time is
            // milliseconds since construction.
            listener.onAuctionFinished(this, highestBidEntry);

            long time = System.currentTimeMillis() - startTime;
            this.stats.onAuctionCompleted(this.request.getPlacementId(), adType,
                    request.getAdapterNames(), highestBidEntry.bidder.getId(), time);
        } else {
            Logger2.warning("No winner for auction");
            // This branch is reached when no entry has FINISHED status, and the listener then
            // receives null.
            this.listener.onAuctionFinished(this, null);
            this.stats.onAuctionFailed(
                    this.request.getPlacementId(), adType, request.getAdapterNames());
        }
    }

    // Extra auction timeout in seconds, only applied when testMode is 0
    public int getTimeoutSeconds() {
        int appLaunchTime = 0;
        // For example, with testMode 0 and firstAuctionTimeout 3, this returns 3, and startAuction
        // arms the timer for startDelay plus 3000 ms.
        if (this.testMode == 0) {
            appLaunchTime = AdsSettings.firstAuctionTimeout;
        }
        return appLaunchTime;
    }

    /**
     * Returns the GSAds instance given to the constructor, not the AuctionListener.
     */
    public GSAds getListener() {
        return this.ads;
    }

    public String getWinnerId() {
        return this.winnerId;
    }

    public int getHighestBid() {
        return highestBid;
    }

    public UserProperties2 getServices() {
        return this.services;
    }

    /**
     * True only with exactly one adapter and AdsSettings.oneItemAuction equal to 1.
     */
    public synchronized boolean isSingleBid() {
        return this.request.getAdapters().size() == 1 &&
                AdsSettings.oneItemAuction == 1;
    }

    /**
     * Matches by reference and removes the first entry only. It takes no lock of its own; every
     * caller shown is a synchronized method of this class.
     */
    public final void removeBid(RewardedAdapter bidder) {
        for (int i = 0 ; i < bids.size() ; ++i) {
            BidEntry entry = bids.get(i);
            if (entry.bidder == bidder) {
                Logger2.warning("Bidder already bidded " + bidder);
                bids.remove(i);
                return;
            }
        }
    }

    /**
     * One-shot: no path here returns the state to NONE, so a finished auction cannot be run again.
     */
    public synchronized void startAuction() {
        Logger2.debug("Running auction for " + this.request);
        if (this.state != AuctionState.NONE) {
            Logger2.error("Can't RunAuction - we are busy: " + this.state);
            return;
        }

        this.state = AuctionState.RUNNING;
        Tracer.begin();
        for (RewardedAdapter bidder : this.request.getAdapters()) {
            bidder.setAuctionListener(this);
        }
        Tracer.end();

        this.timer = new Timer();
        // onTimeout runs on the Timer's own thread, which is why it is synchronized.
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Auction.this.onTimeout();
            }
        }, this.startDelay + this.getTimeoutSeconds() * 1000);
    }

    /**
     * Synchronized with finish, so a timeout that fires while a last bid is being handled waits,
     * then sees a null timer and skips.
     */
    public synchronized void onTimeout() {
        if (timer == null) {
            Logger2.debug("Auction timeout was already cancelled, so skipping further routines");
            return;
        }

        Logger2.debug("Auction timeout");
        String adapters = "";

        // Every adapter that has not answered yet is recorded as timed out
        for (RewardedAdapter adapter : request.getAdapters()) {
            boolean gotResult = false;
            for (BidEntry result : bids) {
                if (result.bidder == adapter) {
                    gotResult = true;
                    break;
                }
            }
            if (!gotResult) {
                // Builds a comma-terminated list of ids, for example "a,b,", which is sent to
                // stats.
                adapters = adapters + adapter.getId() + ",";
                // gotResult is false here, so this finds no entry; the TIMEOUT entry is added
                // fresh.
                removeBid(adapter);
                bids.add(new BidEntry(
                        adapter, request, 0, "", BidEntry.BidStatus.TIMEOUT));
            }
        }

        stats.onAuctionTimedout(this.request.getPlacementId(), adType, adapters);
        finish();
    }
}
