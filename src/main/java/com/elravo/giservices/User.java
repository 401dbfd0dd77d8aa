/*
 * Holds the user's identity and attributes: the device ID obtained at construction, user ID,
 * country, install age, paying and organic flags, and a country and organic flag from the server.
 * Most setters also write their value under a g_ key into one of two custom property maps, integer
 * or string. Each SetCustomProperty call notifies services through OnUserUpdated. Booleans go into
 * the int map as 1 or 0.
 */
package com.elravo.giservices;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class User {
	public static final String PROPERTY_IS_ORGANIC = "g_is_organic";
	public static final String PROPERTY_DAYS_SINCE_INSTALL = "g_days_since_install";
	public static final String PROPERTY_IS_PAYING = "g_is_paying";
	public static final String PROPERTY_DAYS_SINCE_PAYMENT = "g_days_since_pay";
	public static final String PROPERTY_SUBSCRIBTIONS = "g_subscription";
	public static final String PROPERTY_USER_ID = "g_user_id";
	public static final String PROPERTY_USER_LEVEL = "g_user_level";
	public static final String PROPERTY_COUNTRY = "g_country";
	public static final String PROPERTY_SESSION_NUM = "g_session_num";
	public static final String PROPERTY_BIG_IAP = "g_big_iap";
	
	private String deviceID;
	private String userID;
	private boolean userIap, userOrganic;
	private int daysSinceInstall;	
	private String userCountry, serverCountry;
	private boolean serverOrganic;
	private String afid, advid;
	protected Map<String, Integer> customIntProperties;
	protected Map<String, String> customStringProperties;
	
	private GIServices services;
	public User(GIServices ads) {
		customIntProperties = new HashMap<String, Integer>();
		customStringProperties = new HashMap<String, String>();
		// Defaults before any setter: empty strings, non-paying, organic and zero days;
		// serverCountry stays null until SetServerData.
		userID = "";
		userIap = false;
		userOrganic = true;
		daysSinceInstall = 0;
		userCountry = "";
		afid = "";
		advid = "";
		// The device ID is created or loaded by the services object once, here; the class has no
		// setter for it.
		deviceID = ads.CreateOrLoadDevID();
		services = ads;
		
		Log.d("GI", "-=-=-=-=-=-=-=- DEV ID: " + deviceID);
	}

	public String GetADVID() {
		return advid;
	}	
	
	public String GetAFID() {
		return afid;
	}
	
	public int GetCustomPropertyInt(String name) {
		// A missing key reads as 0, so an unset property cannot be told apart from one set to 0.
		Integer val = customIntProperties.get(name);
		if (val == null)
			return 0;
		else 
			return val;
	}
	
	public String GetCustomPropertyString(String name) {
		// A missing key reads as an empty string.
		String val = customStringProperties.get(name);
		if (val == null)
			return "";
		else 
			return val;
	}	
	
	public int GetDaysSinceInstall() { return daysSinceInstall; }
	
	public String GetDeviceID() {
		return deviceID;
	}
	
	/**
	 * Returns the live map, not a copy, so changes made through it do not trigger OnUserUpdated.
	 */
	public Map<String, Integer> GetProperties() {
		return customIntProperties;
	}
	
	public String GetServerCountry() { return serverCountry; }
	
	public boolean GetServerOrganic() { return serverOrganic; }

	public Map<String, String> GetStringProperties() {
		return customStringProperties;
	}
	
	public String GetUserCountry() { return userCountry; }
	public String GetUserID() {
		return userID;
	}
	public boolean GetUserIap() { return userIap; }
	
	public boolean GetUserOrganic() { return userOrganic; } 
	
	public void SetADVID(String id) {
		advid = id;
	}
	
	public void SetAFID(String id) {
		afid = id;
	}

	public void SetBigIap(boolean value) {
		SetCustomProperty(PROPERTY_BIG_IAP, value ? 1 : 0);		
	}
	
	public void SetCustomProperty(String name, int value) {		
		// The notification follows every put, even when the value is unchanged.
		customIntProperties.put(name, value);
		services.OnUserUpdated();
	}
	
	public void SetDaysSinceInstall(int value) {
		daysSinceInstall = value;
		SetCustomProperty(PROPERTY_DAYS_SINCE_INSTALL, value);
	}
	
	public void SetDaysSincePayment(int days) {
		SetCustomProperty(PROPERTY_DAYS_SINCE_PAYMENT, days);
	}
	
	/**
	 * Sets only these fields; it does not touch the property maps or notify services.
	 */
	public void SetServerData(String serverCountry, boolean serverOrganic) {
		this.serverCountry = serverCountry;
		this.serverOrganic = serverOrganic;
	}

	public void SetSessionNum(int sessionNum) {
		SetCustomProperty(PROPERTY_SESSION_NUM, sessionNum);
	}

	public void SetSubscription(boolean isSubscribed) {
		SetCustomProperty(PROPERTY_SUBSCRIBTIONS, isSubscribed ? 1 : 0);
	}
	
	public void SetUserCountry(String cc) {
		userCountry = cc;
		// cc is a String, so the country goes into the string map, not the int map.
		SetCustomProperty(PROPERTY_COUNTRY, cc);
	}
	
	public void SetUserID(String value) {
		userID = value;
		// Also stored in the string map under g_user_id.
		SetCustomProperty(PROPERTY_USER_ID, value);
	}
	
	public void SetUserIap(boolean iap) {
		// For example, SetUserIap(true) stores g_is_paying=1 and notifies services.
		userIap = iap;
		SetCustomProperty(PROPERTY_IS_PAYING, iap ? 1 : 0);
	}	
	
	public void SetUserLevel(int level) {
		SetCustomProperty(PROPERTY_USER_LEVEL, level);		
	}
	
	public void SetUserOrganic(boolean organic) {
		userOrganic = organic;
		SetCustomProperty(PROPERTY_IS_ORGANIC, organic ? 1 : 0);
	}
	
	public void SetCustomProperty(String name, String val) {
		customStringProperties.put(name, val);
		services.OnUserUpdated();
	}
}
