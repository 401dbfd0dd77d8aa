/*
 * Bids for Unity Ads in a rewarded auction. setRequest finds the UnityAdsIntegration among GSAds's
 * integrations. setAuctionListener either reuses a bid price cached for the current day or fetches
 * one from AdsSettings.unityUrl, waits for the integration's video to be ready, and answers with
 * onBidResult or onBidFailed. The price and its day live in static fields, so all instances share
 * one cached bid. createBid wraps a winning bid in a UnityAdsRewardedDisplayer bound to the same
 * integration, so setRequest must run before the auction methods.
 */
package com.jalnolix.gsads.mediators.unityads;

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

public class UnityAdsRewardedAdapter extends RewardedWinTracker {

    /**
     * Last fetched price in hundredths of the returned ecpm, shared by all instances; 0 means
     * nothing is cached.
     */
    public static int cachedBid = 0;
    /**
     * Day stamp of cachedBid, compared with cacheDay() before the price is reused.
     */
    public static int cachedDay = -1;
	
	public UnityAdsIntegration integration;
	public String gameId;
	public String auctionId;

	public UnityAdsRewardedAdapter(String gameId) {
		super("UNITY");

		this.gameId = gameId;
		integration = null;
		auctionId = "";

	} // UnityAdsRewardedAdapter

	@Override
	public void show() {

	}
	
	@Override
	public String getId() {
		return("UNITY");
	} // getId

	@Override
	public String getName() {
		return(auctionId);
	} // getName
	
	@Override
	public void reportBidFailure(RewardedAdapter.BidFailureReason reason) {
	} // reportBidFailure
	
	@Override
	public void setAuctionListener(final Auction auction) {

		final UnityAdsRewardedAdapter adapter = this;

		loadWins(integration.getActivity());

		String country = auction.getServices().getCountry();
		Logger2.debug("Requesting UnityAds for " + country);

        int currentDay = cacheDay();

		// The cached price is reused only when it is nonzero, was stored on the current day, and
		// neither win counting nor server callbacks are enabled. Otherwise a fresh price is
		// requested along with the current win count.
		if((cachedBid != 0) && (currentDay == cachedDay) && (!(AdsSettings.useWins || AdsSettings.useServerCallback)) ) {
			Logger2.debug("Return cached value: " + cachedBid + " for date " + currentDay);
			// The wait below sleeps between readiness checks, so it runs inside a BackgroundTask.
			new BackgroundTask(new Runnable() {
				@Override
				public void run() {
					// Number of polls allowed: a 5000 ms max wait, a 2 s auction timeout and a 500
					// ms poll step give (5000 + 2000) / 500 = 14 checks. The loop also stops early
					// on NO_FILL or when shouldSkipWait finds that another bid already beats
					// Unity.
					int wait = ((AdsSettings.prepareMaxWaitUnity + (auction.getTimeoutSeconds() * 1000)) / AdsSettings.prepareOneWait);
					while((!integration.isVideoReady()) && (wait > 0)) {
						try {
							Thread.sleep(AdsSettings.prepareOneWait);
						} catch(Exception ex) {
							
						}
						if(integration.getStatus() == AdState.NO_FILL) {
							break;
						} else if(shouldSkipWait(auction, cachedBid)) {
							break;
						}
						wait--;
					}
					
					int bidValue = cachedBid;
					if(integration.isVideoReady()) {
						// The best placement's floor raises the bid when it is higher: a cached
						// 150 with a floor of 200 bids 200.
						int priority = integration.getBestPlacement().floor;
						if(priority > bidValue) {
							bidValue = priority;
						}
						auction.onBidResult(adapter, bidValue, "");
					} else {
						auction.onBidFailed(adapter, "Has bid but video not prepared / " + integration.getStatus());
					}
				} 
			});
		} else {
			// The country and user id are URI-encoded; the game id and win count are appended as
			// they are.
			String url = AdsSettings.unityUrl + "app=" + gameId + "&country=" + Uri.encode(country) + "&user_id=" + Uri.encode(auction.getServices().getUserId())+"&wins="+getWins();
			Logger2.debug("Unity URL: " + url);

			new HttpRequest(url).send(true, new HttpCallback() {
				@Override
				public void onSuccess(String response) {
					try {
						JSONObject json = new JSONObject(response);
						// ecpm is scaled by 100 and truncated, so 1.239 becomes 123.
						// BigDecimal.valueOf works from the decimal text of the double, which
						// avoids the rounding that multiplying the double directly could cause.
						int bidValue = BigDecimal.valueOf(json.getDouble("ecpm")).movePointRight(2).intValue();

						int wait = ((AdsSettings.prepareMaxWaitUnity + (auction.getTimeoutSeconds() * 1000)) / AdsSettings.prepareOneWait);
						// set id
						if (json.has("id"))
						{
							setAuctionId(UnityAdsRewardedAdapter.this, json.getString("id"));
						}
						
						// The fresh price and day are cached before waiting, so a later auction on
						// the same day can skip the request when caching is allowed.
						setCachedBid(bidValue);
                        setCachedDay(cacheDay());

						while((!integration.isVideoReady()) && (wait > 0)) {
							try {
								Thread.sleep(AdsSettings.prepareOneWait);
							} catch(Exception ex) {
								
							}
							if(integration.getStatus() == AdState.NO_FILL) {
								break;
							} else if(shouldSkipWait(auction, cachedBid)) {
								break;
							}
							wait--;
						}
						
						if(integration.isVideoReady()) {
							int priority = integration.getBestPlacement().floor;
							if(priority > bidValue) {
								bidValue = priority;
							}
							
							auction.onBidResult(adapter, bidValue, "");
						} else {
							auction.onBidFailed(adapter, "Has bid but video not prepared / " + integration.getStatus());
						}
						
					} catch (Exception ex)
					{
						// Parse errors, a missing ecpm and any exception during the wait all
						// become a bid failure carrying the exception message.
						auction.onBidFailed(adapter, ex.getMessage());
					}
				} 
				
				@Override
				public void onError(String result) {
					auction.onBidFailed(adapter, result);
				} 
			});
		}

	} // setAuctionListener
	
