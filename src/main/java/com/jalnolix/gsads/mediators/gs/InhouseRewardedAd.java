/*
 * A rewarded adapter that enters auctions with the ad prepared by the in-house mediator's reward
 * handler. setRequest has to run first, because it finds the GsInhouseMediator that
 * setAuctionListener, show and createBid rely on. setAuctionListener polls on a background task
 * until the handler is READY or the auction timeout plus a grace period runs out, then reports a
 * bid or a failure. When the gs timer is in use and not yet passed, the bid is declined after 500
 * ms instead. createBid picks the displayer by the form of the winning result, and show and
 * reportBidFailure log the outcome to the auction's listener.
 */
package com.jalnolix.gsads.mediators.gs;

import com.jalnolix.gsads.AdMediator;
import com.jalnolix.gsads.rewarded.RewardedAdapter;
import com.jalnolix.gsads.rewarded.RewardedInstance;
import com.jalnolix.gsads.rewarded.RewardedWaterfall;
import com.jalnolix.gsads.rewarded.auctions.Auction;
import com.jalnolix.gsads.rewarded.auctions.BidEntry;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.BackgroundTask;

public class InhouseRewardedAd implements RewardedAdapter {

	public String placementId;
	public Auction auction;
	public GsInhouseMediator integration;
	public boolean clicked;
	public boolean rewarded;
	public int videoDuration;
	public int videoPosition;
	public String bidUrl;
	public String bidId;

	public InhouseRewardedAd(String id) {
		placementId = id;
		bidId = "";
		bidUrl = "";
	}

	@Override
	public String toString() {
		return getId();
	}

	@Override
	public String getId() {
		// Returns the shared interstitial placement code, not placementId; toString uses the same
		// value.
		return AdsSettings.interstitialPlacementCode;
	}

	@Override
	public String getName() {
		// The bid id copied from the handler after polling; it is "" until the first bid finishes.
		return bidId;
	}

	@Override
	public void show() {
		// Notifies the bidder and records the show on the gs timer that setAuctionListener checks
		// before the next bid.
		integration.getRewardHandler().getBidder().notifyShow();
		integration.getGsAds().GetTimers().shown(AdsSettings.gsTimerPrefsKey);

		// Passes 1 and 0 as the last two values, where reportBidFailure passes 0 and the failure
		// reason's ordinal.
		auction.getListener().OnLogGIResult(
				rewarded ? 1 : 0,
				clicked ? 1 : 0,
				videoDuration,
				videoPosition,
				1,
				0
		);
	}

	@Override
	public void reportBidFailure(BidFailureReason reason) {
		auction.getListener().OnLogGIResult(
				rewarded ? 1 : 0,
				clicked ? 1 : 0,
				videoDuration,
				videoPosition,
				0,
				reason.ordinal()
		);
	}

	@Override
	public void setAuctionListener(final Auction listener) {
		this.auction = listener;
		final InhouseRewardedAd self = this;
		// When the gs timer is in use and has not passed, the bid is declined after a short delay
		// instead of being made.
		if (!AdsSettings.gsTimerUsed || integration.getGsAds().GetTimers().isPassed(AdsSettings.gsTimerPrefsKey)) {
			// The auction gets the bid whose video the shared AdCacheManager prepares, so the ad
			// shown is the one that won.
			new BackgroundTask(new Runnable() {
				@Override
				public void run() {
					// E.g. a 5 s timeout with defaultPrepareWait 1000 and prepareOneWait 250 gives
					// 6000 ms and 24 polls.
					int overallMs = listener.getTimeoutSeconds() * 1000 + AdsSettings.defaultPrepareWait;
					// Integer division drops any remainder; for example, 6100 ms with a 250 ms
					// step still gives 24 polls.
					int iterations = overallMs / AdsSettings.prepareOneWait;
					// Wait until the cache reports the video as prepared or the time runs out
					while (!integration.getRewardHandler().isReady() && iterations > 0) {
						try {
							// Interruptions are swallowed, but the count still drops, so the wait
							// stays bounded.
							Thread.sleep(AdsSettings.prepareOneWait);
						} catch (Exception e) {
						}
						--iterations;
					}

					// Copied whether or not the video is ready, so getName and createBid see the
					// handler's latest bid values.
					setBidId(integration.getRewardHandler().bidId);
					setBidUrl(integration.getRewardHandler().cachedAdUrl);
					// Readiness is checked again because the loop also ends on timeout; on
					// success, the handler's bidEcpm and currentUrl go to the auction.
					if (integration.getRewardHandler().isReady())
						listener.onBidResult(self, integration.getRewardHandler().bidEcpm, integration.getRewardHandler().currentUrl);
					else
						listener.onBidFailed(self, "Has bid but video not prepared");
				}
			});
		} else {
			new BackgroundTask(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}
					// Even the decline is delivered asynchronously after 500 ms, the same way a
					// real bid result is.
					listener.onBidFailed(self, "Timeout not passed");
				}
			});
		}


	}

	@Override
	public void setRequest(RewardedWaterfall request) {
		// If several GsInhouseMediator entries exist, the last one wins; if there are none,
		// integration keeps its previous value, which starts as null.
		for (AdMediator mediator: request.getAds().GetIntegrations())
			if (mediator instanceof GsInhouseMediator)
				integration = (GsInhouseMediator) mediator;
	}

	@Override
	public RewardedInstance createBid(BidEntry bidEntry) {
		// An http(s) result goes to InhouseRewardedDisplayer together with the stored bidUrl; any
		// other string goes to InhouseDisplayer, which reads assets from the cache directory.
		String url = bidEntry.result.toString();
		if (url.startsWith("http://") || url.startsWith("https://"))
			return new InhouseRewardedDisplayer(integration, url, bidEntry.request, this, bidUrl);
		else
			return new InhouseDisplayer(placementId, url, bidEntry.request, this, integration);
	}

	public void setBidId(String id) {
		bidId = id;
	}

	public void setBidUrl(String url) {
		bidUrl = url;
	}
}
