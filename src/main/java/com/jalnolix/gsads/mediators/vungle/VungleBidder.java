/*
 * Bids for Vungle rewarded video in an auction: setAuctionListener either reuses a same-day cached
 * bid or fetches an eCPM from the configured URL, then polls the bound VungleMediator until it can
 * play, reports no fill, or a higher outside bid makes waiting pointless. The reported bid is the
 * larger of that value and the mediator's current placement floor. setRequest must bind the
 * mediator before any auction, and createBid wraps the mediator's placement in a VungleDisplayer.
 * The bid cache and its day are static, so all instances share them.
 */
package com.jalnolix.gsads.mediators.vungle;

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

public class VungleBidder extends RewardedWinTracker {
    private String appId;
    private String adId;
    private VungleMediator integration;
    /**
     * Last bid in hundredths of eCPM, shared by every instance; 0 means nothing is cached.
     */
    private static int cachedBid = 0;
    /**
     * Value of cacheDay() when cachedBid was stored; -1 until the first network bid is cached.
     */
    private static int lastDay = -1;

    /**
     * Creates the Vungle bidder with the specified appId.
     * @param appId Vungle app ID
     */
    public VungleBidder(String appId)
    {
        super("VUNGLE");
        this.appId = appId;
        this.integration = null;
        this.adId = "";
    }

    @Override
    public String toString()
    {
        return getId();
    }

    @Override
    public void setAuctionListener(final Auction request)
    {
        /* Load wins data */
        loadWins(integration.getActivity());

        final String country = request.getServices().getCountry();
        Logger2.log("Requesting Vungle for " + country);

        int day = cacheDay();
        Logger2.log("Cache try: " + cachedBid + " " + day + " " + AdsSettings.useWins + " " + AdsSettings.useServerCallback);
        // The cache is used only on the same day with wins and server callbacks off,
        // since both make the request depend on per-user data.
        if (cachedBid != 0 && day == lastDay && !AdsSettings.useWins && !AdsSettings.useServerCallback)
        {
            Logger2.log("Return cached value: " + cachedBid + " for date " + day);
            final VungleBidder bidder = this;
            new BackgroundTask(new Runnable() {
                @Override
                public void run() {
                    int prepareMaxWait = AdsSettings.prepareMaxWaitVungle;
                    int waitIncrement = AdsSettings.prepareOneWait;
                    // Poll count: configured prepare wait plus the auction timeout in ms, divided
                    // by one poll's sleep; e.g. 2000 ms plus a 5 s timeout at 250 ms per poll
                    // gives 28 polls.
                    int maxWait = (prepareMaxWait + (request.getTimeoutSeconds() * 1000)) / waitIncrement;

                    while (!integration.canPlay(null) && maxWait > 0)
                    {
                        try
                        {
                            Thread.sleep(AdsSettings.prepareOneWait);
                        }
                        catch (Exception ex)
                        {

                        }

                        if (integration.getAdState() == AdState.NO_FILL || shouldSkipWait(request, cachedBid))
                            break;

                        maxWait--;
                    }

                    // The cached value is raised to the mediator's current floor when that is
                    // higher, as on the network path.
                    int bid = cachedBid;
                    if (integration.getPlacement() != null && integration.getPlacement().floor > bid)
                        bid = integration.getPlacement().floor;

                    if (integration.canPlay(null))
                        request.onBidResult(bidder, bid, "");
                    else
                        request.onBidFailed(bidder, "Has bid but video not prepared / " + integration.getAdState());
                }
            });
        }
        else
        {
            // Wins are sent so the server can price per user; country and user id are URL encoded.
            String url = AdsSettings.vungleUrl + "app=" + appId + "&country=" + Uri.encode(country) + "&user_id=" + Uri.encode(request.getServices().getUserId()) + "&wins=" + getWins();

            Logger2.log("VUNGLE URL: " + url);

            final VungleBidder bidder = this;

            new HttpRequest(url).execute(true, new HttpCallback()
            {
                @Override
                public void onSuccess(String result)
                {
                    try
                    {
                        JSONObject json = new JSONObject(result);
                        // eCPM times 100, truncated, so 1.257 becomes 125; going through
                        // BigDecimal keeps 1.15 at 115, where double multiplication would give
                        // 114.
                        int bid = BigDecimal.valueOf(json.getDouble("ecpm")).movePointRight(2).intValue();

                        /* Load configured wait values and wait for prepare */
                        int prepareMaxWait = AdsSettings.prepareMaxWaitVungle;
                        int waitIncrement = AdsSettings.prepareOneWait;
                        int maxWait = (prepareMaxWait + (request.getTimeoutSeconds() * 1000)) / waitIncrement;

                        // Kept for getName; a response without an id leaves the previous one.
                        if (json.has("id"))
                            adId = json.getString("id");

                        while (!integration.canPlay(null) && maxWait > 0)
                        {
                            try
                            {
                                Thread.sleep(AdsSettings.prepareOneWait);
                            }
                            catch (Exception ex)
                            {

                            }

                            if (integration.getAdState() == AdState.NO_FILL || shouldSkipWait(request, bid))
                                break;

                            maxWait--;
                        }

                        // E.g. a response bid of 125 with a placement floor of 150 reports 150.
                        if (integration.getPlacement() != null && integration.getPlacement().floor > bid)
                            bid = integration.getPlacement().floor;

                        // Cached after the floor raise and even when the video is not ready, so
                        // later same-day auctions reuse this value.
                        cachedBid = bid;
                        lastDay = cacheDay();

                        if (integration.canPlay(null))
                            request.onBidResult(bidder, bid, "");
                        else
                            request.onBidFailed(bidder, "Has bid but video not prepared / " + integration.getAdState());
                    }
                    catch (Exception ex)
                    {
                        // JSON errors, such as a missing ecpm, fail the bid with the exception
                        // message.
                        request.onBidFailed(bidder, ex.getMessage());
                    }
                }

                @Override
                public void onError(String result)
                {
                    request.onBidFailed(bidder, result);
                }
            });
        }
    }

