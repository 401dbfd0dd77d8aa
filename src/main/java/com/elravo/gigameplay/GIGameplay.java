/*
 * Builds the bonus and payment managers and a bonus event handler around one GIServices instance.
 * It passes pause, resume, settings, connectivity and user ID callbacks to the payment manager,
 * and bonus callbacks to the event handler. It also works out a prize countdown and a reward
 * multiplier from the prize_end and prize_scale settings, measured against server time. Init must
 * run before GetActivity returns anything other than null; most other service callbacks are
 * ignored.
 */
package com.elravo.gigameplay;

import android.app.Activity;
import android.content.Intent;

import com.elravo.gigameplay.events.BonusEventHandler;
import com.elravo.gigameplay.bonuses.GIBonusManager;
import com.elravo.gigameplay.payments.GIPaymentManager;
import com.elravo.giservices.GIService;
import com.elravo.giservices.GIServices;
import com.elravo.giservices.stats.AdsEvent;
import com.elravo.giservices.utils.GILogger;

import org.json.JSONObject;

public class GIGameplay implements GIService {
	
	protected String gameKey;
	protected GIServices services;
	protected Activity activity;
	protected GIBonusManager bonusManager;
	protected GIPaymentManager paymentManager;
	protected BonusEventHandler bonusEvents;
	
	public GIGameplay(GIServices services)
	{
		GILogger.d("Created gameplay service");
		this.services = services;
		// The managers receive this service while it is still being built, before Init sets the
		// activity.
		this.bonusManager = new GIBonusManager(this);
		this.paymentManager = new GIPaymentManager(this);
		this.bonusEvents = new BonusEventHandler(this);
	}
	
	public Activity GetActivity()
	{
		return this.activity;
	}

	public GIBonusManager GetBonusManager() {
		return this.bonusManager;
	}
	
	public GIPaymentManager GetPaymentManager() {
		return this.paymentManager;
	}
	
	public int GetPrizeEndTime()
	{
		return this.services.GetSettings().GetSettingInt("prize_end", 0);
	}

	/**
	 * Seconds left until prize_end by server time, or 0 once it has passed or when prize_end is
	 * unset (0).
	 */
	public int GetPrizeLeftTime()
	{
		long end = this.GetPrizeEndTime();
		if(end < this.services.GetServerTime())
			return  0;
		
		return  (int)(end - this.services.GetServerTime());
	}
	
	/**
	 * Reward multiplier: 1.0 when no prize is running, otherwise prize_scale read as a percentage
	 * and clamped to 0.5–5.0; e.g. 250 → 2.5, 30 → 0.5, 800 → 5.0.
	 */
	public float GetPrizeScale()
	{
		if(this.GetPrizeLeftTime() <= 0)
			return  1.0f;
		   
		float mult = this.services.GetSettings().GetSettingInt("prize_scale", 100) / 100.0f;
		
		if(mult < 0.5f)
			mult = 0.5f;
		
		if(mult >= 5.0f)
			mult = 5.0f;
		
		return  mult;
	}

	public GIServices GetServices() {
		return this.services;
	}
	
	////////////////////////////////////////////////////////////
	//      Implementing service interface
	////////////////////////////////////////////////////////////
	
	@Override public void IncomingEvent(AdsEvent event) {
	}
	
	/**
	 * Sets the activity that GetActivity later returns.
	 */
	public void Init(String gameKey, Activity activity) {
		this.gameKey = gameKey;
		this.activity = activity;
	}

	@Override public void LoadingEnabled(boolean loadingEnabled) {
	}

	@Override public void OnActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Only the part before the first '#' is used as the bonus id, e.g. "coins#17" gives "coins";
	 * bonusKey must not be null.
	 */
	public void OnBonusGiven(String bonusKey)
	{
		String bonus = bonusKey.split("#")[0];
		bonusEvents.handleGiven(bonus);
	}
	
	public void OnBonusWontGive(String bonusKey)
	{
		String bonus = bonusKey.split("#")[0];
		bonusEvents.handleWontGive(bonus);
	}
	

	@Override public void OnIncomingBonus(String bonus, String actionURL) {
		bonusEvents.handleIncoming(bonus, actionURL);
	}

	@Override public void OnInsentive(JSONObject incentive) {
	}

	@Override public void OnIntegrationActive(String partnerTag, JSONObject map) {
	}

	@Override public void OnInternetAvailable() {
		this.paymentManager.OnInternetAvailable();
	}

	/**
	 * Logs a launch.reason event with the intent URI. toUri places the intent's encoded fields
	 * after a '#', so cutting there keeps only the data part. An intent with no data gives an
	 * empty string and no event.
	 */
	public void OnNewIntent(Intent intent) {
		GILogger.d("OnNewIntent");
		if(intent != null){
			String url = intent.toUri(0);
			url = url.split("#")[0];
			GILogger.d("URL: " + url);
			if(url != null && !url.isEmpty())
			{
				this.services.GetStats().SendEvent( new AdsEvent("launch.reason").With("intent", url));
			}
		}
	}

	@Override public void OnNewSession() {
	}

	@Override public void OnPause(Activity activity) {
		this.paymentManager.OnPause(activity);
	}

	@Override public void OnPrerollEnabled(String prerollURL) {
	}

	@Override public void OnResume(Activity activity) {
		this.paymentManager.OnResume(activity);
	}

	@Override public void OnSettingsFailed(String reason) {
	}

	@Override public void OnSettingsUpdated() {
		this.paymentManager.OnSettingsUpdated();
	}

	@Override public void OnUserUpdated() {
	}

	@Override public void SetAFID(String afid) {
		
	}

	@Override public void SetDaysSinceInstall(int daysSinceInstall) {
	}

	@Override public void SetUserCountry(String country) {
	}

	@Override public void SetUserID(String userID) {
		this.paymentManager.SetUserID(userID);
	}

	@Override public void SetUserIap(boolean isIAPUser) {
	}

	@Override public void SetUserOrganic(boolean isOrganicUser) {
	}

}
