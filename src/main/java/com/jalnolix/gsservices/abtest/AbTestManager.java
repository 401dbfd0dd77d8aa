/*
 * Gathers A/B-test parameters from install conversion data and holds settings loading back until
 * they are saved. The constructor restores cached tags and params from settings. setEnabled is
 * allowed only while services.isWaiting() is true; it may switch loading off and then starts a
 * one-time background task. That task polls for conversion data, copies install fields into
 * params, waits for an activity and, on the UI thread, saves params and switches loading back on.
 * The lock guards tags, params, waitSeconds and waitStarted, which the background task and callers
 * touch from different threads.
 */
package com.jalnolix.gsservices.abtest;

import androidx.annotation.Nullable;

import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.settings.SettingsStore;
import com.jalnolix.gsservices.utils.BackgroundTask;
import com.jalnolix.gsservices.utils.Logger2;

import java.util.Map;

import org.json.JSONObject;

public class AbTestManager {

    public GameServices services;
    public boolean enabled = false;

    public final Object lock = new Object();
    /**
     * Seconds left for the wait loop; waitStarted marks that the loop has already been started.
     */
    public float waitSeconds = 15; // seconds
    /**
     * Set once under the lock so a second setEnabled(true) never starts another polling task.
     */
    private boolean waitStarted = false;

    public String tags = "";
    /**
     * Starts empty and stays empty if the cached string is blank or is not valid JSON.
     */
    public JSONObject params;

    public AbTestManager(GameServices service){
        services = service;

        synchronized (lock){
            tags = services.getSetting("ab_test_tags", "");

            params = new JSONObject();
            // try set to cached ab test params
            try {
                String abTestParams = services.getSetting("ab_test_params", "");
                if(!abTestParams.isEmpty()){
                    params = new JSONObject(abTestParams);
                }
            }
            catch (Exception ex){
                Logger2.error("GSABTestManager: Cannot unpack AB test params into JSON object: " + ex.getMessage());
            }
        }
    }