	@Override
	public RewardedInstance createBid(BidEntry bid) {
		return(new UnityAdsRewardedDisplayer(integration, bid.request, this));
	} // createBid
	
	@Override
	public void setRequest(RewardedWaterfall request) {
		// If several Unity integrations are registered, the last one found is kept; with none,
		// integration stays null and the method only logs.
		for(AdMediator analytics : request.getAds().GetIntegrations()) {
			if(analytics instanceof UnityAdsIntegration) {
				integration = (UnityAdsIntegration)analytics;
			}
		}
		if(integration == null) {
			Logger2.error("Can't bind unity bidder to slot - no integration registered");
			return;
		}
		
		Logger2.debug("UnityAdsBidder binded to slot");
	} // setRequest

    @Override
    public int currentDay() {
        final Calendar c = Calendar.getInstance();
        return c.get(Calendar.DAY_OF_MONTH);
    } // currentDay

	/**
	 * Stops waiting for Unity's video when network waiting is off and the auction's best bid
	 * exceeds both the given bid and the integration's top priority. A best bid of 300 against a
	 * Unity bid of 150 and a priority of 200 skips the wait, while a priority of 350 keeps
	 * waiting.
	 */
	public boolean shouldSkipWait(Auction auction, int bid)
	{
		if(AdsSettings.adsNetworkWait)
		{
			return(false);
		}
		int maxBid = auction.getHighestBid();
		int unityBid = integration.getMaxPriority();
		if((maxBid > unityBid) && (maxBid > bid))
		{
			Logger2.debug("Skipping Unity wait: " + maxBid + " > " + bid + " / " + unityBid);
			return(true);
		}
		return(false);
	}

	public static int setCachedDay(int day) {
		cachedDay = day;
		return cachedDay;
	}

	public static int getCachedBid() {
		return cachedBid;
	}

	public static int setCachedBid(int i) {
		cachedBid = i;
		return cachedBid;
	}

	public static UnityAdsIntegration getIntegration(UnityAdsRewardedAdapter adapter) {
		return adapter.integration;
	}

	public static String setAuctionId(UnityAdsRewardedAdapter u, String s) {
		u.auctionId = s;
		return s;
	}
	@Override
	public String toString() { 
		return(getId());  
	} 
}
