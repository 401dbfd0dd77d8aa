/*
 * Shows a prepared file-based ad by launching GSInhouseActivity with paths into the app cache
 * directory, built from ids that the mediator's reward handler holds. load succeeds only when that
 * handler reports READY. show stores the ads object and callback, starts the activity for a
 * result, records the show on the GsInhouseMediator integrations and reports the start.
 * OnActivityResult depends on those stored values, so it acts only after show. It maps the
 * activity result to completed, skipped or failed, tells GSAds the displayer finished, and resets
 * the handler so the next ad starts loading.
 */
package com.jalnolix.gsads.mediators.gs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalnolix.gsads.AdLoadCallback;
import com.jalnolix.gsads.AdMediator;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.rewarded.RewardedAdapter;
import com.jalnolix.gsads.rewarded.RewardedCallback;
import com.jalnolix.gsads.rewarded.RewardedInstance;
import com.jalnolix.gsads.rewarded.RewardedWaterfall;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.Logger2;

public class InhouseDisplayer implements RewardedInstance {

	public GSAds gsAds;
	public RewardedCallback callback;
	public String url;
	public RewardedWaterfall bidResponse;
	public RewardedAdapter listener;
	public GsInhouseMediator integration;
	public Context context;
	public String placementId;

	public InhouseDisplayer(String placementId, String url, RewardedWaterfall bidResponse, RewardedAdapter listener, GsInhouseMediator integration) {
		this.placementId = placementId;
		this.url = url;
		this.bidResponse = bidResponse;
		this.listener = listener;
		this.integration = integration;
	}

	@Override
	public RewardedWaterfall getRequest() {
		return bidResponse;
	}

	@Override
	public String getAdUnitId() {
		// Maps a null ad URL to "", so callers always receive a string.
		if (integration.getRewardHandler().getAdUrl() == null)
			return "";
		else
			return integration.getRewardHandler().getAdUrl();
	}

	@Override
	public String getNetworkName() {
		return "";
	}

	@Override
	public RewardedAdapter getAdapter() {
		return listener;
	}

	@Override
	public boolean isExpired() {
		// Never expires; readiness is checked through load against the shared cache manager.
		return false;
	}

	@Override
	public String getPlacementId() {
		if (integration.getRewardHandler().getFinalId() == null)
			return "";
		else
			return integration.getRewardHandler().getFinalId();
	}

	@Override
	public void load(Context context, AdLoadCallback loaded) {
		if (integration.getRewardHandler().isReady())
			loaded.onLoaded();
		else
			loaded.onFailed("Video is not prepared for displayer");
	}

	@Override
	public void show(GSAds ads, Activity activity, RewardedCallback cb) {
		gsAds = ads;
		callback = cb;
		context = activity;

		Intent intent = new Intent(context, GSInhouseActivity.class);
		intent.putExtra("gs_video_url", context.getCacheDir().getAbsolutePath() + "/" + integration.getRewardHandler().getVideoId() + ".mp4" );
		intent.putExtra("gs_final_url", "file://" + context.getCacheDir().getAbsolutePath() + "/" + integration.getRewardHandler().getFinalId() + "/index.html" );
		intent.putExtra("gs_meta_url", context.getCacheDir().getAbsolutePath() + "/" + integration.getRewardHandler().getFinalId() + "/meta.json" );
		intent.putExtra("gs_ad_id", integration.getRewardHandler().getVideoId());
		intent.putExtra("gs_app_id", gsAds.GetProjectID());
		intent.putExtra("gs_ad_mode", 0);
		// The result comes back through OnActivityResult under the same request code.
		activity.startActivityForResult(intent, AdsSettings.gsRequestCode);
		// Every GsInhouseMediator among the integrations records the show, keyed by the bid's
		// final URL, or by the request id when there is none.
		for (AdMediator mediator: ads.GetIntegrations())
			if (mediator instanceof GsInhouseMediator)
				((GsInhouseMediator) mediator).recordShow(integration.getRewardHandler().getAdUrlOrFinal());
		callback.onStarted();
	}

	@Override
	public void OnActivityResult(int requestCode, int resultCode, Intent data) {
		boolean rewarded = false;
		boolean clicked = false;

		// Results with another request code, or arriving before show has set gsAds, are ignored
		// entirely: no callback, no DisplayerFinished, no reset.
		if (requestCode == AdsSettings.gsRequestCode && gsAds != null) {
			if (resultCode == Activity.RESULT_OK) {
				Logger2.log("Result code is OK, getting data");

				// Missing intent data counts as 0 for both flags, so it is reported as a skip
				// without a click.
				int giveRewardInt = 0;
				int giveClickedInt = 0;

				if (data != null) {
					giveRewardInt = data.getIntExtra("give_reward", 0);
				}

				if (data != null) {
					giveClickedInt = data.getIntExtra("give_clicked", 0);
				}

				Logger2.log("Give result: " + giveRewardInt);
				Logger2.log("Click result: " + giveClickedInt);

				clicked = giveClickedInt == 1;
				// Only the exact value 1 grants the reward; 0 or any other value reports a skip.
				if (giveRewardInt == 1) {
					rewarded = true;
					callback.onCompleted();
				}
				else
					callback.onSkipped();
			} else {
				Logger2.log("Result code is non-ok: " + resultCode + " so video failed");
				// A cancel counts as a skip; any other non-OK code is reported as a failure.
				if (resultCode == Activity.RESULT_CANCELED)
					callback.onSkipped();
				else
					callback.onFailed("Failed due to some technical issues");
			}
			// Runs for every outcome; rewarded and clicked stay false when the result code was not
			// OK.
			gsAds.DisplayerFinished(this, rewarded, clicked);

			// Resetting deletes the shown ad's files and starts preparing the next one.
			integration.getRewardHandler().reset();
		}
	}
}