    @Override
    public int currentDay()
    {
        // Day of month only, so the same day in the next month counts as the same day for the wins.
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public RewardedInstance createBid(BidEntry entry)
    {
        // The displayer gets the mediator's placement as it is at this call.
        return new VungleDisplayer(integration, entry.request, this, integration.getPlacement());
    }

    @Override
    public void setRequest(RewardedWaterfall slot)
    {
        // The last VungleMediator among the integrations wins; if there is none, an earlier
        // binding stays.
        for (AdMediator integration : slot.getAds().GetIntegrations())
        {
            if (integration instanceof VungleMediator)
                this.integration = (VungleMediator) integration;
        }

        if (integration == null)
            Logger2.warn("Can't bind vungle bidder to slot - no integration registered");
        else
            Logger2.log("VungleBidder binded to slot");
    }

    @Override
    public String getId()
    {
        return "VUNGLE";
    }

    @Override
    public String getName()
    {
        // Id from the latest response that carried one; empty before that.
        return adId;
    }

    @Override
    public void reportBidFailure(RewardedAdapter.BidFailureReason reason)
    {

    }

    @Override
    public void show()
    {

    }

    /**
     * Returns true when the auction's best outside bid beats both this bid and the mediator's top
     * floor, which stops polling; e.g. outside 300, floor 200 and bid 125 skips, while a floor of
     * 400 keeps waiting.
     */
    public boolean shouldSkipWait(Auction request, int currentBid)
    {
        /*
            If adsNetworkWait is set we wait for the first non-empty result
            and don't check if there is a better bid yet
         */
        if (AdsSettings.adsNetworkWait)
            return false;

        int externalBid = request.getHighestBid();
        int internalBid = integration.getMaxFloor();
        if (externalBid > internalBid && externalBid > currentBid)
        {
            Logger2.log("Skipping Vungle wait: " + externalBid + " > " + currentBid + " / " + internalBid);
            return true;
        }
        else
            return false;
    }
}
