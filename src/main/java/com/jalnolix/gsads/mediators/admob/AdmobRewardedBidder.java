/*
 * Bids in rewarded auctions for AdMob. For a normal auction it asks a price server over HTTP, or
 * it reuses a price cached in static fields that every instance shares. For a single-bid auction
 * it bids 1 without asking. In each case it then waits for the mediator's rewarded ad to be ready
 * before reporting the bid or a failure. setRequest binds the AdmobMediator that
 * setAuctionListener and createBid read, so it must run first.
 */
package com.jalnolix.gsads.mediators.admob;

import android.net.Uri;

import com.jalnolix.gsads.AdMediator;
import com.jalnolix.gsads.rewarded.RewardedAdapter;
import com.jalnolix.gsads.rewarded.RewardedInstance;
import com.jalnolix.gsads.rewarded.RewardedWaterfall;
import com.jalnolix.gsads.rewarded.RewardedWinTracker;
import com.jalnolix.gsads.rewarded.auctions.Auction;
import com.jalnolix.gsads.rewarded.auctions.BidEntry;
import com.jalnolix.gsads.utils.AdState;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.BackgroundTask;
import com.jalnolix.gsservices.utils.HttpCallback;
import com.jalnolix.gsservices.utils.HttpRequest;
import com.jalnolix.gsservices.utils.Logger2;

import java.math.BigDecimal;
import java.util.Calendar;

import org.json.JSONObject;

public class AdmobRewardedBidder extends RewardedWinTracker {
    /**
     * Static, so shared by every instance. Holds the price in hundredths: an ecpm of 1.23 is
     * stored as 123. A value of 0 forces a server request.
     */
    public static int cachedPrice = 0;
    /**
     * Day key taken from cacheDay() when a server price was stored; a different key on a later
     * call forces a new request.
     */
    public static int cachedDay = -1;
    /**
     * Returned by getName; stays empty until a server response carries an "id".
     */
    public String bidId;
    public String appId;
    public AdmobMediator integration;

    public AdmobRewardedBidder(String appId) {
        super("ADMOB");
        this.appId = appId;
        this.integration = null;
        this.bidId = "";
    }

    @Override
    public String getId() {
        return "ADMOB";
    }

    @Override
    public String getName() {
        return bidId;
    }

    @Override
    public void show() {
        // Not supported
    }

    @Override
    public void reportBidFailure(RewardedAdapter.BidFailureReason reason) {

    }

    @Override
    public int currentDay() {
        // DATE is the day of the month; the price cache keys on cacheDay instead.
        return Calendar.getInstance().get(Calendar.DATE);
    }

