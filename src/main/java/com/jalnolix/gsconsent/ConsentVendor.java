package com.jalnolix.gsconsent;

/**
 * The vendors whose consent is tracked; their names are the vendor ids that GSAds and GSAdmob
 * receive.
 */
public enum ConsentVendor
{
	PERSONALIZED_ADS_UNITY,
	PERSONALIZED_ADS_IRONSOURCE,
	PERSONALIZED_ADS_META,
	PERSONALIZED_ADS_VUNGLE,
	PERSONALIZED_ADS_ADMOB
}
