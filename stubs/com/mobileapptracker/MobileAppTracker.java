// Stand-in for Tune's MobileAppTracker (an AAR here), outside code: it keeps the identifiers it
// is given and reports each measured session and event with them to the log under the tag
// "MobileAppTracker" instead of the tracking server.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class MobileAppTracker {
    private static final String TAG = "MobileAppTracker";
    private static MobileAppTracker instance;
    private final String advertiserId;
    private String deviceId = "";
    private String macAddress = "";
    private String googleAdvertisingId = "";
    private boolean limitAdTracking;

    private MobileAppTracker(String advertiserId) {
        this.advertiserId = advertiserId;
    }

    public static synchronized void init(Context context, String advertiserId, String conversionKey) {
        instance = new MobileAppTracker(advertiserId);
    }

    public static synchronized MobileAppTracker getInstance() {
        return instance;
    }

    public void setReferralSources(Activity activity) {
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setGoogleAdvertisingId(String advertisingId, boolean limitAdTracking) {
        this.googleAdvertisingId = advertisingId;
        this.limitAdTracking = limitAdTracking;
    }

    private String who() {
        return " [advertiser " + advertiserId + ", device " + deviceId + ", mac " + macAddress
                + ", gaid " + googleAdvertisingId + (limitAdTracking ? " limited" : "") + "]";
    }

    public void measureSession() {
        Log.i(TAG, "session" + who());
    }

    public void measureEvent(String eventName) {
        Log.i(TAG, "event " + eventName + who());
    }

    public void measureEvent(MATEvent event) {
        Log.i(TAG, "event " + event + who());
    }
}
