/*
 * Connects the Google Mobile Ads SDK to the GSAds mediation layer for rewarded, native,
 * interstitial and banner ads. The constructor builds the interstitial pools from settings. Then,
 * on the UI thread, it initializes the SDK, optionally sets up third-party mediation, prepares the
 * rewarded callbacks, starts the rewarded preloader, starts a native load and registers banners.
 * Rewarded ads move through adState and adLoaded: requestVideo starts or reuses the SDK preloader,
 * pollAd takes a preloaded ad, showRewarded displays it, and the full-screen callbacks report the
 * outcome and request the next ad. Native ads load ahead of time, and a later showNative routes
 * their impression or load failure to the stored interstitial listener. Interstitial and native
 * bidders are added to auction placements through requestInterstitials.
 */
package com.jalnolix.gsads.mediators.admob;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalnolix.gsads.AdMediator;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.interstitial.InterstitialListener;
import com.jalnolix.gsads.interstitial.InterstitialPlacement;
import com.jalnolix.gsads.interstitial.InterstitialProvider;
import com.jalnolix.gsads.interstitial.auctions.AdType;
import com.jalnolix.gsads.mediators.LifecycleListener;
import com.jalnolix.gsads.mediators.admob.banners.AdmobBannerFactory;
import com.jalnolix.gsads.rewarded.RewardedAdapter;
import com.jalnolix.gsads.rewarded.RewardedCallback;
import com.jalnolix.gsads.rewarded.RewardedWaterfall;
import com.jalnolix.gsads.utils.AdState;
import com.jalnolix.gsadmob.GSAdmob;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.utils.BackgroundTask;
import com.jalnolix.gsservices.utils.Logger2;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.nativead.AdChoicesView;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdPreloader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdmobMediator implements AdMediator
{
	/**
	 * True once pollAd has moved a preloaded ad into rewardedAd. It is cleared by a preload
	 * failure, or when a shown ad is dismissed or fails to show while a callback is waiting.
	 * pollAd returns early while it is set, so a held ad is not replaced.
	 */
	public boolean adLoaded;
	public Activity activity;
	public final String placement;
	public GSAds gsAds;
	/**
	 * Set by showNative and read by the native AdListener, so a native impression or load failure
	 * is reported to the display that asked for it; both are cleared after a load failure.
	 */
	public InterstitialListener interstitialListener;
	public InterstitialProvider interstitialDisplayer;
	/**
	 * Set by the reward listener during playback and read on dismissal to choose between
	 * onCompleted and onSkipped.
	 */
	public boolean rewardEarned;
	public boolean nativeAdReady;
	public RewardedAd rewardedAd;
	public FullScreenContentCallback fullScreenCallback;
	public RewardedCallback rewardedListener;
	public AdmobRewardedDisplayer rewardedDisplayer;
	public OnUserEarnedRewardListener rewardListener;
	/**
	 * True from the moment requestVideo starts the SDK preloader until it destroys a preloader
	 * that has no ad; while set, later calls poll instead of starting again.
	 */
	public boolean preloadStarted;
	public NativeAd nativeAd;
	/**
	 * Rewarded load state: LOADING while waiting for the preloader, HAS_VIDEO after a successful
	 * poll, NO_FILL or ERROR_LOAD after a preload failure, NONE after a show ends.
	 */
	public AdState adState;
	/**
	 * Interstitial pools searched by placement name; the default pool is always first, followed by
	 * those listed in settings.
	 */
	public final List<AdmobInterstitial> pools;

	public final String adUnitId;
	public final String nativeKey;
	public final String bannerKey;

	public AdmobMediator(GSAds gsads, Activity act, final String placement, String id, String nativeKey, String defaultUnitId, String bannerKey)
	{
		activity = act;
		this.placement = placement;
		adState = AdState.NONE;
		adLoaded = false;
		nativeAdReady = false;
		gsAds = gsads;
		adUnitId = id;
		this.nativeKey = nativeKey;
		interstitialDisplayer = null;

		rewardEarned = false;

		preloadStarted = false;

		pools = new LinkedList<>();
		// Added before the settings pools, so findPool returns it for its placement name even if
		// settings repeat that name.
		pools.add(new AdmobInterstitial(AdsSettings.defaultPlacement, gsAds, defaultUnitId));

		// Expected shape is an object whose ids array holds entries, each with a pool name and an
		// id string.
		JSONObject conf = gsads.GetServices().getSettingsConfig().getJSONObject("admob_pool");

		this.bannerKey = bannerKey;

		if (conf != null) {
			try {
				JSONArray poolIds = conf.getJSONArray("ids");

				// A malformed entry throws out of the loop: pools added before it stay, and later
				// entries are skipped.
				for (int i = 0; i < poolIds.length(); ++i) {
					JSONObject pool = poolIds.getJSONObject(i);

					pools.add(new AdmobInterstitial(pool.getString("pool"), gsAds, pool.getString("id")));

					Logger2.info("AdmobIntegration: constructor: Loaded admob " + pool.getString("pool") + " / " + pool.getString("id"));
				}
			} catch (Exception e) {
				Logger2.error("AdmobIntegration: constructor: Failed to load admob pools: "+e.getMessage());
			}
		}

		// SDK setup and all initial loads run on the UI thread. createRewarded comes before
		// requestVideo so the show callbacks exist before any ad can be polled and shown.
		activity.runOnUiThread(() -> {
			// The two admob_only keys are combined by taking the larger value. A result of 1 runs
			// the third-party mediation setup here, and 2 turns rewarded ads off (see
			// isRewardedDisabled). For example, admob_only=0 and admob_only2=1 gives 1.
			if (Math.max(gsAds.GetServices().getSettingsConfig().getInt("admob_only", 0), gsAds.GetServices().getSettingsConfig().getInt("admob_only2", 0)) == 1) {
				initMediations(gsAds, activity);
			}

			// The completion callback only logs each adapter's state; the loads below are started
			// without waiting for it.
			MobileAds.initialize(activity, initializationStatus -> {
				Logger2.info("AdmobIntegration: onInitializationComplete: checking adapter status map...");
				if (initializationStatus != null) {
					for (Map.Entry<String, AdapterStatus> keyval : initializationStatus.getAdapterStatusMap().entrySet()) {
						AdapterStatus status = keyval.getValue();
						Logger2.info("AdmobIntegration: onInitializationComplete: adapter = " + keyval.getKey()
								+ ", state = " + ((status != null && status.getInitializationState() != null) ? status.getInitializationState().name() : "null")
								+ ", desc = " + ((status != null) ? status.getDescription() : "null")
								+ "version = " + MobileAds.getVersion()
						);
					}
				}
			});

			// A configured fallback device id marks this device as a test device for every later
			// request; checkTestDevice compares requests against the same setting.
			if (AdsSettings.fallbackDeviceId != null && !AdsSettings.fallbackDeviceId.isEmpty()) {
				List<String> testDeviceIds = Collections.singletonList(AdsSettings.fallbackDeviceId);
				RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
				MobileAds.setRequestConfiguration(configuration);
			}

			createRewarded();

			requestVideo();

			loadNative();

			createBanners();
		});
	}

	/**
	 * Runs only when the admob_only mode is 1. GSAdmob is created through its public no-argument
	 * constructor and registered as a lifecycle listener. If that step throws, the method returns
	 * before the Vungle setup.
	 */
	public void initMediations(GSAds ads, Activity activity1) {
		Logger2.info("AdmobIntegration: InitMediations: ADMOB initing mediations");

		try {
			Constructor<?> ctor = GSAdmob.class.getConstructor();
			Object obj = ctor.newInstance();

			if (obj instanceof LifecycleListener) {
				ads.AddActivityLifecycleListener((LifecycleListener) obj);
			} else {
				Logger2.warning("AdmobIntegrations: InitMediations: Can't settle GSAdmob as lifecycle listener - instance doesn't implement interface");
			}
		} catch (Exception e) {
			Logger2.warning("AdmobIntegration: InitMediations: Cannot settle ADMOB's lifecycle listener mediation due to an exception: " + e.getMessage());
			return;
		}

		String vungleId = ads.GetServices().getSettingsConfig().getString("admob_vungle", "");
		if (vungleId != null && !vungleId.isEmpty())
		{
			try {
				Logger2.info("AdmobIntegration: InitMediations: ADMOB found inner class");
				// Passing null to invoke calls InitVungleMediation as a static method; any
				// reflection failure is only logged.
				Method m = GSAdmob.class.getMethod("InitVungleMediation", String.class);
				m.invoke(null, vungleId);

				Logger2.info("AdmobIntegration: InitMediations: ADMOB inner class run");
			} catch (Exception e) {
				Logger2.info("AdmobIntegration: InitMediations: Can't create admob by reflection: " + e.getMessage());
			}
		}

		// A non-empty Mopub id is reported through an error alert instead of being initialized.
		String mopubId = ads.GetServices().getSettingsConfig().getString("admob_mopub", "");
		if (mopubId != null && !mopubId.isEmpty()) {
			ads.GetServices().alertError("AdmobIntegration: InitMediations: attempt init deprecated Mopub mediation, please switch off in settings", "admob_integration_mopub");
		}

		Logger2.info("AdmobIntegration: InitMediations: ADMOB inited mediations");
	}

	// Whether admob-only mode may switch rewarded ads off.
	public boolean canDisableRewarded() {
		return true;
	}

	public boolean isNativeAdReady() {
		return nativeAdReady;
	}

	// Rewarded ads are off when admob-only mode is set to 2.
	public boolean isRewardedDisabled() {
		// Uses the same max of both keys as the constructor; for example, admob_only=2 and
		// admob_only2=1 gives 2, so rewarded is off.
		int result = Math.max(gsAds.GetServices().getSettingsConfig().getInt("admob_only", 0), gsAds.GetServices().getSettingsConfig().getInt("admob_only2", 0));

		return result == 2 && canDisableRewarded();
	}

	/**
	 * rewardedAd is never cleared after a show in this class, so adLoaded is what tells a fresh,
	 * unshown ad apart from a used one.
	 */
	public boolean isRewardedReady() {
		return rewardedAd != null && adLoaded;
	}

	/**
	 * Moves one ad out of the SDK preloader into rewardedAd. It is called from requestVideo when
	 * the preloader already has an ad, and from onAdPreloaded while a request is open. It returns
	 * without change when an ad is already held or the preloader gives none.
	 */
	public final void pollAd() {
		Logger2.info("AdmobRewarded: PollAd function called");

		if (adLoaded) {
			Logger2.info("AdmobRewarded: PollAd called but we already have cached ad (mInterstitialLoaded == true)");
			return;
		}

		// Get an ad from the preloader.
		Logger2.info("AdmobRewarded: before calling preloader.pollAd");
		RewardedAd ad = RewardedAdPreloader.pollAd(adUnitId);
		Logger2.info("AdmobRewarded: after calling preloader.pollAd");
		Logger2.info("AdmobRewarded: next instruction 1");

		if (ad == null) {
			Logger2.info("AdmobRewarded: onAdLoaded: ad is null!");
			return;
		}

		Logger2.info("AdmobRewarded: setting mRewardedVideoAd");

		rewardedAd = ad;

		Logger2.info("AdmobRewarded: set onPaid listener in UI thread (may be delayed)");

		// The paid listener is attached later on the UI thread, after this method has already set
		// adLoaded and the state.
		activity.runOnUiThread(() -> {
			Logger2.info("AdmobRewarded: set onPaid listener called");

			rewardedAd.setOnPaidEventListener(adValue -> {
				Logger2.info("AdmobRewarded: setOnPaidEventListener: " + adValue.getValueMicros());

				// English symbols keep the decimal separator a dot, and up to 340 fraction digits
				// avoid rounding; for example, 2500000 micros gives 2.5 and is sent as "2.5".
				DecimalFormat df = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
				df.setMaximumFractionDigits(340);

				String value = df.format((double)adValue.getValueMicros()/1000000.0f);

				// Two events with the same attributes are sent per paid impression; the network is
				// read from whichever ad rewardedAd holds when the event fires.
				gsAds.GetServices().sendClientEvent(new AdsEvent("paid_ad_impression", true)
						.addAttribute("valuemicros", String.valueOf(adValue.getValueMicros()))
						.addAttribute("value", value)
						.addAttribute("currency", adValue.getCurrencyCode())
						.addAttribute("precision", String.valueOf(adValue.getPrecisionType()))
						.addAttribute("adunitid", this.adUnitId)
						.addAttribute("network", getMediationAdapterName(this.rewardedAd))
				);

				gsAds.GetServices().sendClientEvent(new AdsEvent("ad_impression", true)
						.addAttribute("valuemicros", String.valueOf(adValue.getValueMicros()))
						.addAttribute("value", value)
						.addAttribute("currency", adValue.getCurrencyCode())
						.addAttribute("precision", String.valueOf(adValue.getPrecisionType()))
						.addAttribute("adunitid", this.adUnitId)
						.addAttribute("network", getMediationAdapterName(this.rewardedAd))
				);
			});
		});

		Logger2.info("AdmobRewarded: set mIsLoaded = true");
		// State changes only after a successful poll; a null poll leaves LOADING in place so the
		// next onAdPreloaded can still poll.
		adState = AdState.HAS_VIDEO;
		adLoaded = true;
	}

	/**
	 * Requires a non-empty native key. The load is built and started on the UI thread; a loaded ad
	 * is only stored and flagged, and showing it is left to showNative.
	 */
	public void loadNative() {
		Logger2.info("AdmobIntegration: RegetNative: Admob trying to load native");

		if (nativeKey == null || nativeKey.equals("")) {
			Logger2.info("AdmobIntegration: RegetNative: Admob native key fail");
			return;
		}

		activity.runOnUiThread(() -> {
			AdLoader.Builder builder = new AdLoader.Builder(activity, nativeKey);
			builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
				@Override public void onNativeAdLoaded(@NonNull NativeAd nativeAd) {
					Logger2.info("AdmobIntegration: RegetNative: AdmobNative: onAppInstallAdLoaded");
					nativeAdReady = true;
					AdmobMediator.this.nativeAd = nativeAd;
				}
			});

			// These callbacks consult interstitialListener, which is non-null only after
			// showNative; before that, a failure only clears nativeAdReady.
			builder.withAdListener(new AdListener() {
				// Called when an ad fails to load
				@Override public void onAdFailedToLoad(LoadAdError adError) {
					nativeAdReady = false;

					Logger2.info("AdmobIntegration: RegetNative: AdmobNative: onAdFailedToLoad: " + adError.getMessage()+" ("+adError.getCode()+")");

					// A pending native display is told it failed and is finished, then the
					// listener pair is cleared so later callbacks do not report to it again.
					if (interstitialListener != null) {
						interstitialListener.onAdFailed("Failed to load "+adError.getMessage()+" ("+adError.getCode()+")");
						gsAds.DisplayerInterstitialFinished(interstitialDisplayer, false, false);
						interstitialListener = null;
						interstitialDisplayer = null;
					}
				}

				// Called when an ad opens an overlay that
				// covers the screen
				@Override public void onAdOpened() { Logger2.info("AdmobIntegration: RegetNative: AdmobNative: onAdOpened"); }

				// Called when an ad is clicked
				@Override public void onAdClicked() { Logger2.info("AdmobIntegration: RegetNative: AdmobNative: onAdClicked");}

				// Called when the user is about to return
				// to the app after tapping on an ad
				@Override public void onAdClosed() {
					Logger2.info("AdmobIntegration: RegetNative: AdmobNative: onAdClosed");
					nativeAdReady = false;
				}

				// Called when an impression
				// is recorded for an ad.
				@Override public void onAdImpression() {
					Logger2.info("AdmobIntegration: RegetNative: AdmobNative: onAdImpression");
					// An impression is reported to the listener as loaded and then closed, and the
					// displayer is finished as a success.
					if (interstitialListener != null) {
						interstitialListener.onAdLoaded();
						interstitialListener.onAdClosed();
						gsAds.DisplayerInterstitialFinished(interstitialDisplayer, true, false);
					}
				}

				// Called when an ad has loaded
				@Override public void onAdLoaded() {
					Logger2.info("AdmobIntegration: RegetNative: AdmobNative: onAdLoaded");
				}
			});

			// Default native options are used.
			NativeAdOptions mNativeOptions = new NativeAdOptions.Builder()
					.build();

			builder.withNativeAdOptions(mNativeOptions);

			AdLoader ad = builder.build();

			// The request follows the personalized-ads consent; checkTestDevice only logs a
			// mismatch and never blocks the load.
			AdRequest adRequest = buildAdRequest();

			checkTestDevice(adRequest);

			ad.loadAd(adRequest);

			Logger2.info("AdmobIntegration: RegetNative: Admob loading ad");
		});
	}

	/**
	 * The short sleep on a background task defers the new request, which is then posted to the UI
	 * thread, instead of re-entering requestVideo from the callback that called this.
	 */
	public void retryLoadVideo() {
		// The log is suppressed when rewarded is off, but the delayed requestVideo is still
		// scheduled and returns early there.
		if (!isRewardedDisabled())
			Logger2.info("AdmobIntegration: RegetVideo: admob requesting video");

		new BackgroundTask(() -> {
			try {
				Thread.sleep(10);
			} catch (Exception e) {
				Logger2.error("AdmobIntegration: RegetVideo: exception: "+e.getMessage());
			}

			activity.runOnUiThread(this::requestVideo);
		});
	}

	/**
	 * Starts the rewarded ad preloader, or polls an ad it already holds.
	 */
	public void requestVideo() {
		Logger2.info("AdmobRewarded: RequestVideo started, mIsLoaded: "+adLoaded+", mState: "+ adState);

		if (isRewardedDisabled())
			return;

		// preloadStarted, no ad held and state LOADING mean a start is in flight whose callback
		// will poll, so repeated calls are ignored.
		if (preloadStarted && !adLoaded && adState == AdState.LOADING) {
			Logger2.info("AdmobRewarded: same call during already run procedures, ignore");
			return;
		}

		// A started preloader with nothing available is torn down and started afresh. The
		// recursive call sees preloadStarted false, so it reaches the start branch and recurses at
		// most once.
		if (preloadStarted && !RewardedAdPreloader.isAdAvailable(adUnitId)) {
			Logger2.info("AdmobRewarded: destroy and restart preloader");
			RewardedAdPreloader.destroy(adUnitId);
			preloadStarted = false;
			requestVideo();
			return;
		}

		// Set before polling because onAdPreloaded only polls while the state is LOADING.
		adState = AdState.LOADING;
		Logger2.info("AdmobRewarded: RequestVideo: mState = AdsIntegrationState.LOADING");

		// Trace after a dismissed show: adLoaded false and state NONE pass the first guard. With
		// an ad available, this branch polls it at once; without one, the restart above runs
		// instead.
		if (preloadStarted) {
			Logger2.info("AdmobRewarded: was already mPreloadStarted");

			if (RewardedAdPreloader.isAdAvailable(adUnitId)) {
				Logger2.info("AdmobRewarded: Ad is preloaded and available");
				pollAd();
			}
			else
				Logger2.info("AdmobRewarded: Ad is not preloaded, do nothing and continue waiting");

			return;
		}

		// Set before posting to the UI thread, so a call made before the preloader actually starts
		// is caught by the first guard.
		preloadStarted = true;

		activity.runOnUiThread(() -> {
			PreloadCallbackV2 listener = new PreloadCallbackV2() {
				// A failed preload clears adLoaded and records NO_FILL or ERROR_LOAD; a NO_FILL
				// state makes the OnInternetAvailable, onRewardedRequest and OnNewSession hooks
				// schedule a retry.
				@Override public void onAdFailedToPreload(@NonNull String adUnitId, @NonNull AdError adError) {
					Logger2.info("AdmobRewarded: onAdFailedToPreload: " + adError.getCode() + ": " + adError + " (" + adError.getMessage() + ")");

					adLoaded = false;

					if (adError.getCode() == AdRequest.ERROR_CODE_NO_FILL)
						adState = AdState.NO_FILL;
					else
						adState = AdState.ERROR_LOAD;
				}

				@Override
				public void onAdPreloaded(@NonNull String preloadId, @Nullable ResponseInfo responseInfo) {
					Logger2.info("AdmobRewarded: onAdPreloaded: " + preloadId + ", mIsLoaded:" + adLoaded + ", mState: " + adState);

					// Polls only while a request is open and nothing is held; otherwise the ad
					// stays in the preloader for a later requestVideo.
					if (!adLoaded && adState == AdState.LOADING)
						pollAd();
					else
						Logger2.info("AdmobRewarded: mInterstitialLoaded is true (ad is already cached), ignoring new preloaded ad");
				}

				@Override public void onAdsExhausted(@NonNull String adUnitId) {
					Logger2.info("AdmobRewarded: onAdsExhausted: " + adUnitId);
				}
			};

			Logger2.info("AdmobRewarded: before calling preloader.start");
			PreloadConfiguration config = new PreloadConfiguration.Builder(adUnitId).build();

			// Started with the SDK's default preload configuration for the rewarded unit id.
			boolean started = RewardedAdPreloader.start(adUnitId, config, listener);
			Logger2.info("AdmobRewarded: after calling preloader.start, started result: "+started);
		});
	}

	/**
	 * Replaces the stored GSAds reference with the caller's, then hands the whole show to the
	 * pool.
	 */
	public void showInterstitial(GSAds gsAds, Activity act, InterstitialListener listener, final AdmobInterstitialAd interstitial, AdmobInterstitial pool) {
		Logger2.info("AdmobIntegration: ShowInterstitial: Showing admob interstitial from pool: "+pool.getPlacementName());

		this.gsAds = gsAds;
		pool.show(act, listener, interstitial);
	}

	/**
	 * Stores the listener and displayer first so the native AdListener from loadNative can report
	 * this display's impression or failure, then builds the views.
	 */
	public void showNative(Activity act,
			InterstitialListener interstitialListener, final AdmobNativeAd nativeAd,
			ViewGroup iconContainer, ViewGroup admobAdContainer, ViewGroup mediaContainer /* main content picture container */, List<View> clickableViews) {
		this.interstitialListener = interstitialListener;
		this.interstitialDisplayer = nativeAd;

		Logger2.info("AdmobIntegration: ShowNative: Showing native ad");
		populateNativeAdView(act, nativeAd, iconContainer, admobAdContainer, mediaContainer, clickableViews);
	}

	// Fills the native ad view with content
	public void populateNativeAdView(Activity act, final AdmobNativeAd admobAd, ViewGroup adIcon, ViewGroup admobContainer, ViewGroup adContainer, List<View> clickableViews)
	{
		// Every view created here is recorded in admobAd.views, replacing any earlier list.
		admobAd.views = new LinkedList<View>();

		// Preconditions: admobAd.nativeAd is set, adContainer and admobContainer are non-null,
		// clickableViews holds at least one view, and an ad without video has at least one image.
		NativeAd nativeAd = admobAd.nativeAd;

		NativeAdView adView = new NativeAdView(act);
		admobAd.views.add(adView);

		MediaContent content = nativeAd.getMediaContent();

		// The icon is optional: with no container, no icon view is made, and a missing icon
		// drawable leaves the view empty.
		if (adIcon != null) {
			ImageView iconView = new ImageView(act);
			adIcon.addView(iconView);
			admobAd.views.add(iconView);

			adView.setIconView(iconView);
			if (nativeAd.getIcon() != null)
				((ImageView)adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
		}

		ImageView imageView = null;
		boolean hasvideo = false;

		// If the video check throws, hasvideo stays false and the ad is shown with its first
		// image.
		try {
			hasvideo = content.hasVideoContent();
		}
		catch (Exception e)
		{
			Logger2.info("AdmobIntegration: ShowNativeAd: exception on getting video content: "+e.getMessage());
		}

		if (hasvideo)
		{
			Logger2.info("AdmobIntegration: ShowNativeAd: Ad has video content");
			MediaView mediaView = new MediaView(act);
			admobAd.views.add(mediaView);
			adContainer.addView(mediaView);

			adView.setMediaView(mediaView);
		}
		else
		{
			Logger2.info("AdmobIntegration: ShowNativeAd: Ad has no video content");

			imageView = new ImageView(act);
			admobAd.views.add(imageView);

			adContainer.addView(imageView);
			adView.setImageView(imageView);

			imageView.setImageDrawable(nativeAd.getImages().get(0).getDrawable());
		}

		AdChoicesView adChoices = new AdChoicesView(act);
		admobAd.views.add(adChoices);
		admobContainer.addView(adChoices);

		adView.setAdChoicesView(adChoices);

		// The NativeAdView goes into the same container as the media or image view.
		adContainer.addView(adView);

		// Only the first clickable view is registered as the call to action.
		adView.setCallToActionView(clickableViews.get(0));

		// setNativeAd is called last, after every asset view has been registered on the ad view.
		adView.setNativeAd(nativeAd);
	}

	// function to show rewarded video
	public void showRewarded(Activity act, RewardedCallback callback, AdmobRewardedDisplayer displayer)
	{
		// Callback and displayer are stored before posting so the full-screen callbacks from
		// createRewarded can report the outcome.
		this.rewardedListener = callback;
		this.rewardedDisplayer = displayer;

		// The ad is shown with the activity given to the constructor, not act. When no ad is
		// ready, the caller is failed at once and the stored pair is cleared.
		act.runOnUiThread(() -> {
			if (isRewardedReady())
			{
				rewardedAd.setFullScreenContentCallback(fullScreenCallback);
				rewardedAd.show(activity, rewardListener);
			}
			else
			{
				if (rewardedListener != null)
					rewardedListener.onFailed("Video is not prepared for displayer");

				gsAds.DisplayerFinished(rewardedDisplayer, false, false);
				rewardedListener = null;
				rewardedDisplayer = null;
			}
		});
	}

	@Override public void setLoadingEnabled(boolean enabled) {}

	/**
	 * Retries unless a request is healthy: state not NO_FILL, an ad object present, and it is
	 * loaded or loading. For example, before the first poll rewardedAd is null, so a retry is
	 * scheduled even while LOADING, and requestVideo then ignores it.
	 */
	@Override public void OnInternetAvailable() {
		if (!(adState != AdState.NO_FILL && rewardedAd != null && (adLoaded || adState == AdState.LOADING)))
			retryLoadVideo();
	}

	/**
	 * Same retry condition as OnInternetAvailable.
	 */
	@Override public void onRewardedRequest() {
		if (!(adState != AdState.NO_FILL && rewardedAd != null && (adLoaded || adState == AdState.LOADING)))
			retryLoadVideo();
	}

	/**
	 * Same retry condition as OnInternetAvailable.
	 */
	@Override public void OnNewSession() {
		if (!(adState != AdState.NO_FILL && rewardedAd != null && (adLoaded || adState == AdState.LOADING)))
			retryLoadVideo();
	}

	@Override public void OnActivityResult(int requestCode, int resultCode, Intent data) {}

	@Override public void SetDaysSinceInstall(int daysSinceInstall) {}

	@Override public void SetUserCountry(String country) {}

	@Override public void SetUserIap(boolean userIap) {}

	@Override public void SetUserID(String id) {}

	@Override public void SetUserOrganic(boolean userOrganic) {}

	/**
	 * Compares whether a fallback test device is configured with whether the SDK treats this
	 * request as a test request; a mismatch or an exception is only logged.
	 */
	public final void checkTestDevice(AdRequest adRequest)
	{
		try {
			boolean hasAdmobTest = AdsSettings.fallbackDeviceId != null && !AdsSettings.fallbackDeviceId.isEmpty();
			boolean requestedAdmobTest = activity != null && adRequest.isTestDevice(activity.getApplicationContext());

			if (hasAdmobTest != requestedAdmobTest)
				Logger2.error("AdmobIntegration: CheckAdRequestIfTest: ad request test status (" + requestedAdmobTest + ") doesn't match requested (test device settled: " + AdsSettings.fallbackDeviceId + ")");
		}
		catch (Exception e)
		{
			Logger2.error("AdmobIntegration: CheckAdRequestIfTest: exception arised: "+e.getMessage());
		}
	}

	/**
	 * Consent is read from GSAds on every call, so each new request follows the current setting.
	 */
	public final AdRequest buildAdRequest() {
		AdRequest adRequest;

		if (GSAds.GetConsentPersonalizedAdsAdmob())
			adRequest = new AdRequest.Builder().build();
		else
		{
			// Without consent, request non-personalized ads
			Bundle extras = new Bundle();
			extras.putString("npa", "1");

			adRequest = new AdRequest.Builder()
					.addNetworkExtrasBundle(AdMobAdapter.class, extras)
					.build();
		}

		return adRequest;
	}

	/**
	 * Banners are registered only when a banner key is configured; the factory receives this
	 * mediator and the key.
	 */
	public void createBanners() {
		if (bannerKey == null || bannerKey.equals("")) {
			Logger2.info("AdmobIntegration: CreateBanners: Skipping Admob banners");
			return;
		}

		gsAds.GetBannerManager().addProvider(new AdmobBannerFactory(gsAds.GetBannerManager(), this, bannerKey));
	}

	/**
	 * Builds the reward listener and full-screen callback that showRewarded attaches; when
	 * rewarded is off, neither is created.
	 */
	public void createRewarded() {
		if (isRewardedDisabled()) {
			Logger2.info("AdmobRewarded: CreateRewarded: Not creating rewarded");
			return;
		}

		// Listen for any users earning a reward while watching the video ad.
		rewardListener = rewardItem -> {
			Logger2.info("AdmobRewarded: CreateRewarded: onUserEarnedReward: " + rewardItem.getAmount() + " of '"+rewardItem.getType()+"'");
			rewardEarned = true;
		};

		fullScreenCallback = new FullScreenContentCallback() {
			@Override public void onAdDismissedFullScreenContent() {
				Logger2.info("AdmobRewarded: CreateRewarded: onAdDismissedFullScreenContent, mediation adapter responsible: "+getMediationAdapterName(rewardedAd));

				// rewardEarned decides the outcome: true reports onCompleted and a successful
				// finish, false reports onSkipped. Both paths clear adLoaded and the stored pair
				// only while a callback is waiting.
				if (rewardEarned) {
					if (rewardedListener != null) {
						adLoaded = false;
						rewardedListener.onCompleted();
						gsAds.DisplayerFinished(rewardedDisplayer, true, false);
						rewardedListener = null;
						rewardedDisplayer = null;

						// rewardEarned is reset only here, so it stays set if the ad closes with
						// no waiting callback.
						rewardEarned = false;
					}
				}
				else if (rewardedListener != null) {
					adLoaded = false;
					rewardedListener.onSkipped();
					gsAds.DisplayerFinished(rewardedDisplayer, false, false);
					rewardedListener = null;
					rewardedDisplayer = null;
				}

				// Whatever the outcome, the state returns to NONE and the next ad is requested
				// after the short delay.
				adState = AdState.NONE;

				retryLoadVideo();
			}

			@Override public void onAdFailedToShowFullScreenContent(AdError adError) {
				Logger2.info("AdmobRewarded: CreateRewarded: onAdFailedToShowFullScreenContent: " + adError.getMessage());

				// A failed show counts as skipped for the waiting caller.
				if (rewardedListener != null) {
					adLoaded = false;
					rewardedListener.onSkipped();
					gsAds.DisplayerFinished(rewardedDisplayer, false, false);
					rewardedListener = null;
					rewardedDisplayer = null;
				}

				adState = AdState.NONE;

				retryLoadVideo();
			}

			@Override public void onAdShowedFullScreenContent() {
				Logger2.info("AdmobRewarded: CreateRewarded: onAdShowedFullScreenContent, mediation adapter responsible: "+getMediationAdapterName(rewardedAd));

				if (rewardedListener != null)
					rewardedListener.onStarted();
			}
		};

	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * Linear search by exact placement name; the first match wins. A null result means no pool,
	 * and requestInterstitials then adds no interstitial bidder.
	 */
	public AdmobInterstitial findPool(String s) {
		for (AdmobInterstitial i : pools)
			if (i.getPlacementName().equals(s))
				return i;

		return null;
	}

	public NativeAd getNativeAd() {
		return nativeAd;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public String getNativeKey() {
		return nativeKey;
	}

	@Override
	public void requestInterstitials(String poolName, InterstitialPlacement placement, AdType adType) {
		// ANY adds both bidders. The native bidder needs only a native key and is added whether or
		// not a native ad has loaded.
		if (adType == AdType.NATIVE || adType == AdType.ANY) {
			if (nativeKey != null && !nativeKey.equals("")) {
				placement.addBidder(new AdmobNativeBidder());
			}
		}

		if (adType == AdType.INTERSTITIAL || adType == AdType.ANY) {
			AdmobInterstitial i = findPool(poolName);

			// A pool without an ad unit is skipped. An idle pool starts loading, and the bidder is
			// added even while that load is in progress.
			if (i != null && i.hasAdUnitId()) {
				if (i.isIdle())
					i.loadInterstitial(activity);

				placement.addBidder(new AdmobInterstitialBidder(i));
			}
		}
	}

	@Override
	public RewardedAdapter createRewardedAdapter(RewardedWaterfall waterfall, String placement) {
		// Returns null when rewarded is off; otherwise the bidder is built from the waterfall's
		// placement id.
		if (isRewardedDisabled())
			return null;

		return new AdmobRewardedBidder(waterfall.getPlacementId());
	}

	/**
	 * Names the mediation adapter class that served the ad; it is used in the callback logs and
	 * sent with paid events.
	 */
	public final String getMediationAdapterName(@NonNull RewardedAd rewardedAd) {
		return rewardedAd.getResponseInfo().getMediationAdapterClassName();
	}

	@Override
	public String getMediatorId() {
		// The mediator id is the placement string passed to the constructor.
		return placement;
	}

	public AdState getAdState() {
		return adState;
	}

}
