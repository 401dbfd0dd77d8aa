/*
 * Keeps the current user's attributes in memory and mirrors each one into a name-keyed map of
 * integer or string custom properties, calling services.onUserUpdated after every map change. The
 * paying and big-IAP flags are also written to local settings under the cachePrefix and TAG keys,
 * but only once cacheLoaded is true, which updatePropertiesFromCache sets at its end. That method
 * reads the cached paying, big-IAP and last-payment values back and passes them to the services
 * object. setPaying and setBigIap calls made before it runs change memory only.
 */
package com.jalnolix.gsservices;

import com.jalnolix.gsservices.utils.Logger2;

import java.util.HashMap;
import java.util.Map;

public class UserProperties2 {

    public final static String TAG = "User";

    public final GameServices services;

    /**
     * Custom properties keyed by name; the typed setters below write the g_ keys, and other keys
     * come from any caller of setCustomIntProperty or setCustomStringProperty.
     */
    public Map<String, Integer> intProperties = new HashMap<>();
    public Map<String, String> stringProperties = new HashMap<>();
    public final String cachePrefix = "gi.cp";

    public boolean cacheLoaded = false;

    public String userId = "";

    public boolean isPaying = false;

    public boolean isOrganic = true;

    public int daysSinceInstall = 0;

    public String country = "";

    public String afid = "";
    public String advertisingId = "";

    public String devId;

    public boolean userKeyEnabled;
    public String userKey;

    public UserProperties2(GameServices services) {
        this.devId = services.getDevId();
        this.services = services;
        Logger2.info(TAG + ": Constructor: dev id = " + this.devId);
    }


    public String getAdvertisingId() {
        return advertisingId;
    }

    public String getAfid() {
        return afid;
    }

    /**
     * Returns 0 for an absent key, so an unset property reads the same as one set to 0.
     */
    public int getIntProperty(String key) {
        Integer i = intProperties.get(key);
        if(i == null) return 0;
        else return i;
    }

    /**
     * Returns an empty string for an absent key.
     */
    public String getStringProperty(String key) {
        String s = stringProperties.get(key);
        if(s == null) return "";
        else return s;
    }

    public int getDaysSinceInstall() {
        return daysSinceInstall;
    }



    public String getDevId() {
        return devId;
    }


    public String getCountry( ) {
        return country;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isPaying() {
        return isPaying;
    }

    public boolean isOrganic() {
        return isOrganic;
    }

    /**
     * Written to local settings unconditionally, unlike the paying and big-IAP flags;
     * updatePropertiesFromCache turns it into a day count.
     */
    public void setLastPayTimestamp(long timestamp) {
        services.saveLocalSettingString(cachePrefix, TAG, "g_last_pay_timestamp", String.valueOf(timestamp));
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public void setAfid(String afid) {
        this.afid = afid;
    }

    public void setBigIap(boolean isBigIap) {
        // Booleans are stored as 1 or 0 so they fit both the integer map and the string cache.
        int i = isBigIap ? 1 : 0;
        setCustomIntProperty("g_big_iap", i);
        if(cacheLoaded)
            services.saveLocalSettingString(cachePrefix,TAG, "g_big_iap", String.valueOf(i));
    }

    public void setCustomIntProperty(String key, int value) {
        this.intProperties.put(key, value);
        Logger2.info(TAG + ": SetCustomProperty: '" + key + "' = " +  value);
        services.onUserUpdated();
    }

    public void setCustomStringProperty(String key, String value) {
        this.stringProperties.put(key, value);
        Logger2.info(TAG + ": SetCustomProperty: '" + key + "' = '" +  value + "'");
        services.onUserUpdated();
    }

    public void setDaysSinceInstall(int daysSinceInstall) {
        this.daysSinceInstall = daysSinceInstall;
        setCustomIntProperty("g_days_since_install", daysSinceInstall);
    }

    public void setDaysSincePay(int daysSincePay) {
        setCustomIntProperty("g_days_since_pay", daysSincePay);
    }

    public void setUserKey(String value, boolean enabled) {
        this.userKey = value;
        this.userKeyEnabled = enabled;
    }

    public void setCountry( String country) {
        this.country = country;
        setCustomStringProperty("g_country", country);
    }

    public void setUserId(String userId) {
        this.userId = userId;
        setCustomStringProperty("g_user_id", userId);
    }

    public void setPaying(boolean isPaying) {
        this.isPaying = isPaying;
        int i = isPaying ? 1 : 0;
        setCustomIntProperty("g_is_paying", i);
        if(cacheLoaded)
            services.saveLocalSettingString(cachePrefix, TAG, "g_is_paying", String.valueOf(i));
    }

    public void setOrganic(boolean isOrganic) {
        this.isOrganic = isOrganic;
        int i = isOrganic ? 1 : 0;
        setCustomIntProperty("g_is_organic", i);
    }

    public void updatePropertiesFromCache() {
        Logger2.info(TAG + ": UpdatePropertiesFromCache: start");
        try {
            // load paying status
            int tempIsPaying = Integer.parseInt(services.getLocalSettingString(cachePrefix,TAG, "g_is_paying",  "0"));
            // Sets the field directly instead of through setPaying, so no custom property is
            // written and nothing is saved back to the cache here.
            isPaying = (tempIsPaying == 1);
            // update it in service
            services.setUserIap(tempIsPaying == 1);

            // load big iap status
            int tempIsBigIap = Integer.parseInt(services.getLocalSettingString("gi.cp",TAG, "g_big_iap",  "0"));
            services.setBigIap( tempIsBigIap == 1);

            // update days since the last payment
            long lastPayTimestamp = Long.parseLong(services.getLocalSettingString(cachePrefix, TAG, "g_last_pay_timestamp", "0"));
            if(lastPayTimestamp != 0){
                // Whole days since the stored epoch-millisecond timestamp, truncated: a payment 36
                // hours ago gives 129600000 / 86400000 = 1.
                int dayDiff = (int)((System.currentTimeMillis() - lastPayTimestamp) / (24 * 60 * 60 * 1000L));
                services.setDaysSincePayment(dayDiff);
            }

        }
        catch (Exception ex){
            // A value that fails to parse stops the remaining steps; for example, a bad
            // g_is_paying entry also skips the big-IAP and last-payment reads, and the exception
            // is only logged.
            Logger2.warn(TAG + ": UpdatePropertiesFromCache: exception during loading: " + ex.getMessage());
        }
        // Set even after a failure, so later setPaying and setBigIap calls start persisting
        // regardless.
        cacheLoaded = true;

        Logger2.info(TAG + ": UpdatePropertiesFromCache: finish");
    }
}
