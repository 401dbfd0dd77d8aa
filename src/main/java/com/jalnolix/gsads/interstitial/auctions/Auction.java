/*
 * Runs one bidding round for an interstitial placement. runAuction invites every bidder of the
 * placement, bidders answer through onBidResult or onBidFailed, and a Timer calls onTimeout if
 * some are too slow. Each bidder keeps at most one Bid in bids, and the round ends once every
 * bidder has a bid or the timeout fills in the rest. finishAuction picks the best finished bid,
 * tells each bidder whether it won or why it lost, and hands the winner, or null, to the
 * AuctionListener. State only moves from NONE to RUNNING to FINISHED, so an Auction runs once.
 */
package com.jalnolix.gsads.interstitial.auctions;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.interstitial.InterstitialBidder;
import com.jalnolix.gsads.interstitial.InterstitialPlacement;
import com.jalnolix.gsads.utils.FailureSimulator;
import com.jalnolix.gsservices.UserProperties2;
import com.jalnolix.gsservices.stats.StatsManager;
import com.jalnolix.gsservices.utils.Defaults;
import com.jalnolix.gsservices.utils.Logger2;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Auction {

    public enum AuctionState {
        NONE,
        RUNNING,
        FINISHED
    }

    /**
     * Type label passed to the StatsManager start, timeout, completion and failure calls.
     */
    public static String statsType = "int";
    public GSAds gsAds;
    public UserProperties2 settings;
    public InterstitialPlacement placement;
    public StatsManager statsTracker;
    public List<Bid> bids;
    public AuctionListener listener;
    public Timer timeoutTimer;
    /**
     * Taken from Defaults in the constructor; a change only affects the timer if made before
     * runAuction.
     */
    public int timeoutMillis;
    /**
     * Gates the entry points: runAuction needs NONE, while the bid callbacks and finishAuction
     * need RUNNING.
     */
    public AuctionState state;

    public Auction(GSAds gsAds, StatsManager statsTracker, UserProperties2 settings, InterstitialPlacement placement, AuctionListener listener) {
        Logger2.info("Created auction for " + placement);
        state = AuctionState.NONE;
        this.gsAds = gsAds;
        this.settings = settings;
        this.placement = placement;
        this.listener = listener;
        this.bids = new LinkedList<>();
        this.timeoutMillis = Defaults.auctionTimeoutMillis;
        this.statsTracker = statsTracker;
        // Stats record the start here at construction, before runAuction is called.
        statsTracker.onAuctionStarted(placement.getName(), statsType, placement.getBidderNames());
    }

    /**
     * Runs on the Timer's own thread, and the shared monitor orders it against the bid callbacks.
     * finishAuction nulls timeoutTimer under the same lock, so a timeout that fires as the auction
     * ends returns here instead of finishing again.
     */
    public synchronized void onTimeout() {
        if (timeoutTimer == null) {
            Logger2.info("Auction timeout was already cancelled, so skipping further routines");
            return;
        }
        Logger2.info("Auction timeout");

        String timedOutBidders = "";
        // Only bidders that have no bid yet get a TIMEOUT bid. With bidders A, B and C and only B
        // answered, timedOutBidders becomes "A,C,".
        bidderLoop:
        for (var bidder : placement.getBidders()) {
            for (var bid : bids) {
                if (bid.bidder == bidder) {
                    continue bidderLoop; //already processed
                }
            }
            //mark bidders as timedout
            timedOutBidders += bidder.getName() + ",";
            removeExistingBid(bidder);
            bids.add(new Bid(bidder, placement, 0, "", Bid.BidStatus.TIMEOUT));
        }

        statsTracker.onAuctionTimedout(placement.getName(), statsType, timedOutBidders);
        finishAuction();
    }
    public synchronized void onBidFailed(InterstitialBidder bidder, String reason) {
        // The failure reaches the stats even when the auction is no longer running.
        statsTracker.onBidderFailed(placement.getName(), bidder.getName(), reason);
        Logger2.info("BidFailed " + reason + " for " + bidder);

        if (state != AuctionState.RUNNING) {
            Logger2.warning("Can't parse BidResult - we are not running: " + state);
            return;
        }

        // Replacing any earlier bid keeps one entry per bidder, so the size check below counts
        // bidders that have answered. With three bidders, two answers leave the auction waiting
        // and the third finishes it.
        removeExistingBid(bidder);
        bids.add(new Bid(bidder, placement, 0, null, Bid.BidStatus.FAILED));
        if (bids.size() >= placement.getBidders().size()) {
            finishAuction();
            return;
        }
    }

    public synchronized void onBidResult(InterstitialBidder sender, int amount, Object data) {
        //see if we should ignore
        try {
            // When the simulator throws for this mode, the result is dropped and the auction can
            // only end through onTimeout.
            FailureSimulator.throwIfTestFailure(FailureSimulator.FailureMode.AUCTION_FAIL_TIMEOUT);
        } catch (Exception ex) {
            Logger2.info("Ignoring result due to tests");
            return;
        }

        Logger2.info("BidResult " + sender + " for " + amount);
        if (state != AuctionState.RUNNING) {
            Logger2.warning("Interstitial: Can't parse BidResult - we are not running: " + state);
            return;
        }

        //in tests, we might want to promise our bidder wins
        if (sender.getClass() == gsAds.GetWinnerForTest()) {
            Logger2.info("Setting high bid for test");
            amount = 99999;
        }

        removeExistingBid(sender);
        bids.add(new Bid(sender, placement, amount, data, Bid.BidStatus.FINISHED));
        if (bids.size() >= placement.getBidders().size()) {
            finishAuction();
            return;
        }
    }

    public final synchronized void finishAuction() {
        Logger2.info("Auction finished");
        if (state != AuctionState.RUNNING) {
            Logger2.warning("Trying to finish auction in wrong state: " + state);
            return;
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        // Nulling the timer, not only cancelling it, is what makes a pending onTimeout return
        // early.
        timeoutTimer = null;
        state = AuctionState.FINISHED;

        //find "winner"
        Bid bestOffer = null;
        String debugPopup = "";
        // The first FINISHED bid is taken whatever its amount, and a later one replaces it only if
        // strictly higher and positive, so ties keep the earlier bid. With FINISHED bids A=0, B=5
        // and C=5, A is taken, B replaces it and C does not, so B wins. FAILED and TIMEOUT bids
        // never win.
        for (var bid : this.bids) {
            if (bid.status == Bid.BidStatus.FINISHED) {
                if (bestOffer != null) {
                    if (bestOffer.amount < bid.amount && bid.amount > 0) {
                        bestOffer = bid;
                    }
                } else {
                    bestOffer = bid;
                }
            }
            debugPopup += bid.bidder.getName() + " " + bid.status + " " + bid.amount + "\n";
       }

        //show which bidder won the auction
        if (bestOffer != null) {
            // The debug popup appears only when there is a winner.
            debugPopup += "\nWINNER " + bestOffer.bidder.getName();
            gsAds.ShowDebugPopup(debugPopup);
        }

        if (bestOffer != null) {
            Logger2.info("Auction amount: " + bestOffer.amount + " winner: " + bestOffer.bidder);

            //loop, notify winner, loss others
            for (var bidderToStatus : this.placement.getBidders()) {

                //special case of winner
                if (bidderToStatus == bestOffer.bidder) {
                    // The winner gets onAuctionWon instead of a BidStatus.
                    bidderToStatus.onAuctionWon();
                    continue;
                }

                //people who lost / had no bids / timedout
                var finalStatus = InterstitialBidder.BidStatus.NO_BID;

                //not winner, so loser
                for (var bid : bids) {
                    // Only this bidder's first bid is read, because of the break below. A FINISHED
                    // bid with a nonzero amount gives NOT_HIGHEST_BID and with zero gives NO_BID,
                    // a TIMEOUT bid gives BID_TIMEOUT, and a FAILED bid or no bid at all leaves
                    // NO_BID.
                    if (bid.bidder != bidderToStatus) {
                        continue;
                    }
                    //all of these are lost by definition
                    if (bid.status == Bid.BidStatus.FINISHED) {
                        finalStatus = InterstitialBidder.BidStatus.NO_BID;
                        if (bid.amount != 0) {
                            finalStatus = InterstitialBidder.BidStatus.NOT_HIGHEST_BID;
                        }
                    }

                    if (bid.status == Bid.BidStatus.TIMEOUT) {
                        finalStatus = InterstitialBidder.BidStatus.BID_TIMEOUT;
                    }
                    break;
                }//end of bids scan

                bidderToStatus.notifyBidStatus(finalStatus);
            }//end of bidders loop

            // The listener is called while this auction's monitor is still held.
            listener.onAuctionFinished(this, bestOffer);
            statsTracker.onAuctionCompleted(placement.getName(), statsType, placement.getBidderNames(), bestOffer.bidder.getName(), 0);
        } else {
            // Reached when no bid is FINISHED, for example when every bidder failed or timed out,
            // or the placement has no bidders.
            Logger2.error("No winner for auction");
            listener.onAuctionFinished(this, null);
            statsTracker.onAuctionFailed(placement.getName(), statsType, placement.getBidderNames());
        }

    }

    /**
     * Removes only the first bid from this sender and logs it as a repeat. It takes no lock of its
     * own and is called from the synchronized methods.
     */
    public final void removeExistingBid(InterstitialBidder sender) {
        for (int i = 0; i< bids.size(); i++) {
            if (bids.get(i).bidder == sender) {
                Logger2.error("Bidder already bidded " + sender);
                bids.remove(i);
                return;
            }
        }
    }

    /**
     * bids stay empty until bidders answer, and the timer starts only after every bidder's
     * joinAuction has returned. A bidder that answers synchronously therefore can finish the
     * auction before the timer exists, and then no timer is started.
     */
    public synchronized void runAuction() {
        Logger2.info("Running auction for " + placement);
        if (state != AuctionState.NONE) {
            Logger2.warning("Can't RunAuction - we are busy: " + state);
            return;
        }
        // Set before any bidder joins, so results a bidder reports from inside joinAuction are
        // accepted.
        state = AuctionState.RUNNING;

        var participants = placement.getBidders();
        for (var bidder : participants) {
            bidder.joinAuction(this);
        }
        Logger2.info("Participants: " + participants.size());
        if (state != AuctionState.RUNNING) {
            return;
        }

        //create and start timer
        timeoutTimer = new Timer();
        // The task calls onTimeout on the Timer's background thread after timeoutMillis. With no
        // bidders no answer can arrive, so this timeout ends the auction with no bids and a null
        // winner.
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onTimeout();
            }
        }, timeoutMillis);
    }
}
