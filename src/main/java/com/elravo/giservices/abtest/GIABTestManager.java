/*
 * Holds A/B test state: request parameters built from stored settings and install attribution, the
 * test tags, and accessors for experiment settings delivered with the server settings. The
 * constructor restores the stored tags and parameters. SetABTestEnabled is accepted only while the
 * services are still waiting; it may turn settings loading off and start one background wait. That
 * wait merges conversion data into the parameters, then on the UI thread saves them and turns
 * loading back on if it had been turned off. mABTestDataLock guards the parameters, tags, timeout
 * and wait flag, which the caller thread, the background task and the UI thread share.
 */
package com.elravo.giservices.abtest;

import com.elravo.giservices.GIServices;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.settings.GISettings;
import com.elravo.giservices.utils.GIAsync;
import com.elravo.giservices.utils.GILogger;

import java.util.Map;

import org.json.JSONObject;

public class GIABTestManager
{
    private GIServices mServices;

    /**
     * Changes only through SetABTestEnabled; while false, the setting getters return their
     * fallbacks and GetABTestAllowSettingsLoading never holds loading back.
     */
    private boolean                 mABTestEnabled = false;
    private final Object            mABTestDataLock = new Object();
    /**
     * Install parameters restored from the ab_test_params setting and extended with install_date,
     * install_channel and install_campaign once conversion data arrives; never null after
     * construction.
     */
    private JSONObject              mABTestParamsJSON;
    /**
     * Seconds left to wait for conversion data.
     */
    private float                   mABTestAFWaitingTimeout = 15;
    /** Set once SetABTestEnabled has started the wait thread; guarded by mABTestDataLock. */
    private boolean                 mABTestWaitStarted = false;
    /**
     * Tags last received with the settings, saved as ab_test_tags so the constructor can restore
     * them on the next start.
     */
    private String                  mABTestTags = "";

    public GIABTestManager(GIServices services)
    {
        mServices = services;

        synchronized (mABTestDataLock)
        {
            mABTestTags = mServices.GetSettingString("ab_test_tags", "");
            // Starts from an empty object, so a missing or unparsable stored value leaves valid
            // empty parameters; the parsed object replaces it only after parsing succeeds.
            mABTestParamsJSON = new JSONObject();

            try {
                String abt_param_str = mServices.GetSettingString("ab_test_params", "");

                if (!abt_param_str.isEmpty()) {
                    mABTestParamsJSON = new JSONObject(abt_param_str);
                }
            } catch (Exception e) {
                GILogger.e("GIABTestManager: Cannot unpack AB test params into JSON object: " + e.getMessage());
            }
        }
    }

    /**
     * Runs on the background task: polls for conversion data once per second until it arrives or
     * the timeout is used up, then blocks until an activity exists and hands saving to the UI
     * thread; skipLoading is passed through unchanged.
     */
    private void waitAndApplyInstallData(boolean skipLoading)
    {
        boolean is_timeout;
        do
        {
            // Null means attribution hasn't arrived yet; the loop retries after a one-second
            // sleep.
            Map<String, String> conv_data = mServices.GetConversionData();

            // if conversion data is ready, perform operations immediately
            if (conv_data != null)
            {
                GILogger.d("GIABTestManager: SetABTest: conversion signal arrived");

                synchronized (mABTestDataLock)
                {
                    // All three updates share one try, so an exception stops the rest: an
                    // install_time that is null or shorter than ten characters makes substring
                    // throw, leaving install_channel and install_campaign unset.
                    try {
                        if (conv_data.containsKey("install_time")) {
                            mABTestParamsJSON.put("install_date", conv_data.get("install_time").substring(0, 10));    // date part of install_time
                        }
                        if (conv_data.containsKey("media_source")) {
                            mABTestParamsJSON.put("install_channel", conv_data.get("media_source"));
                        }
                        if (conv_data.containsKey("campaign")) {
                            mABTestParamsJSON.put("install_campaign", conv_data.get("campaign"));                   // campaign name
                        }
                    } catch (Exception e) {
                        GILogger.e("GIABTestManager: SetABTest: cannot update ab test params json: " + e.getMessage());
                    }
                }

                // Leaves the polling loop as soon as data is applied; the activity wait below
                // still runs.
                break;
            }

            // wait 1 sec
            try
            {
                GILogger.d("GIABTestManager: SetABTest: waiting for conversion data for 1 more second...");
                Thread.sleep(1000);
            } catch (Exception e) {
                GILogger.w("GIABTestManager: SetABTest: something is wrong during waiting: " + e.getMessage());
            }

            // stop waiting once the timeout is used up
            synchronized (mABTestDataLock)
            {
                // Worked example: starting at 15, the counter reaches 0 after the fifteenth sleep
                // and -1 after the sixteenth, so the loop gives up after about 16 seconds without
                // data; the budget is never restored.
                --mABTestAFWaitingTimeout;

                if (mABTestAFWaitingTimeout < 0)
                {
                    GILogger.w("GIABTestManager: SetABTest: timeout reached...");
                    is_timeout = true;
                }
                else
                {
                    is_timeout = false;
                }
            }


        } while (!is_timeout);

        // wait for current activity
        while (mServices.GetActivity() == null)
        {
            // Sleeps in one-second steps with no limit until the services have an activity,
            // because runOnUiThread below needs one.
            try
            {
                GILogger.d("GIABTestManager: SetABTest: waiting for activity to be present (GIServices.Init() call) for 1 more second...");
                Thread.sleep(1000);
            }
            catch (Exception e)
            {
                GILogger.w("GIABTestManager: SetABTest: something is wrong during waiting for an activity: " + e.getMessage());
            }
        }

        final boolean safe_skip_loading = skipLoading;
        try
        {
            // If this call throws, the parameters are not saved and loading is not turned back on.
            mServices.GetActivity().runOnUiThread(() -> {
                saveParamsAndEnableLoading(safe_skip_loading);
            });
        }
        catch (Exception e)
        { GILogger.e("GIABTestManager: SetABTest: Cannot run ui thread to settle loading enabled, exception: " + e.getMessage()); }
    }

