/*
 * Declares the callbacks an integration can receive: activity results, pause and resume,
 * conversion and settings outcomes, ads events, sessions, bonuses, and user-attribute setters such
 * as country, ID and install age. Every method has an empty default body except IsInitialized, so
 * an implementer overrides only the notifications it needs.
 */
package com.jalnolix.gsservices;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.jalnolix.gsservices.stats.AdsEvent;

import java.util.Map;

import org.json.JSONObject;

public interface GameServicesListener {
    default void IncomingEvent(AdsEvent event) {}

    /**
     * The one abstract method: each implementation must answer whether it has finished setting
     * itself up.
     */
    boolean IsInitialized();

    default void LoadingEnabled(boolean enabled){}

    default void OnActivityResult(int requestCode, int resultCode, Intent data) {}

    default void OnConversionFailed(String badReason) {}

    default void OnConversionLoaded(Map<String, String> conversion) {}

    default void OnEventSent(@NonNull String senderName, @NonNull AdsEvent event) {}

    default void OnIncomingBonus(String bonus, String url) {}

    default void OnInsentive(JSONObject insentiveLoaded) {}

    default void OnInternetAvailable() {}

    default void OnIntegrationActive(String name, JSONObject integration){}

    default void OnNewSession(){}

    default void OnPause(Activity activity) {}

    default void OnPrerollEnabled(String placement) {}

    default void OnResume(Activity activity) {}

    default void OnSettingsFailed(String badSettings){}

    default void OnSettingsUpdated() {}

    default void OnUserUpdated() {}

    default void SetAFID(String afid) {}

    default void SetDaysSinceInstall(int days) {}

    default void SetUserCountry(String country) {}

    default void SetUserID(String userId) {}
    default void SetUserOrganic(boolean organic) {}

    default void SetUserIap(boolean iap) {}
}
