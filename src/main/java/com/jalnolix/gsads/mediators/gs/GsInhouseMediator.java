/*
 * Plugs the in-house ad source into the mediation layer. It keeps one AdCacheManager and asks it
 * to prepare a rewarded ad on a rewarded request, a new session, regained connectivity or
 * re-enabled loading. It hands out InhouseRewardedAd adapters built from its ad id. It also keeps
 * per-placement show counters in the shared preferences file named by AdsSettings.sharedFileName:
 * gi_shows_ counts are zeroed when the day of month changes, global_shows_ counts keep growing,
 * and gi_show_day holds the day last stamped. Displayers call recordShow after launching an ad,
 * and the getters read the counters back.
 */
package com.jalnolix.gsads.mediators.gs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalnolix.gsads.AdMediator;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.interstitial.InterstitialPlacement;
import com.jalnolix.gsads.interstitial.auctions.AdType;
import com.jalnolix.gsads.rewarded.RewardedAdapter;
import com.jalnolix.gsads.rewarded.RewardedWaterfall;
import com.jalnolix.gsads.timers.PlacementStrategy;
import com.jalnolix.gsads.utils.AdState;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.settings.SettingsStore;
import com.jalnolix.gsservices.utils.Logger2;

import java.util.Calendar;
import java.util.Map;

public class GsInhouseMediator implements AdMediator {

	public AdCacheManager rewardHandler;
	public String adId;

	public GSAds gsAds;
	public Activity activity;
	public AdState adFormat;

	public GsInhouseMediator(Activity activity, String adId, GSAds manager) {

		this.adId = adId;
		this.activity = activity;
		this.adFormat = AdState.HAS_VIDEO;
		this.gsAds = manager;

		// The cache manager is built from this mediator as it stands, so the fields above are
		// assigned first.
		this.rewardHandler = new AdCacheManager(this);

		// Registers a timer under the in-house prefs key with the GS_INHOUSE strategy during
		// construction, so the GSAds passed in must already be usable.
		this.gsAds.GetTimers().registerTimer(AdsSettings.gsTimerPrefsKey, PlacementStrategy.GS_INHOUSE, null);

	}

	@Override
	public void onRewardedRequest() {

		// A prepare starts only when nothing is cached, so repeated requests do not queue extra
		// loads; OnInternetAvailable and OnNewSession follow the same rule.
		if (!rewardHandler.isReady()) {

			rewardHandler.prepareCache();

		}

	} // onRewardedRequest

	@Override
	public void OnInternetAvailable() {

		if (!rewardHandler.isReady()) {

			rewardHandler.prepareCache();

		}

	} // OnInternetAvailable
	
	@Override
	public void SetUserID(String userID) { 
		
	} 
	
	@Override
	public void SetUserCountry(String country) { 
		
	} 

	@Override
	public void SetDaysSinceInstall(int daysInstall) { 
		
	}

	@Override
	public void SetUserOrganic(boolean isOrganic) { 
		
	}

	@Override
	public void SetUserIap(boolean isIap) { 
		
	}

	@Override
	public void OnNewSession() {

		if (!rewardHandler.isReady()) {

			rewardHandler.prepareCache();

		}

	} // OnNewSession

	@Override
	public void OnActivityResult(int requestCode, int resultCode, Intent data) {

	} // OnActivityResult

	@Override
	public void setLoadingEnabled(boolean enabled) {
		// The load flag is passed on before the readiness check, so the cache manager already sees
		// the new state when the prepare starts; disabling only passes the flag and starts nothing
		// here.
		rewardHandler.setCanLoad(enabled);

		if (enabled && (!rewardHandler.isReady())) {
			rewardHandler.prepareCache();
		}
	}

	@Override
	public void requestInterstitials(String auction, InterstitialPlacement placement, AdType type) {

	}

	@Override
	public RewardedAdapter createRewardedAdapter(RewardedWaterfall request, String instanceKey) {
		// The waterfall request and instance key are not used; every adapter is built from this
		// mediator's ad id.
		return new InhouseRewardedAd(adId);
	} // createRewardedAdapter