    /**
     * Writes the current parameters to ab_test_params and turns loading on unless skipLoading is
     * true. SetABTestEnabled's allow_loading arrives here as skipLoading, so loading is turned
     * back on exactly when that method turned it off.
     */
    private void saveParamsAndEnableLoading(boolean skipLoading)
    {
        synchronized (mABTestDataLock)
        { mServices.SetSetting("ab_test_params", mABTestParamsJSON.toString()); }

        if (!skipLoading)
        { mServices.SetLoadingEnabled(true); }
    }

    /**
     * While the test is on, loading is allowed only once the parameters are non-empty, either
     * restored from storage or merged from conversion data; with the test off it is always
     * allowed.
     */
    public boolean GetABTestAllowSettingsLoading()
    {
        if (mABTestEnabled)
        {
            synchronized (mABTestDataLock)
            { return mABTestParamsJSON.length() != 0; }
        }

        return true;
    }

    public boolean GetABTestEnabled() { return mABTestEnabled; }

    public String GetABTestParams()
    { synchronized (mABTestDataLock) { return mABTestParamsJSON.toString(); } }

    /**
     * Returns the default when the test is off, settings or experiment_properties are absent, the
     * key is missing, or the value can't be read as a double; org.json coerces numeric strings, so
     * "2.5" yields 2.5.
     */
    public double GetABTestSettingDouble(String key, double default_value)
    {
        JSONObject sett = GetABTestSettingsJSON();
        if (sett != null)
        {
            if (sett.has(key))
            {
                try
                { return sett.getDouble(key); }
                catch (Exception e)
                { GILogger.e("GIABTestManager: GetABTestSettingDouble: exception during '" + key + "' param extraction from ab test config: " + e.getMessage()); }
            }
            else
            { GILogger.w("GIABTestManager: GetABTestSettingDouble: setting '" + key + "' is missing in ab test config, returning null"); }
        }

        return default_value;
    }

    /**
     * Same fallbacks as the double getter; getInt truncates a fractional value, so 2.9 becomes 2.
     */
    public int GetABTestSettingInt(String key, int default_value)
    {
        JSONObject sett = GetABTestSettingsJSON();
        if (sett != null)
        {
            if (sett.has(key))
            {
                try
                { return sett.getInt(key); }
                catch (Exception e)
                { GILogger.e("GIABTestManager: GetABTestSettingInt: exception during '" + key + "' param extraction from ab test config: " + e.getMessage()); }
            }
            else
            { GILogger.w("GIABTestManager: GetABTestSettingInt: setting '" + key + "' is missing in ab test config, returning null"); }
        }

        return default_value;
    }

    /**
     * Returns the raw JSON value, which may be a nested JSONObject or JSONArray; unlike the typed
     * getters it has no default and returns null in every fallback case.
     */
    public Object GetABTestSettingObject(String key)
    {
        JSONObject sett = GetABTestSettingsJSON();
        if (sett != null)
        {
            if (sett.has(key))
            {
                try
                { return sett.get(key); }
                catch (Exception e)
                { GILogger.e("GIABTestManager: GetABTestSettingObject: exception during '" + key + "' param extraction from ab test config: " + e.getMessage()); }
            }
            else
            { GILogger.w("GIABTestManager: GetABTestSettingObject: setting '" + key + "' is missing in ab test config, returning null"); }
        }

        return null;
    }