    /**
     * Returns true when the test is disabled or params already holds entries, for example cached
     * from an earlier run. It returns false only when the test is enabled with empty params, which
     * makes setEnabled pause loading until the background task finishes.
     */
    public boolean shouldLoadSettings(){
        if (!enabled) { return true; }
        boolean shouldWait = true;
        synchronized (lock) {
            if (params.length() == 0) shouldWait = false;
        }
        return shouldWait;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getParams(){
        synchronized (lock) {
            return params.toString();
        }
    }

    /**
     * Returns the experiment_properties object from the received settings, or null when the test
     * is disabled, no settings have arrived yet, or the key is absent.
     */
    @Nullable
    public JSONObject getConfig(){
        if (!isEnabled())
        {
            Logger2.warn("GSABTestManager: GetABTestSettingsJSON: trying to get settings while a/b test is disabled, returning null");
            return null;
        }

        SettingsStore config = services.getSettingsConfig();
        if (config == null){ Logger2.warn("GSABTestManager: GetABTestSettingsJSON: trying to get settings while they aren't received, returning null"); return null; }

        JSONObject properSettings = config.getJSONObject("experiment_properties");
        if (properSettings != null){
            return properSettings;
        }

        Logger2.warn("GSABTestManager: GetABTestSettingsJSON: a/b test settings aren't present, returning null");
        return null;
    }

    public String getTags() {
        synchronized (lock){
            return tags;
        }
    }

    /**
     * Saves the tags under ab_test_tags so the constructor can restore them on the next start.
     */
    public void onSettingsUpdated(){
        synchronized (lock) {
            tags = services.getSettingsConfig().getString("tags", "");
            services.setSettingString("ab_test_tags", tags);
            Logger2.info("GSABTestManager: OnSettingsUpdated: ab test tags updated: "+tags);
        }
    }


    public void setEnabled(boolean enable) {
        // Once waiting has ended, settings loading is already under way, so the call changes
        // nothing, not even the enabled flag.
        if (!services.isWaiting()) {
            Logger2.warn("GSABTestManager: SetABTest: GSServices.Init() was already called so settings are already loading, skip AB test configuring");
            return;
        }

        Logger2.info("GSABTestManager: SetABTest: " + this.enabled + " -> " + enable);
        this.enabled = enable;

        boolean enableSettingsLoading = shouldLoadSettings();
        Logger2.info("GSABTestManager: SetABTest: enable settings loading: " + enableSettingsLoading);

        // Loading stays off until the UI-thread step below turns it back on, using the same
        // captured value.
        if (!enableSettingsLoading) {
            services.setLoadingEnabled(false);
        }

        // A disabled test needs no conversion data, so no background task is started.
        if (!this.enabled)
        {
            return;
        }

        synchronized (lock) {
            if(waitStarted) {
                Logger2.warn("GSABTestManager: SetABTest: async waiting was already started, do nothing");
                return;
            }
            waitStarted = true;
        }

        /***********************************************/
        /*  Wait for conversion start */
        /***********************************************/

       new BackgroundTask(() -> {
            boolean stopWaiting = false;
            Map<String, String> conversion = null;

            while (!stopWaiting){
                conversion = services.getConversion();
                if (conversion != null)
                {
                    Logger2.info("GSABTestManager: SetABTest: conversion signal arrived");
                    break;
                }

                try {
                    Logger2.info("GSABTestManager: SetABTest: waiting for conversion data for 1 more second...");
                    Thread.sleep(1000);
                }
                catch (Exception ex){
                    Logger2.warn("GSABTestManager: SetABTest: something is wrong during waiting: " + ex.getMessage());
                }

                synchronized (lock) {
                    // If we wait too much, just stop waiting for install. Other parameters will be send.
                    waitSeconds--;
                    // waitSeconds drops by one per loop pass, after the one-second sleep: starting
                    // at 15, the 16th pass brings it to -1 and ends the wait, so polling lasts
                    // about 16 seconds.
                    if (waitSeconds < 0) {
                        stopWaiting = true;
                        Logger2.warn("GSABTestManager: SetABTest: timeout reached...");
                    }
                }
            }

            // After a timeout conversion is still null, so params keeps only what was cached.
            if (conversion != null)
            {
                synchronized (lock) {
                    // Keep only the date part (first 10 characters) of the install time
                    try {
                        if(conversion.containsKey("install_time")) {
                            // Keeps the first ten characters of install_time; a shorter or null
                            // value throws, and the catch then skips the channel and campaign
                            // entries too.
                            params.put("install_date", conversion.get("install_time").substring(0,10));
                        }
                        if(conversion.containsKey("media_source")) {
                            params.put("install_channel", conversion.get("media_source"));
                        }
                        if(conversion.containsKey("campaign")) {
                            params.put("install_campaign", conversion.get("campaign"));
                        }
                    }
                    catch (Exception ex) {
                        Logger2.error("GSABTestManager: SetABTest: cannot update ab test params json: " + ex.getMessage());
                    }
                }
            }

            // This wait has no timeout; the task keeps polling each second until services reports
            // an activity.
            while (services.getActivity() == null){
                try {
                    Logger2.info("GSABTestManager: SetABTest: waiting for activity to be present (GSServices.Init() call) for 1 more second...");
                    Thread.sleep(1000);
                }
                catch (Exception ex){
                    Logger2.warn("GSABTestManager: SetABTest: something is wrong during waiting for an activity: " + ex.getMessage());
                }
            }

           /********************************************/
           /* Start loading on UI thread */
           /********************************************/
            try {
                // Params are saved before loading is switched back on, and both steps run on the
                // UI thread.
                services.getActivity().runOnUiThread(() -> {
                    synchronized (lock) {
                        services.setSettingString("ab_test_params", params.toString());
                    }

                    if (!enableSettingsLoading) {
                        services.setLoadingEnabled(true);
                    }
                });
            }
            catch (Exception ex)
            {
                Logger2.error("GSABTestManager: SetABTest: Cannot run ui thread to settle loading enabled, exception: " + ex.getMessage());
            }
        });
    }
}
