/*
 * Shows a won Unity Ads rewarded bid through UnityAdsIntegration and passes the integration's
 * video callbacks on to the RewardedCallback and GSAds. show records the win on the adapter,
 * stores the callback and GSAds, reports onStarted, then asks the integration to play its best
 * placement. onVideoCancelled, onVideoFailed and onVideoFinished each notify the callback and call
 * DisplayerFinished. If show has not stored a callback yet, they only log.
 */
package com.jalnolix.gsads.mediators.unityads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalnolix.gsads.AdLoadCallback;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.rewarded.RewardedAdapter;
import com.jalnolix.gsads.rewarded.RewardedCallback;
import com.jalnolix.gsads.rewarded.RewardedInstance;
import com.jalnolix.gsads.rewarded.RewardedWaterfall;
import com.jalnolix.gsservices.utils.Logger2;

public class UnityAdsRewardedDisplayer implements RewardedInstance {
	
	public UnityAdsIntegration integration;
	public RewardedWaterfall request;
	public UnityAdsRewardedAdapter adapter;
	
	public RewardedCallback listener;
	public GSAds gsAds;
	
	public UnityAdsRewardedDisplayer(UnityAdsIntegration integration, RewardedWaterfall request, RewardedAdapter adapter) {
		this.integration = integration;
		this.request = request;
		this.adapter = (UnityAdsRewardedAdapter)adapter;
	} // UnityAdsRewardedDisplayer

	
	@Override
	public boolean isExpired() {
		// The displayer counts as expired while the integration is bidding.
		return(integration.isBidding());
	} 

	@Override
	public String getPlacementId() {
		return("");
	} 
	
	@Override
	public void load(Context context, AdLoadCallback listener) {
		// Load only checks readiness and reports failure at once, rather than waiting, when the
		// video is not prepared.
		if(integration.isVideoReady()) {
			listener.onLoaded();
		} else {
			listener.onFailed("Video is not prepared for displayer");
		}	
	} 
	
	@Override
	public void show(GSAds gsAds, Activity context, RewardedCallback listener) {
		try {
            // The win is recorded before anything else, so a show that then throws still counts as
            // a win.
            adapter.recordWin(context);
			this.listener = listener;
			this.gsAds = gsAds;
			// onStarted fires before the integration is asked to play, so callers see a start even
			// when showVideo then throws and the catch reports a failure.
			listener.onStarted();
			integration.showVideo(context, UnityAdsRewardedDisplayer.this, integration.getBestPlacement());
		} catch(Exception ex) {
			Logger2.debug("Failed to show unity: " + ex.getMessage());
			this.listener.onFailed(ex.getMessage());
			this.gsAds.DisplayerFinished(UnityAdsRewardedDisplayer.this, false, false);
		}
	}
	
	public void onVideoCancelled() {
		if(listener != null) {
			listener.onSkipped();		
			gsAds.DisplayerFinished(UnityAdsRewardedDisplayer.this, false, false);
		} else {
			Logger2.debug("UnityAds OnVideoCancelled - but no listener");
		}
	} // onVideoCancelled
	
	public void onVideoFailed(String message) {
		if(listener != null) {
			listener.onFailed(message);
			gsAds.DisplayerFinished(UnityAdsRewardedDisplayer.this, false, false);
			// Besides finishing the displayer, a playback failure is reported to GSAds against
			// this integration under the UNITY name.
			gsAds.Failed(integration, "UNITY");
		} else {
			Logger2.debug("UnityAds OnVideoFailed - but no listener");
		}
	} // onVideoFailed
	
	public void onVideoFinished(boolean skipped) {
		if(listener != null) {
			Logger2.debug("UnityAds OnVideoFinished listener notified");
			listener.onCompleted();
			// The callback is told the video completed in every case, while the skipped flag goes
			// to GSAds as the third argument.
			gsAds.DisplayerFinished(UnityAdsRewardedDisplayer.this, true, skipped);
		} else {
			Logger2.debug("UnityAds OnVideoFinished - but no listener");
		}
	} // onVideoFinished 
	
	@Override
	public void OnActivityResult(int requestCode, int resultCode, Intent data) {
		 
	} // OnActivityResult
	
	@Override
	public RewardedWaterfall getRequest() {
		return(request);	
	}

	@Override
	public String getAdUnitId() {
		return("");
	} // getAdUnitId
	
	@Override
	public String getNetworkName() {
		try {
			// The best placement's id serves as the network name; if that lookup throws, UNITY is
			// returned.
			return(integration.getBestPlacement().id);
		} catch(Exception ex) { 
			
		}
		return("UNITY");
	} // getNetworkName
	
	@Override
	public RewardedAdapter getAdapter() {
		return(adapter);
	} 
	
}
