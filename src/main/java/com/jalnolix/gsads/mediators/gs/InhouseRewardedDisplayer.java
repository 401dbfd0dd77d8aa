/*
 * Shows one in-house rewarded ad by starting GSInhouseActivity for a result and turning that
 * result into RewardedCallback events. show stores the GSAds, callback and activity, launches the
 * activity, records the show on the mediator and reports onStarted. OnActivityResult then reads
 * the reward and click flags and notifies the callback. It tells GSAds the displayer is finished
 * and resets the mediator's cache manager so a new ad can be prepared.
 */
package com.jalnolix.gsads.mediators.gs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalnolix.gsads.AdLoadCallback;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.rewarded.RewardedAdapter;
import com.jalnolix.gsads.rewarded.RewardedCallback;
import com.jalnolix.gsads.rewarded.RewardedInstance;
import com.jalnolix.gsads.rewarded.RewardedWaterfall;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.Logger2;

public class InhouseRewardedDisplayer implements RewardedInstance {

	public GsInhouseMediator mediator;
	
	public RewardedWaterfall request;
	public RewardedAdapter rewardedAd;

	public RewardedCallback listener;
	
	public Context context;
	public String finalUrl;
	public String adKey;
	
	
	public GSAds gsAds;
	
	public InhouseRewardedDisplayer(GsInhouseMediator mediator, String finalUrl, RewardedWaterfall request, RewardedAdapter rewardedAd, String adKey) {
		this.mediator = mediator;
		this.finalUrl = finalUrl;
		
		this.request = request;
		this.rewardedAd = rewardedAd;
		this.adKey = adKey;

	}

	@Override
	public boolean isExpired() {
		return(false);
	} 

	@Override
	public String getPlacementId() {
		return("");
	} 
	
	@Override
	public void load(Context context, AdLoadCallback listener) {
		// Nothing is fetched here; the ad counts as loaded as soon as it is requested.
		listener.onLoaded();
	} 
	
	@Override
	public void show(GSAds gsAds, Activity context, RewardedCallback listener) {
		this.gsAds = gsAds;
		this.listener = listener;
		this.context = context;

		Intent intent = new Intent(this.context, GSInhouseActivity.class);
		intent.putExtra("gs_final_url", this.finalUrl);
		intent.putExtra("gs_ad_id", this.getAdUnitId());
		intent.putExtra("gs_app_id", this.gsAds.GetProjectID());
		intent.putExtra("gs_ad_mode", 2);
		context.startActivityForResult(intent, AdsSettings.gsRequestCode);
		
		// The show is counted when the activity is launched, before any result arrives, so a
		// skipped or failed view still counts against the placement under adKey.
		mediator.recordShow(this.adKey);
		
		listener.onStarted();
	} 
	
	@Override
	public void OnActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == AdsSettings.gsRequestCode) {
			// gsAds is set only by show, so results arriving before any show, or carrying another
			// request code, are ignored.
			if(gsAds != null) {
				boolean result = false;
				boolean reward = false;

				if(resultCode == Activity.RESULT_OK) {
					Logger2.debug("Result code is OK, getting data");

					int giveResult = 0;
					if (data != null)
					{
						giveResult = data.getIntExtra("give_reward", 0);
					}
					
					int clickResult = 0;
					if (data != null) {
						clickResult = data.getIntExtra("give_clicked", 0);
					}
					
					Logger2.debug("Give result: " + giveResult);
					Logger2.debug("Click result: " + clickResult);
					
					// The click flag is kept apart from the reward: an ad that was clicked and
					// then skipped gives reward false and result true.
					result = (clickResult == 1);
					
					if(giveResult == 1) {
						// reward!
						reward = true;
						listener.onCompleted();
					} else {
						listener.onSkipped();
					}					
				} else {
					Logger2.debug("Result code is non-ok: " + resultCode + " so video failed");
					// An activity that finishes without setting a result returns RESULT_CANCELED
					// and counts as a skip; any other non-OK code is reported as a failure.
					if(resultCode == Activity.RESULT_CANCELED) {
						listener.onSkipped();
					} else {
						listener.onFailed("Failed due to some technical issues");
					}
				}
                gsAds.DisplayerFinished(this, reward, result);
				// The cache manager is reset after every outcome, so the mediator can prepare the
				// next ad on its next request.
				mediator.getRewardHandler().reset();
			}
		}
	} // OnActivityResult
	
	@Override
	public RewardedWaterfall getRequest() {
		return(request);	
	} 

	@Override
	public String getAdUnitId() {
		// Prefers the placement key. Otherwise it uses at most the first 32 characters of the
		// final URL: a 50-character URL yields its first 32, and a 20-character one is returned
		// whole.
		if((adKey != null) && (!adKey.isEmpty())) {
			return(adKey);
		}
		if(finalUrl.length() <= 32) {
			return(finalUrl);
		}
		return(finalUrl.substring(0, 32));
	} // getAdUnitId

	@Override
	public String getNetworkName() {
		return("");
	} // getNetworkName
	
	@Override
	public RewardedAdapter getAdapter() {
		return(rewardedAd);
	} 
	
	
}
