package com.jalnolix.gsadmob;

import com.jalnolix.gsservices.utils.Logger2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AdMob mediation module: the AdMob mediator creates it while it sets up its mediations and
 * starts AdMob's Vungle mediation with the Vungle app id from the settings; the consent module
 * hands it each vendor's personalised-ads consent for the networks that AdMob mediates.
 */
public class GSAdmob
{
	// Personalised-ads consent by vendor id (PERSONALIZED_ADS_*), as the consent module last gave it.
	public static final Map<String, Boolean> personalizedAds = new ConcurrentHashMap<>();
	public static String vungleAppId = "";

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
		vungleAppId = appId;
	}
}
