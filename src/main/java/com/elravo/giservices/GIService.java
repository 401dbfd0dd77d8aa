/*
 * Contract for a service that is notified of activity lifecycle, results and connectivity,
 * settings loads and failures, new sessions, incoming events, bonuses and incentives, and changes
 * to user attributes such as ID, country, install age, and paying or organic status.
 */
package com.elravo.giservices;

import android.app.Activity;
import android.content.Intent;

import com.elravo.giservices.stats.AdsEvent;

import org.json.JSONObject;

public interface GIService {
	void IncomingEvent( AdsEvent evt);	
	void LoadingEnabled(boolean enabled);
	void OnActivityResult (int requestCode, int resultCode, Intent data) ;
	void OnIncomingBonus(String bonusID, String bonusData);
	void OnInsentive(JSONObject obj);
	void OnIntegrationActive(String name, JSONObject service_data);
	void OnInternetAvailable();
	void OnNewSession();
	void OnPause(Activity a);
	void OnPrerollEnabled(String url);	
	void OnResume(Activity a);
	void OnSettingsFailed(String error);
	void OnSettingsUpdated();
	void OnUserUpdated();
	void SetAFID(String afid);
	void SetDaysSinceInstall(int days);
	void SetUserCountry(String country);
	void SetUserID(String userID);
	void SetUserIap(boolean iap);
	void SetUserOrganic(boolean organic);
}
