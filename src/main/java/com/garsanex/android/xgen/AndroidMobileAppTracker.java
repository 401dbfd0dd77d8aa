/*
 * Reports sessions, named events and in-app purchases to the MobileAppTracker SDK. onStartSession
 * must run first: it initializes the SDK and stores the shared instance in mMobileAppTracker. The
 * other methods do nothing while that field is null. Every method catches and prints exceptions
 * instead of passing them up.
 */
package com.garsanex.android.xgen;

import android.app.Activity;

import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;

import java.util.ArrayList;

public class AndroidMobileAppTracker
{
	public static MobileAppTracker mMobileAppTracker = null;
	private static final boolean COLLECT_ANDROID_ID = false;
	
	private static void debug(String message)
	{
	}
	
	public static void onStartSession(String advertiserID, String key, boolean firstStart)
	{
		try
		{
			debug("onStartSession advertiserID:"+advertiserID + " key:"+key);
			
			Activity activity = XGenEngineStarter.getActivity();
			MobileAppTracker.init(activity, advertiserID, key);
			// Stored before the device details are set, so a later exception in this method still
			// leaves the tracker usable by measureAction and purchases.
			mMobileAppTracker = MobileAppTracker.getInstance();
			mMobileAppTracker.setReferralSources(activity);
			mMobileAppTracker.setDeviceId(AndroidApp.getAndroidImei());			
			mMobileAppTracker.setMacAddress(AndroidApp.getMacAddress());

			String googleAID = AndroidApp.getCachedGoogleAID();
			boolean limitAdTrackingIsEnabled = AndroidApp.getCachedLimitAdTrackingIsEnabledFlag();
			// An empty id leaves the advertising id unset. A null id makes isEmpty throw, and the
			// catch then skips measureSession.
			if( !googleAID.isEmpty() )
			{
				mMobileAppTracker.setGoogleAdvertisingId(googleAID, limitAdTrackingIsEnabled);
			}
			mMobileAppTracker.measureSession();
		}
		catch(Exception e) {e.printStackTrace();}
	}
	
	public static void measureAction(String eventName)
	{
		debug("measureAction eventName:"+eventName);
		try
		{
			if( mMobileAppTracker != null )
				mMobileAppTracker.measureEvent(eventName);
		}
		catch(Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Sends one purchase event holding a single item of quantity 1, whose unit price and revenue
	 * both equal inAppPrice. For example, price 0.99 gives item revenue 0.99 and event revenue
	 * 0.99 in the given currency. transactionId becomes the advertiser reference id, and the
	 * receipt and signature are attached to the event.
	 */
	public static void realPaymentWithVerification(String transactionId, String inAppName, String receipt, String signature, double inAppPrice, String inAppCurrencyISOCode)
	{
		try
		{
			if( mMobileAppTracker != null )
			{
				debug("MAT purchase transactionId:"+transactionId + " inAppName:"+inAppName + " receipt:"+receipt + " signature:"+signature + " price:"+inAppPrice + " inAppCurrencyISOCode:"+inAppCurrencyISOCode);
				
				MATEventItem eventItem = new MATEventItem(inAppName)
				.withQuantity(1)
				.withUnitPrice(inAppPrice)
				.withRevenue(inAppPrice);
								
				ArrayList<MATEventItem> eventItems = new ArrayList<MATEventItem>();
				eventItems.add(eventItem);			
								  
				mMobileAppTracker.measureEvent(new MATEvent("purchase")
				.withEventItems(eventItems)
				.withRevenue(inAppPrice)
				.withCurrencyCode(inAppCurrencyISOCode)
				.withAdvertiserRefId(transactionId)
				.withReceipt(receipt, signature));
			}
		}
		catch(Exception e) {e.printStackTrace();}
	}
}
