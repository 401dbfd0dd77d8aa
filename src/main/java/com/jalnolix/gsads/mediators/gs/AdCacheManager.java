/*
 * Prepares one ad at a time for the in-house mediator: prepareCache asks InhouseBidder for a bid,
 * then treats an http(s) request id as a ready web ad, or has VideoCache download the video and
 * end card for any other id. The state moves from INITED or FAILED to LOADING, then to READY or
 * FAILED inside the bid and download callbacks. The constructor and reset both start preparation,
 * so after a show the next ad begins loading at once. Displayers and the rewarded adapter read the
 * bid values and cache ids through the public fields and getters.
 */
package com.jalnolix.gsads.mediators.gs;

import com.jalnolix.gsads.AdLoadCallback;
import com.jalnolix.gsservices.utils.Logger2;

public class AdCacheManager {

	public GsInhouseMediator integration;
	public InhouseBidder bidder;
	public VideoCache cache;
	public LoadState state;
	public boolean canLoad;
	/**
	 * Starts as "" so isReadyForWebview can call startsWith before the first bid arrives.
	 */
	public String currentUrl;
	public String cachedAdUrl;
	public int bidEcpm;
	public String bidId;

	public AdCacheManager(GsInhouseMediator gs) {
		integration = gs;
		bidder = new InhouseBidder(gs);
		cache = new VideoCache(integration);
		state = LoadState.INITED;
		canLoad = true;
		currentUrl = "";

		prepareCache();
	}

	public String getAdUrl() {
		if (cachedAdUrl != null && !cachedAdUrl.isEmpty())
			return cachedAdUrl;
		else
			return getVideoId();
	}

	public InhouseBidder getBidder() {
		return bidder;
	}

	public String getFinalId() {
		return cache.getFinalId();
	}

	/**
	 * Same preference as getAdUrl, but without a final URL it falls back to the request id last
	 * given to VideoCache instead of the video id.
	 */
	public String getAdUrlOrFinal() {
		if (cachedAdUrl != null && !cachedAdUrl.isEmpty())
			return cachedAdUrl;
		else
			return getRequestId();
	}

	public String getRequestId() {
		return cache.getRequestId();
	}

	public String getVideoId() {
		return cache.getVideoId();
	}

	public boolean isReady() {
		return state == LoadState.READY;
	}

	/**
	 * READY alone is not enough here: it also needs the bid's request id to be an http(s) URL,
	 * because a file-based ad keeps a plain id in currentUrl.
	 */
	public boolean isReadyForWebview() {
		return state == LoadState.READY && (currentUrl.startsWith("http://") || currentUrl.startsWith("https://"));
	}

	/**
	 * Synchronized, and skipped while LOADING or READY, so overlapping calls never start a second
	 * bid for the same slot.
	 */
	public synchronized void prepareCache() {
		if (!canLoad) {
			Logger2.log("CACHE: Not preparing as we can't load");
			return;
		}

		if (state == LoadState.READY || state == LoadState.LOADING) {
			Logger2.log("CACHE: Not preparing cache due to its state: " + state);
			return;
		}

		Logger2.log("CACHE: Preparing cache");

		state = LoadState.LOADING;

		// Cleared so getAdUrl falls back to cache ids until the new bid supplies a final URL.
		cachedAdUrl = null;
		bidder.requestBid(new BidCallback() {
			@Override
			public void onBidResult(int source, String requestId, String videoId, String finalUrl) {

				Logger2.log("CACHE: BidResult: " + source + " req id: " + requestId);
				cachedAdUrl = finalUrl;
				bidEcpm = source;
				bidId = videoId;
				// The bid's requestId becomes currentUrl, and when it is not a URL it is also the
				// id handed to VideoCache.
				currentUrl = requestId;

				if (requestId.startsWith("http://") || requestId.startsWith("https://")) {
					Logger2.log("CACHE: OnCacheReadyForWebview");
					state = LoadState.READY;
				}
				else {
					// A non-URL request id means a file-based ad, so READY is set only once
					// VideoCache reports that the download has finished.
					cache.requestVideo(integration.getGsAds().GetContext(), requestId, new AdLoadCallback() {
						@Override
						public void onFailed(String error) {
							Logger2.log("CACHE: RequestFailed: " + error);
							state = LoadState.FAILED;
						}

						@Override
						public void onLoaded() {
							Logger2.log("CACHE: OnRequestCompleted");
							state = LoadState.READY;
						}
					});
				}
			}

			@Override
			public void onBidFailed(String error) {
				Logger2.log("CACHE: BidFailed: " + error);
				state = LoadState.FAILED;
			}
		});
	}

	public void setCanLoad(boolean cl) {
		canLoad = cl;
	}

	public void reset() {
		cache.clear();
		cache.reset();
		// Set to INITED first, because prepareCache returns early while the state is still READY.
		state = LoadState.INITED;
		prepareCache();
	}
}
