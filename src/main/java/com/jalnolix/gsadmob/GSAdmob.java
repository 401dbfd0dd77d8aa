package com.jalnolix.gsadmob;

import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.utils.Logger2;
import com.vungle.ads.InitializationListener;
import com.vungle.ads.VungleAds;
import com.vungle.ads.VungleError;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AdMob mediation module: the AdMob mediator creates it while it sets up its mediations and
 * starts the Vungle SDK that AdMob's Vungle mediation serves, with the Vungle app id from the
 * settings; the consent module hands it each vendor's personalised-ads consent for the networks
 * that AdMob mediates.
 */
public class GSAdmob
{
	// Personalised-ads consent by vendor id (PERSONALIZED_ADS_*), as the consent module last gave it.
	public static final Map<String, Boolean> personalizedAds = new ConcurrentHashMap<>();

	public GSAdmob()
	{
		Logger2.info("GSAdmob: created");
	}

	public static void OnConsentPersonalizedAdsChangedVendor(String vendorId, boolean accepted)
	{
		Logger2.info("GSConsent [admob]: OnConsentPersonalizedAdsChangedVendor: " + vendorId + ": " + accepted);
		personalizedAds.put(vendorId, accepted);
	}

	public static void InitVungleMediation(String appId)
	{
		Logger2.info("GSAdmob: InitVungleMediation: Vungle app id: " + appId);
		VungleAds.init(GameServices.getInstance().getContext(), appId, new InitializationListener() {
			@Override
			public void onSuccess() {
				Logger2.info("GSAdmob: InitVungleMediation: Vungle inited");
			}

			@Override
			public void onError(VungleError error) {
				Logger2.warn("GSAdmob: InitVungleMediation: Vungle failed to init: " + error.getErrorMessage());
			}
		});
	}
}
