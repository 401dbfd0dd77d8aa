/*
 * Callbacks for attribution results: a campaign string, install conversion data and app-open
 * attribution data.
 */
package com.elravo.giservices;

import java.util.Map;

public interface GIServicesListener {
	public abstract void OnCampaignLoaded(String campaign);
	public abstract void OnInstallConversionDataLoaded(Map<String, String> conversionData);
	public abstract void OnAppOpenAttribution(Map<String, String> conversionData);
}
