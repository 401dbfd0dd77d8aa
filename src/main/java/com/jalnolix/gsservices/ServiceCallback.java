package com.jalnolix.gsservices;

import java.util.Map;

/**
 * Four required result channels; onServiceInitialized is optional and does nothing unless
 * overridden.
 */
public interface ServiceCallback {
    void onInstallConversionDataLoaded(Map<String, String> result);
    void onAppOpenAttribution(Map<String, String> result);
    void onInstallConversionDataFailed(String error);
    void onCampaignLoaded(String message);
    default void onServiceInitialized(GameServicesListener listener) {}
}