    /**
     * getString converts non-string values, so a stored number 5 comes back as "5".
     */
    public String GetABTestSettingString(String key, String default_value)
    {
        JSONObject sett = GetABTestSettingsJSON();
        if (sett != null)
        {
            if (sett.has(key))
            {
                try
                { return sett.getString(key); }
                catch (Exception e)
                { GILogger.e("GIABTestManager: GetABTestSettingString: exception during '" + key + "' param extraction from ab test config: " + e.getMessage()); }
            }
            else
            { GILogger.w("GIABTestManager: GetABTestSettingString: setting '" + key + "' is missing in ab test config, returning null"); }
        }
        return default_value;
    }

    /**
     * Reads the experiment_properties object from the current GISettings on every call; nothing is
     * cached here, so each getter sees the latest settings.
     */
    public JSONObject GetABTestSettingsJSON()
    {
        if (GetABTestEnabled())
        {
            GISettings settings_obj = mServices.GetSettings();

            if (settings_obj != null)
            {
                JSONObject ab_test_settings = settings_obj.GetSettingJSON("experiment_properties");

                if (ab_test_settings != null)
                { return ab_test_settings; }
                else
                {
                    GILogger.w("GIABTestManager: GetABTestSettingsJSON: a/b test settings aren't present, returning null");
                    return null;
                }
            }
            else
            {
                GILogger.w("GIABTestManager: GetABTestSettingsJSON: trying to get settings while they aren't received, returning null");

                return null;
            }
        }
        else
        { GILogger.w("GIABTestManager: GetABTestSettingsJSON: trying to get settings while a/b test is disabled, returning null"); }

        return null;
    }

    public String GetABTestTags()
    { synchronized (mABTestDataLock) { return mABTestTags; } }

    /**
     * Called after new settings arrive: replaces the tags with the settings' tags value, empty
     * when absent, and stores them for the constructor to restore on the next start.
     */
    public void OnSettingsUpdated()
    {
        synchronized (mABTestDataLock)
        {
            GISettings settings_obj = mServices.GetSettings();

            mABTestTags = settings_obj.GetSettingString("tags", "");

            // store ab test tags
            mServices.SetSetting("ab_test_tags", mABTestTags);
            GILogger.d("GIABTestManager: OnSettingsUpdated: ab test tags updated: " + mABTestTags);
        }
    }

    /**
     * Takes effect only while the services are still waiting to start loading; afterwards the call
     * is logged and ignored.
     */
    public void SetABTestEnabled(boolean value)
    {
        if (mServices.IsWaiting())
        {
            // Older API base URLs only raise an alert; configuration continues regardless.
            if (AdsSettings.BASE_URL.equals(AdsSettings.BASE_URL_V6) ||
                AdsSettings.BASE_URL.equals(AdsSettings.BASE_URL_V5) ||
                AdsSettings.BASE_URL.equals(AdsSettings.BASE_URL_V4))
            { mServices.AlertError("GIABTestManager: SetABTest: should use API version 7 or higher", "abtest_check_api_version"); }

            GILogger.d("GIABTestManager: SetABTest: " + mABTestEnabled + " -> " + value);
            mABTestEnabled = value;

            // Checked after the flag changes, so turning the test on with no stored parameters
            // blocks loading until the background wait finishes.
            boolean allow_loading = GetABTestAllowSettingsLoading();
            if (!allow_loading)
            { mServices.SetLoadingEnabled(false); }

            if (mABTestEnabled)
            {
                boolean is_waiting = false;
                // Test-and-set under the lock lets at most one background wait start per instance,
                // even if calls repeat or overlap; turning the test off later does not stop a
                // running wait.
                synchronized (mABTestDataLock)
                {
                    is_waiting = mABTestWaitStarted;
                    mABTestWaitStarted = true;
                }

                if (is_waiting)
                {
                    GILogger.w("GIABTestManager: SetABTest: async waiting was already started, do nothing");
                }
                else
                {
                    final boolean safe_allow_loading = allow_loading;
                    new GIAsync(() -> {
                        waitAndApplyInstallData(safe_allow_loading);
                    });
                }
            }
        }
        else
        {
            GILogger.w("GIABTestManager: SetABTest: GIServices.Init() was already called so settings are already loading, skip AB test configuring");
        }
    }
}