    @Override
    public void setAuctionListener(final Auction auction) {
        final AdmobRewardedBidder bidder = this;
        // Win history is loaded from the mediator's activity before getWins goes into the request
        // URL.
        loadWins(integration.getActivity());
        String country = auction.getServices().getCountry();
        Logger2.debug("Requesting Admob for " + country);
        int currentDay = cacheDay();
        // Ask the server for a price unless today's price is cached or a fast auction runs
        if ((0 == cachedPrice || currentDay != cachedDay ||
                AdsSettings.useWins || AdsSettings.useServerCallback) &&
                !auction.isSingleBid()) {
            // admobUrl is used as a prefix, so it must already end where "app=" can follow.
            // Country and user id are URL-encoded, and the win count is appended as is.
            String URL = AdsSettings.admobUrl + "app=" + appId + "&country=" + Uri.encode(country) + "&user_id=" + Uri.encode(auction.getServices().getUserId()) + "&wins=" + getWins();
            Logger2.debug("ADMOB URL: " + URL);
            new HttpRequest(URL).send(true , new HttpCallback() {
                @Override
                public void onSuccess(String s) {
                    try {
                        JSONObject json = new JSONObject(s);
                        // Example: ecpm 1.234 becomes 123.4 after movePointRight(2), and intValue
                        // gives 123. This local shadows the static field, and setCachedPrice
                        // stores it.
                        int cachedPrice = BigDecimal.valueOf(json.getDouble("ecpm")).movePointRight(2).intValue();
                        // The sum is divided into a count of sleeps of prepareOneWait each.
                        int prepareWaits = (AdsSettings.prepareMaxWaitAdmob + auction.getTimeoutSeconds() * 1000) / AdsSettings.prepareOneWait;
                        // Without an "id", bidId keeps its previous value.
                        if (json.has("id")) {
                            bidId = json.getString("id");
                        }
                        // Price and day are cached before waiting, so they are saved even when
                        // this wait ends in failure.
                        setCachedPrice(cachedPrice);
                        setCachedDay(cacheDay());
                        // Budget of sleeps covers the max wait plus the auction timeout. With 3000
                        // ms, 5 s and 100 ms steps it is (3000+5000)/100 = 80.
                        while (!getIntegration(bidder).isRewardedReady() && prepareWaits > 0) {
                            try {
                                Thread.sleep(AdsSettings.prepareOneWait);
                            }
                            catch (Exception e) {}
                            // Stops early on no fill, or when a higher bid already leads the
                            // auction.
                            if (  getIntegration(bidder).getAdState() == AdState.NO_FILL ||
                                shouldSkipWait(auction, cachedPrice) ){
                                break;
                            }
                            prepareWaits--;
                        }
                        // Readiness after the loop decides between bidding and failing; the loop's
                        // exit reason does not matter.
                        if (getIntegration(bidder).isRewardedReady()) {
                            auction.onBidResult(bidder, cachedPrice, "");
                        } else {
                            auction.onBidFailed(bidder, "Has bid but video not prepared / " + getIntegration(bidder).getAdState());
                        }
                    }
                    catch (Exception e) {
                        // A body that is not JSON or has no numeric "ecpm" becomes a bid failure
                        // with the exception's message.
                        auction.onBidFailed(bidder, e.getMessage());
                    }
                }

                @Override
                public void onError(String s) {
                    // HTTP errors are reported as bid failures with the error text.
                    auction.onBidFailed(bidder, s);
                }
            });
        } else {
            // A single-bid auction bids 1 whatever is cached; otherwise the cached price is used.
            final int bidPrice = auction.isSingleBid() ? 1 : cachedPrice;
            if (auction.isSingleBid()) {
                Logger2.debug("Running fast rewarded auction");
            }
            Logger2.debug("Return cached value: " + bidPrice + " for date " + currentDay);
            // Runs the same wait loop off the caller's thread using the cached price, or 1 for a fast auction.
            new BackgroundTask(new Runnable() {
                @Override
                public void run() {
                    // Same budget formula as the server path.
                    int prepareWaits = (AdsSettings.prepareMaxWaitAdmob + auction.getTimeoutSeconds() * 1000) / AdsSettings.prepareOneWait;
                    while (!getIntegration(bidder).isRewardedReady() && prepareWaits > 0) {
                        try {
                            Thread.sleep(AdsSettings.prepareOneWait);
                        } catch (Exception e) {
                        }
                        // Early exit compares the best bid against bidPrice, so in a single-bid
                        // auction any bid above 1 ends the wait.
                        if ( getIntegration(bidder).getAdState() == AdState.NO_FILL ||
                                shouldSkipWait(auction, bidPrice)){ break; }
                        prepareWaits--;
                    }
                    if (getIntegration(bidder).isRewardedReady()) {
                        auction.onBidResult(bidder, bidPrice, "");
                    }
                    else {
                        auction.onBidFailed(bidder, "Has bid but video not prepared / " + getIntegration(bidder).getAdState());
                    }
                }
            });
        }
    }

    @Override
    public void setRequest(RewardedWaterfall slot) {
        // Does not break, so the last AdmobMediator wins; an earlier binding is kept if none is
        // found.
        for ( AdMediator mediator : slot.getAds().GetIntegrations() ) {
            if ( mediator instanceof AdmobMediator) {
                this.integration = (AdmobMediator)mediator;
            }
        }
        if ( integration == null ) {
            Logger2.error("Can't bind admob bidder to slot - no integration registered");
            return;
        }
        Logger2.debug("AdmobBidder binded to slot");

    }

    /**
     * Static accessor used inside the anonymous callbacks to read the bound mediator.
     */
    public static AdmobMediator getIntegration(AdmobRewardedBidder b) {
        return b.integration;
    }

    public static int getCachedPrice() {
        return cachedPrice;
    }

    public static int setCachedPrice(int price) {
        cachedPrice = price;
        return cachedPrice;
    }

    /**
     * Sets bidId on the given instance and returns the same string.
     */
    public static String setBidId(AdmobRewardedBidder b, String s) {
        b.bidId = s;
        return s;
    }

    public static int setCachedDay(int day) {
        cachedDay = day;
        return cachedDay;
    }

    @Override
    public RewardedInstance createBid(BidEntry bidEntry) {
        // The displayer gets the mediator bound by setRequest, together with the bid's request.
        return new AdmobRewardedDisplayer(getIntegration(this), bidEntry.request, this);
    }

    @Override
    public String toString() {
        return getId();
    }

    /**
     * When adsNetworkWait is set, waiting is never cut short. Otherwise it skips only when the
     * best bid is strictly higher: best 150 against 123 skips, while best 123 keeps waiting.
     */
    public boolean shouldSkipWait(Auction auction, int cachedPrice) {
        if ( AdsSettings.adsNetworkWait ) return false;
        int bestBid = auction.getHighestBid();
        if ( bestBid > cachedPrice ) {
            Logger2.debug("Skipping Admob wait: " + bestBid + " > " + cachedPrice);
            return true;
        }
        return false;
    }
}