	@Override
	public String getMediatorId() {
		return adId;
	}

	public GSAds getGsAds() {
		return gsAds;
	}
	
	public String getAdId() {
		return adId;
	}
	
	public AdCacheManager getRewardHandler() {
		return rewardHandler;
	}

	public int getDayOfMonth() {
		final Calendar calendar = Calendar.getInstance();
		return(calendar.get(Calendar.DAY_OF_MONTH));
	}
	
	public void resetShowsIfNewDay() {
		// Any failure reading or writing preferences is swallowed, so callers go on with whatever
		// counts are stored.
		try {
			final SharedPreferences sharedLocal = activity.getSharedPreferences(AdsSettings.sharedFileName, 0);
			// Mode 0 is Context.MODE_PRIVATE, and only the day of month is compared. If
			// gi_show_day holds 5 and today is the 6th, every gi_shows_ counter becomes 0 and the
			// day becomes 6, while global_shows_ counters are left alone.
			if(sharedLocal.getInt("gi_show_day", 0) != getDayOfMonth()) {
				Logger2.debug("Should clear view cache");
				final SharedPreferences.Editor editor = sharedLocal.edit();
				// Walks every stored key rather than a fixed list, so counters for placements not
				// seen in this session are reset too.
				for(final Map.Entry<String, ?> entry : sharedLocal.getAll().entrySet()) {
					if(entry.getKey().startsWith("gi_shows_")) {
						editor.putInt(entry.getKey(), 0);
					}
				}
				editor.putInt("gi_show_day", getDayOfMonth());
				editor.commit();
				Logger2.debug("Cleared views");
			}
		} catch(final Exception ex) {

		}
	}

	public int getGlobalShows(String placementID) {
		// While SettingsStore.ready is set this returns 0 without touching storage. Otherwise it
		// applies the daily reset first, then reads the lifetime count, falling back to 0 when the
		// key is absent or reading fails.
		if(SettingsStore.ready) {
			return 0;
		}
		resetShowsIfNewDay();
		try {
			final SharedPreferences sharedLocal = activity.getSharedPreferences(AdsSettings.sharedFileName, 0);
			return sharedLocal.getInt("global_shows_" + placementID, 0);
		} catch(final Exception ex) {
			Logger2.error("Failed to load wins: " + ex.getMessage());
		}
		return 0;
	}
	
	public int getShows(String placementID) {
		// Same flow as getGlobalShows, but reads the daily gi_shows_ counter, which the reset just
		// before may have zeroed.
		if(SettingsStore.ready) {
			return 0;
		}
		resetShowsIfNewDay();
		try {
			final SharedPreferences sharedLocal = activity.getSharedPreferences(AdsSettings.sharedFileName, 0);
			return sharedLocal.getInt("gi_shows_" + placementID, 0);
		} catch(final Exception ex) {
			Logger2.error("Failed to load wins: " + ex.getMessage());
		}
		return 0;
	}
	
	public void recordShow(String placementID) {
		// The reset runs first so the first show of a new day starts from zero: yesterday's daily
		// count of 3 becomes 0 and then 1, while a global count of 10 simply becomes 11.
		resetShowsIfNewDay();
		try {
			final SharedPreferences sharedLocal = activity.getSharedPreferences(AdsSettings.sharedFileName, 0);
			final SharedPreferences.Editor editor = sharedLocal.edit();
			editor.putInt("gi_shows_" + placementID, sharedLocal.getInt("gi_shows_" + placementID, 0)+1);
			editor.putInt("global_shows_" + placementID, sharedLocal.getInt("global_shows_" + placementID, 0)+1);
			// Stamping the current day here keeps the next resetShowsIfNewDay call from wiping
			// this show.
			editor.putInt("gi_show_day", getDayOfMonth());
			// commit writes synchronously, so both counters are stored before the caller
			// continues.
			editor.commit();
		} catch(final Exception ex) {
			Logger2.error("Failed to save wins: " + ex.getMessage());
		}
	}
	
} // GsInhouseMediator
