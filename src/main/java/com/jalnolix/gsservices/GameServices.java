/*
 * Coordinates an Android game SDK around one shared object. It stores the remote-settings load
 * status, user and attribution data, and a list of plug-in services that are built by reflection.
 * It forwards lifecycle callbacks, user-property changes and settings results to every registered
 * service. Small values go to SharedPreferences under SettingsStore.trafficKey, and files go to
 * the cache directory encoded with Hasher. Calls must follow a set order: the constructor, then
 * init(activity), which publishes the static instance and starts the settings loader, then the
 * initX service factories. Events sent before settings load are queued and flushed by
 * onSettingsLoaded.
 */
package com.jalnolix.gsservices;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.jalnolix.gsservices.abtest.AbTestManager;
import com.jalnolix.gsservices.billing.BillingMarker;
import com.jalnolix.gsservices.billing.PaymentManager;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.settings.AdsSettingsLoader;
import com.jalnolix.gsservices.settings.SettingsListener;
import com.jalnolix.gsservices.settings.SettingsStore;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.stats.StatsManager;
import com.jalnolix.gsservices.utils.ActivityTracker;
import com.jalnolix.gsservices.utils.ConnectionMonitor;
import com.jalnolix.gsservices.utils.Hasher;
import com.jalnolix.gsservices.utils.HttpCallback;
import com.jalnolix.gsservices.utils.HttpRequest;
import com.jalnolix.gsservices.utils.InitListener;
import com.jalnolix.gsservices.utils.LifecycleManager;
import com.jalnolix.gsservices.utils.Logger2;
import com.jalnolix.gsservices.utils.SessionTracker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives advertising-ID results through setAdvertisingInfo and registers itself with its
 * LifecycleManager. The static instance field makes it a single shared object once init has
 * succeeded.
 */
public class GameServices implements InitListener {
    public LifecycleManager lifecycle = null;
    public Application application = null;
    public Activity activity = null;
    /**
     * Set from the Application in the constructor, then replaced in init by the activity's
     * application context.
     */
    public Context context;
    public UserProperties2 dataStore;
    public StatsManager statsManager;
    public SettingsStore settingsConfig;
    public AdsSettingsLoader settingsLoader;
    /**
     * Assigned only by init, so getInstance returns null between construction and a successful
     * init.
     */
    public static GameServices instance = null;
    /**
     * Epoch seconds of the last onPause. init sets it to 0, so the first onResume after init sees
     * a large gap and starts a new session.
     */
    public long lastPauseTime;
    /**
     * Guarded by its own monitor. sendEvent appends to it while settings are not loaded, and
     * onSettingsLoaded drains it.
     */
    public List<AdsEvent> delayedEvents;
    /**
     * Prefixes handed to sendEvent by sendClientEvent, sendGameEvent and sendAlertEvent.
     */
    public final String clientEventKey = "c", gameEventKey = "g", alertEventKey = "a";
    public PaymentManager nativePay = null;
    public BillingMarker billingHelper;
    public long appVersionCode;
    public String appVersionName;
    public String pendingValue = "";
    /**
     * Seconds to add to device time to get server time, as computed by setServerTime.
     */
    public long serverTimeOffset = 0;
    public ServiceCallback listener = null;
    /**
     * Null until setConversion runs; after that it is never null, at worst an empty string.
     */
    public String campaign = null;
    /**
     * Guards reads and writes of conversion; appOpenAttribution is accessed without it.
     */
    public final Object lock = new Object();
    /**
     * Null until setConversion or onConversionFailed; both store a non-null map.
     */
    public Map<String, String> conversion = null;
    public Map<String, String> appOpenAttribution = null;
    /**
     * Guarded by its own monitor and holds at most one service per runtime class. Iteration goes
     * through the copy from getServices.
     */
    public List<GameServicesListener> services = new LinkedList<>();
    /**
     * Integrations, preroll IDs and incentives are recorded so postConfigureService can replay
     * them to services added later. onReconfigured clears all three.
     */
    public List<androidx.core.util.Pair<String, JSONObject>> integrations = new LinkedList<>();
    public List<String> prerollIds = new LinkedList<>();
    public List<JSONObject> incentives = new LinkedList<>();
    public String projectId;
    public boolean loadingEnabled = false;
    public AbTestManager abTestManager;
    public ActivityTracker activityTracker;
    /**
     * Set before the GSAds service is built, so a second initAds call throws even when the first
     * one failed.
     */
    public boolean adsInited = false;
    public ConnectionMonitor connectionMonitor = null;
    public String sdkVersion;
    public SessionTracker sessionTracker;
    public enum SettingsStatus {SS_WAITING, SS_LOADED, SS_FAILED, SS_LOADING}
    /**
     * Moves WAITING (constructor) to LOADING (init), then to LOADED or FAILED through the loader
     * callbacks. A FAILED state returns to LOADING when a retry starts.
     */
    public SettingsStatus state;
    /**
     * Optional callback passed to reloadSettings and notified by onSettingsLoaded and
     * onSettingsFailed.
     */
    public SettingsListener settingsCallback;

    /**
     * Writes the value into the static AdsSettings.eventsDebugMode, so it can be called before any
     * instance exists.
     */
    public static void setRetryLimit(int limit) {
        AdsSettings.eventsDebugMode = limit;
    }
    /**
     * The flag it toggles is the first condition alertError checks before showing a dialog.
     */
    public static void setLogging(boolean enabled) { Logger2.info("SetLogging: "+ SettingsStore.hasCachedSettings+" -> "+enabled); SettingsStore.hasCachedSettings = enabled; }
    /**
     * Rebuilds the URLs derived from the base, so later requests pick up the new server.
     */
    public static void setServerUrl(String s) {
        AdsSettings.apiBaseUrl = s;
        AdsSettings.rebuildUrls();
        Logger2.info("SetServer: base url: "+s);
    }
    /**
     * Unlike setServerUrl, no URLs are rebuilt here.
     */
    public static void setFallbackUrl(String s) {
        AdsSettings.apiBaseUrlAws = s;
        Logger2.info("SetServer: fallback url: "+s);
    }
    /**
     * Finds FirebaseCrashlytics.getInstance and then didCrashOnPreviousExecution by scanning
     * public methods by name. Any exception along the way is logged and treated as no crash. It
     * runs from the constructor while state is SS_WAITING, so the "crashed" alert event is queued
     * in delayedEvents besides going to the stats manager.
     */
    private void checkCrashOnPreviousLaunch() {
        boolean crashOnPreviousLaunch = false;
        try {
            Method[] methods = FirebaseCrashlytics.class.getMethods();
            boolean executed = false;
            for(Method m : methods) {
                if(m.getName().equals("getInstance")) {
                    Object userInstance = m.invoke(null);
                    Logger2.info("GSServices: CheckCrashOnPreviousLaunch: crashlytics instance found");
                    Method[] newMethods = userInstance.getClass().getMethods();
                    for(Method newMethod : newMethods) {
                        if(newMethod.getName().equals("didCrashOnPreviousExecution")) {
                            Object res = newMethod.invoke(userInstance);
                            // The reflective call returns a boxed Boolean, which is unboxed into
                            // the flag.
                            crashOnPreviousLaunch = (Boolean) res;
                            Logger2.info("GSServices: CheckCrashOnPreviousLaunch: result with reflected operations: "+crashOnPreviousLaunch);
                            executed = true;
                            break;
                        }
                    }
                }
                // Stops the outer scan once the crash check has run on the first matching
                // getInstance.
                if(executed)
                    break;
            }
        } catch (Exception e) {
            Logger2.warning("GSServices: CheckCrashOnPreviousLaunch: exception: "+e.getMessage());
        }
        if(crashOnPreviousLaunch)
            sendAlertEvent(new AdsEvent("crashed"));
    }
    public static GameServices getInstance() {
        return instance;
    }
    public static void setApiVersion(String theApi) {
        Logger2.info("SetApiVersion: theApi: "+theApi);
        // A null theApi makes the string switch throw NullPointerException, which the catch below
        // logs.
        try {
            switch (theApi) {
                // Each known version sets a matching pair of primary and fallback URLs.
                case "v7" -> {
                    setServerUrl(AdsSettings.baseUrlV7);
                    setFallbackUrl(AdsSettings.baseUrlV7Aws);
                }
                case "v8" -> {
                    setServerUrl(AdsSettings.baseUrlV8);
                    setFallbackUrl(AdsSettings.baseUrlV8Aws);
                }
                // Any other value keeps the current URLs, as the final log line shows.
                default -> Logger2.warning("SetApiVersion: unknown server, won't be settled, default version stays");
            }
        } catch (Exception e) {
            Logger2.error("SetApiVersion: failed with exception: "+e.getMessage());
        }
        Logger2.info("SetApiVersion: BASE_URL now: "+AdsSettings.apiBaseUrl);
    }
    public static void setDebugMirrorEvents(boolean debugMirrorEvents) { Logger2.info("SetDebugMirrorEvents: "+ SettingsStore.debugMirrorEvents+" -> "+debugMirrorEvents); SettingsStore.debugMirrorEvents = debugMirrorEvents; }
    public long getServerTimeOffset() { return serverTimeOffset; }
    /**
     * Copies the list while holding its monitor. Callers can then iterate and call into services
     * without holding the lock while addService runs on another thread.
     */
    public List<GameServicesListener> getServices() {
        LinkedList<GameServicesListener> result = new LinkedList<>();
        synchronized (services) {
            for(GameServicesListener item : services)
                result.add(item);
        }
        return result;
    }
    /**
     * Replays the campaign, conversion data and app-open attribution already received, so a
     * listener set late still gets them. conversion is read under lock into a local before the
     * callback runs.
     */
    public void setListener(ServiceCallback l) {
        listener = l;
        if (campaign != null) listener.onCampaignLoaded(campaign);
        Map<String, String> localConversion;
        synchronized (lock) {
            localConversion = conversion;
        }
        if(localConversion != null)
            listener.onInstallConversionDataLoaded(localConversion);
        if(appOpenAttribution != null)
            listener.onAppOpenAttribution(appOpenAttribution);
    }
    /**
     * Reads from the SharedPreferences file named SettingsStore.trafficKey. Any exception, such as
     * a value stored under the key with another type, yields defaultValue.
     */
    public boolean getSettingBoolean(String srcName, boolean defaultValue) {
        try {
            return context.getSharedPreferences(SettingsStore.trafficKey, Context.MODE_PRIVATE).getBoolean(srcName, defaultValue);
        } catch (Exception e) {
            Logger2.warning("GetSettingBoolean '"+srcName+"' (default '"+defaultValue+"') failed: "+e.getMessage());
            return defaultValue;
        }
    }
    /**
     * Acts only on a real change, then pushes the flag to the settings loader, if one exists, and
     * to every registered service.
     */
    public void setLoadingEnabled(boolean enabled) {
        if(loadingEnabled != enabled) {
            loadingEnabled = enabled;
            if(settingsLoader != null)
                settingsLoader.setLoadingEnabled(loadingEnabled);
            for(var item : getServices())
                item.LoadingEnabled(loadingEnabled);
        }
    }
    /**
     * Same store and fallback rule as getSettingBoolean; ensureInstallTimestamp and the hash
     * checks rely on its default.
     */
    public long getSettingLong(String srcName, long defaultValue) {
        try {
            return context.getSharedPreferences(SettingsStore.trafficKey, Context.MODE_PRIVATE).getLong(srcName, defaultValue);
        } catch (Exception e) {
            Logger2.warning("GetSettingLong '"+srcName+"' (default '"+defaultValue+"') failed: "+e.getMessage());
            return defaultValue;
        }
    }
    public SettingsStore getSettingsConfig() {
        return settingsConfig;
    }
    public StatsManager getStatsManager() {
        return statsManager;
    }
    public UserProperties2 getDataStore() {
        return dataStore;
    }
    /**
     * For example, a server time of 1,000,100 against a device time of 1,000,000 gives an offset
     * of 100, and getServerTime then adds 100 to the device clock.
     */
    public void setServerTime(long serverTimeSec) {
        long deviceTimeSec = System.currentTimeMillis() / 1000;
        serverTimeOffset = serverTimeSec - deviceTimeSec;
        Logger2.info("Got server time diff: "+serverTimeOffset+" "+serverTimeOffset+"/"+deviceTimeSec);
    }
    /**
     * Refuses to build a second object once init has published one. The body's order matters:
     * context must be set before ensureInstallTimestamp and readAssetFile use SharedPreferences
     * and assets, and abTestManager must exist before init asks it shouldLoadSettings.
     */
    public GameServices(Application app, String projectID) throws Exception {
        if(instance != null) {
            Logger2.info("GSSERVICES already inited");
            throw new Exception("Already inited");
        }
        Logger2.info("Creating GSSERVICES");
        var coreRef = this;
        // Hands this object to Logger2's static field before any collaborator is built.
        Logger2.gameServices = coreRef;
        application = app;
        context = application.getApplicationContext();
        dataStore = new UserProperties2(coreRef);
        delayedEvents = new LinkedList<>();
        projectId = projectID;
        settingsCallback = null;
        lifecycle = new LifecycleManager(coreRef);
        lifecycle.addListener(this);
        settingsConfig = new SettingsStore(coreRef);
        statsManager = new StatsManager(coreRef);
        billingHelper = null;
        // The SDK version is the text content of this asset. A missing asset leaves an empty
        // string, because readAssetFile swallows the failure.
        sdkVersion = readAssetFile("gsgs/v.json");
        state = SettingsStatus.SS_WAITING;
        abTestManager = new AbTestManager(this);
        // Writes the current epoch seconds on first run; later runs keep the stored value.
        ensureInstallTimestamp();
        checkCrashOnPreviousLaunch();
        // Runs after the install timestamp and crash check, once dataStore and the other
        // collaborators exist.
        dataStore.updatePropertiesFromCache();
    }
    /**
     * Must follow the constructor on the same object. It publishes the static instance, wires in
     * the activity and starts loading settings.
     */
    public GameServices init(Activity act) throws Exception {
        Logger2.info("Initing GSSERVICES");
        if(instance != null) {
            Logger2.info("GSSERVICES already inited");
            throw new Exception("Already inited");
        }
        // At this point activity is still null, so alertError can only log and send its alert
        // event, never show a dialog.
        if(act == null) {
            alertError("GSServices: Init: Trying to init services with null activity", "services_init_check_activity");
            throw new Exception("null activity passed");
        }
        // Published before the collaborators below are built, so they can reach it through
        // getInstance.
        instance = this;
        activity = act;
        context = activity.getApplicationContext();
        connectionMonitor = new ConnectionMonitor(act.getApplicationContext(), this);
        activityTracker = new ActivityTracker(this);
        // Whether remote settings are fetched at all is decided by the A/B test manager and then
        // passed to the loader.
        loadingEnabled = abTestManager.shouldLoadSettings();
        sessionTracker = new SessionTracker();
        try{
            // A failed package lookup leaves a descriptive name and code 0 instead of aborting
            // init.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionName = pInfo.versionName;
            appVersionCode = pInfo.versionCode;
        }catch (Exception e) { appVersionName = "cannot get (exception: "+e.getMessage()+")"; appVersionCode = 0; }
        // Set before the loader is built. Assigning it afterwards could overwrite an outcome
        // already reported through onSettingsLoaded or onSettingsFailed.
        state = SettingsStatus.SS_LOADING;
        settingsLoader = new AdsSettingsLoader(this, projectId, loadingEnabled);
        lastPauseTime = 0;
        Logger2.info("GSSERVICES inited, app version name: "+appVersionName+", app version code: "+appVersionCode+", project ID: "+projectId+", SDKVersion: "+getSdkVersion());

        return this;
    }
    /**
     * apply() writes asynchronously. Any failure, for example a null context, is only logged.
     */
    public void setSettingLong(String srcName, long value) {
        try{
            SharedPreferences.Editor editor = context.getSharedPreferences(SettingsStore.trafficKey, Context.MODE_PRIVATE).edit();
            editor.putLong(srcName, value);
            editor.apply();
        } catch (Exception e) {
            Logger2.warning("SetSetting '"+srcName+"' = '"+value+"' failed: "+e.getMessage());
        }
    }
    /**
     * Builds the GSAds service by reflection, calls its Init(activity, projectId), then configures
     * and registers it. If the class is missing, findInitMethod returns null, the invoke throws
     * inside the try, and the method returns null.
     */
    public @Nullable GameServicesListener initAds(Activity activity) throws Exception {
        if(adsInited)
            throw new Exception("Ads already inited");
        // The platform check only raises an alert; initialisation still goes ahead.
        if(isPlatform("Amazon"))
            alertError("GSServices: InitAds: trying to init Ads while they are closed for Amazon platform for now", "services_check_ads_init_amazon");
        adsInited = true;
        GameServicesListener service = createService("com.jalnolix.gsads.GSAds", "GSAds");
        Method init = findInitMethod(service);
        try {
            init.invoke(service, activity, projectId);
            postConfigureAndAdd(service);
        } catch (Exception e) {
            Logger2.error("GSServices: Can't init GSAds: "+e.getMessage());
        }
        return service;
    }
    public void setSettingString(String srcName, String value) {
        try{
            SharedPreferences.Editor editor = context.getSharedPreferences(SettingsStore.trafficKey, Context.MODE_PRIVATE).edit();
            editor.putString(srcName, value);
            editor.apply();
        } catch (Exception e) {
            Logger2.warning("SetSetting '"+srcName+"' = '"+value+"' failed: "+e.getMessage());
        }
    }
    /**
     * Builds GSD2DService and calls its Init with dev and dest. The log prints the cause because
     * reflective invocation wraps exceptions thrown by Init.
     */
    public @Nullable GameServicesListener initD2DService(String dev, String dest) {
        GameServicesListener service = createService("com.jalnolix.gsd2d.GSD2DService", "GSD2DService");
        Method init = findInitMethod(service);
        try {
            init.invoke(service, dev, dest);
            postConfigureAndAdd(service);
        } catch (Exception e) {
            Logger2.error("GSServices: Can't init GSD2DService: "+(e.getCause()!=null?e.getCause().getMessage():"null cause")+", message: "+e.getMessage());
        }
        return service;
    }
    public void setSettingBoolean(String srcName, boolean value) {
        try{
            SharedPreferences.Editor editor = context.getSharedPreferences(SettingsStore.trafficKey, Context.MODE_PRIVATE).edit();
            editor.putBoolean(srcName, value);
            editor.apply();
        } catch (Exception e) {
            Logger2.warning("SetSetting '"+srcName+"' = '"+value+"' failed: "+e.getMessage());
        }
    }
    /**
     * Unlike the other factories, the service is registered only if it reports IsInitialized after
     * Init. It is configured through postConfigureService alone, outside the synchronized helper.
     */
    public @Nullable GameServicesListener initConsent(Activity activity, JSONObject config) {
        GameServicesListener service = createService("com.jalnolix.gsconsent.GSConsent", "GSConsent");
        Method init = findInitMethod(service);
        try {
            init.invoke(service, config);
            postConfigureService(service);
            if(service.IsInitialized())
                addService(service);
        } catch (Exception e) {
            Logger2.error("GSServices: Can't init GSConsent: "+e.getMessage());
        }
        return service;
    }
    /**
     * Restarts loading only from SS_FAILED, so concurrent triggers during an ongoing load do
     * nothing.
     */
    public void retryFailedSettings() {
        if(state == SettingsStatus.SS_FAILED) {
            // Retry
            state = SettingsStatus.SS_LOADING;
            settingsLoader.reload(false, null);
        }
    }
    /**
     * Builds GSGameplay and calls its Init with the project ID and activity; failures are logged
     * and the possibly null service is returned.
     */
    public @Nullable GameServicesListener initGameplay(Activity activity) {
        GameServicesListener service = createService("com.jalnolix.gsgameplay.GSGameplay", "GSGameplay");
        Method init = findInitMethod(service);
        try {
            init.invoke(service, projectId, activity);
            postConfigureAndAdd(service);
        } catch (Exception e) {
            Logger2.error("GSServices: Can't init GSGameplay: "+e.getMessage());
        }
        return service;
    }
    /**
     * Stores the current time in milliseconds through dataStore.setLastPayTimestamp.
     */
    public void markSessionTime() { dataStore.setLastPayTimestamp(System.currentTimeMillis()); }
    /**
     * Builds GSTraf and calls its Init with dev and dest; the log includes the wrapped cause.
     */
    public @Nullable GameServicesListener initTraf(String dev, String dest) {
        GameServicesListener service = createService("com.jalnolix.gstraf.GSTraf", "GSTraf");
        Method init = findInitMethod(service);
        try {
            init.invoke(service, dev, dest);
            postConfigureAndAdd(service);
        } catch (Exception e) {
            Logger2.error("GSServices: Can't init GSTraf: "+e.getMessage()+", cause: "+(e.getCause()!=null?e.getCause().toString():"null"));
        }
        return service;
    }
    /**
     * Forces a reload with the current settings callback. The state is left as it is, and the
     * loader's callbacks update it.
     */
    public void reloadSettings() {
        Logger2.info("Update settings");
        settingsLoader.reload(true, settingsCallback);
    }
    /**
     * True when a non-empty advertising ID's encoded hash differs from "advid_hash". That hash is
     * stored only after a successful upload, so a failed send keeps this true and later calls
     * retry.
     */
    public boolean isAdvIdChanged() { return (dataStore.getAdvertisingId() != null && !dataStore.getAdvertisingId().isEmpty() && Hasher.encode(dataStore.getAdvertisingId()).hashCode() != getSettingLong("advid_hash", -1)); }
    /**
     * Records the ID in the stats manager and user data, then forwards it to each registered
     * service.
     */
    public GameServices setAfid(String afid) {
        Logger2.info("With AFID: "+afid);
        getStatsManager().setAfId(afid);
        dataStore.setAfid(afid);
        for(var item : getServices())
            item.SetAFID(afid);
        return this;
    }
    /**
     * Returns null, not false, when the UI mode service is unavailable or throws, so callers can
     * tell unknown from not-TV.
     */
    public @Nullable Boolean isAndroidTv() {
        try {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager != null) {
                return (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
            }
            return null;
        } catch (Exception e) {
            Logger2.warning("IsAndroidTV: exception: "+e.getMessage());
            return null;
        }
    }
    public GameServices setBigIap(boolean bigIap) {
        Logger2.info("With big iap: "+bigIap);
        dataStore.setBigIap(bigIap);
        return this;
    }
    /**
     * Epoch seconds of first run, created on demand if missing.
     */
    public final long getInstallTimestamp() { return ensureInstallTimestamp(); }
    /**
     * For example, install 1,000, now 1,500 and seconds 600 give 500 < 600, which is true. Equal
     * timestamps give false because of the strict now > install.
     */
    public boolean isRecentInstall(long seconds) {
        long install = getInstallTimestamp();
        long now = System.currentTimeMillis() / 1000;
        return now > install && (now - install) < seconds;
    }
    /**
     * The campaign is read from "campaign" first and then from "fb_campaign_name"; it becomes ""
     * when both are missing. A null map is stored as an empty map, and that empty map is what
     * reaches the listeners.
     */
    public GameServices setConversion(Map<String, String> conv) {
        // A null map makes get throw NullPointerException, which is caught and treated as no
        // campaign.
        String newCam;
        try {
            newCam = conv.get("campaign");
        } catch(Exception e) {
            newCam = null;
        }
        if(newCam == null) {
            try {
                newCam = conv.get("fb_campaign_name");
            } catch (Exception e) {
                newCam = null;
            }
        }
        // Listeners and services are notified on every call, even when the data matches what was
        // sent before.
        campaign = (newCam != null) ? newCam : "";
        if (listener != null) listener.onCampaignLoaded(campaign);
        // The null-to-empty replacement happens under lock so getConversion never sees a half-set
        // value.
        synchronized (lock) {
            if (conv == null)
                conv = new HashMap<>();
            conversion = conv;
        }
        if (listener != null) listener.onInstallConversionDataLoaded(conv);
        for (var listener : getServices())
            listener.OnConversionLoaded(conv);
        Logger2.info("With WithConversion: " + conv.size());
        JSONObject convJson = new JSONObject(conv);
        Logger2.info("JSON: " + convJson);
        // Change detection uses the hashCode of the encoded JSON, compared with the value saved
        // after the last successful upload; -1 is the default when nothing was saved.
        String encoded = Hasher.encode(convJson.toString());
        long newConv = encoded.hashCode();
        if (newConv == getSettingLong("conversion_hash", -1)) {
            Logger2.info("No need to send conversion - is the same as it was");
            return this;
        }
        // The afid comes from dataStore, so setAfid should run before this for the upload to carry
        // it.
        String url = AdsSettings.conversionUrl + "&app=" + projectId + "&afid=" + dataStore.getAfid() + "&c=" + encoded;
        new HttpRequest(url).send(true, new HttpCallback() {
            // The hash is saved only on success, so a failed upload is attempted again on the next
            // call with the same data.
            @Override public void onSuccess(String responseBody) { Logger2.info("Conversion saved: " + responseBody); setSettingLong("conversion_hash", newConv); }
            @Override public void onError(String error) { Logger2.info("Conversion save error: " + error); }
        });
        return this;
    }
    public boolean isSettingsLoaded() { return (state == SettingsStatus.SS_LOADED); }
    /**
     * Stores an empty map, so a listener set later through setListener receives an empty map as
     * loaded conversion data.
     */
    public GameServices onConversionFailed(String error) {
        synchronized(lock) {
            conversion = new HashMap<>();
        }
        if(listener != null) listener.onInstallConversionDataFailed(error);
        for (var listener : getServices())
            listener.OnConversionFailed(error);
        return this;
    }
    /**
     * False before init, when connectionMonitor is still null.
     */
    public boolean isConnected() { return(connectionMonitor!=null?connectionMonitor.isConnected():false); }
    public GameServices setUserCountry(String country) { Logger2.info("With country: "+country); dataStore.setCountry(country); for(var item : getServices()) item.SetUserCountry(country); return this; }
    /**
     * Checks the same trafficKey store the getSetting and setSetting methods use.
     */
    public boolean hasSetting(String key) { return isLocalSettingPresent(SettingsStore.trafficKey, "default", key); }
    public GameServices setDaysSinceInstall(int days) { Logger2.info("With days since install: "+days); dataStore.setDaysSinceInstall(days); for(var item : getServices()) item.SetDaysSinceInstall(days); return this; }
    /**
     * Any failure, for example a null context, reports the key as absent.
     */
    public boolean isLocalSettingPresent(String prefsKey, String log, String settingKey) {
        try {
            return context.getApplicationContext().getSharedPreferences(prefsKey, Context.MODE_PRIVATE).contains(settingKey);
        } catch (Exception e) {
            Logger2.warning("IsSettingPresent '"+settingKey+"' failed: "+e.getMessage());
            return false;
        }
    }
    public GameServices setDaysSincePayment(int days) { Logger2.info("With days since payment: "+days); dataStore.setDaysSincePay(days); return this; }
    /**
     * False when no payment manager has been created; otherwise it compares that manager's GetName
     * with platform.
     */
    public boolean isPlatform(String platform) {
        PaymentManager payer = getPay(false);
        return (payer != null && payer.GetName().equals(platform));
    }
    public GameServices setUserIap(boolean iap) {
        Logger2.info("With iap: "+iap);
        dataStore.setPaying(iap);
        for(var item : getServices())
            item.SetUserIap(iap);
        return this;
    }
    public boolean isWaiting() { return (state == SettingsStatus.SS_WAITING); }
    public GameServices setSettingsCallback(SettingsListener callback) { settingsCallback = callback; return this; }
    public String readEncodedFile(String fileName) { return readEncodedFile(fileName, false); }
    public GameServices setOrganic(boolean organic) {
        Logger2.info("With organic: "+organic);
        dataStore.setOrganic(organic);
        for(var item : getServices()) item.SetUserOrganic(organic);
        return this;
    }
    /**
     * Lines are joined without separators before decoding, which matches saveEncodedFile's
     * single-line output. Any failure, including a missing file, returns an empty string.
     */
    public String readEncodedFile(String fileName, boolean alt) {
        try {
            File file = getCacheFile(fileName);
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            StringBuilder fileContentBuilder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                fileContentBuilder.append(line);
            }
            reader.close();
            String result;
            if(alt)
                result = Hasher.decodeAlt(fileContentBuilder.toString());
            else
                result = Hasher.decode(fileContentBuilder.toString());
            return result;
        } catch (Exception e) {
            Logger2.info("Failed to load encoded file: "+e.getMessage());
            return "";
        }
    }
    /**
     * Passes cc and a flag that is true only when configuration equals "ORGANIC". A null
     * configuration throws NullPointerException.
     */
    public GameServices onServerData(String cc, String configuration) {
        Logger2.info("Loaded server data, country: "+cc+" and conversion: "+configuration);
        dataStore.setUserKey(cc, configuration.equals("ORGANIC"));
        return this;
    }
    /**
     * Joins lines with a single "\n" and no trailing newline. On failure it returns whatever was
     * read so far, possibly an empty string.
     */
    public String readAssetFile(String fileName) {
        BufferedReader reader = null;
        StringBuilder fileContentBuilder = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName)));
            String line;
            while ((line = reader.readLine()) != null) {
                if(fileContentBuilder.length() != 0)
                    fileContentBuilder.append("\n");
                fileContentBuilder.append(line);
            }
        } catch (Exception e) {
            Logger2.info("Failed to load file: "+e.getMessage());
            e.printStackTrace();
        } finally {
            // If opening the asset failed, reader is null and the close throws, which is swallowed
            // here.
            try { reader.close(); } catch (Exception ee) { }
        }
        return fileContentBuilder.toString();
    }
    public GameServices setUserId(String uid) {
        Logger2.info("With user: "+uid);
        dataStore.setUserId(uid);
        getStatsManager().setUserId(uid);
        for(var item : getServices())
            item.SetUserID(uid);
        // sendAdvId skips uploading while no user ID exists, so a pending advertising ID is sent
        // once an ID arrives.
        if(isAdvIdChanged()) sendAdvId(dataStore.getAdvertisingId());
        return this;
    }
    /**
     * Each service is called in its own try, so one failing service does not stop the rest. The
     * payment manager is called last.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)  {
        for(var item : getServices()) {
            try {
                item.OnActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                Logger2.error("OnActivityResult failed: "+e.getMessage());
            }
        }
        PaymentManager pay = getPay(false);
        if(pay != null)
            pay.OnActivityResult(requestCode, resultCode, data);
    }
    /**
     * The class must have a public constructor that takes GameServices. A missing class or
     * constructor only logs and returns null, which lets createPay try the next candidate.
     */
    public final PaymentManager createNativePay(String className, String debugName)  {
        Logger2.info("GSServices: Trying to create native pay "+debugName);
        PaymentManager result = null;
        try {
            Class<?> kls = Class.forName(className);
            Constructor<?> ctor = kls.getConstructor(GameServices.class);
            Object obj = ctor.newInstance(this);
            if(obj instanceof PaymentManager)
                result = (PaymentManager) obj;
            else
                Logger2.error("GSServices: Can't create native pay "+debugName+" - instance isn't a GSPay");
        } catch (Exception e) {
            Logger2.info("GSServices: Can't create native pay "+debugName+" by reflection, exception: "+e.getMessage()+" ("+e.toString()+")");
        }
        if(result != null) Logger2.info("GSServices: native pay "+debugName+" created!");
        return result;
    }
    @Override
    public void setAdvertisingInfo(boolean result, boolean limitAdTracking, String advId) {
        Logger2.info("OnInfoReceived ADVID: result = "+result+", LAT: "+limitAdTracking+", advertising ID = "+advId);
        if (result) sendAdvId(advId);
    }
    /**
     * getString throws JSONException when "app" or "key" is missing, and that exception reaches
     * the caller.
     */
    public void onStatsCommand(String command, JSONObject jsonParams) throws JSONException {
        if(command.equals(StatsManager.amaSender)) {
            statsManager.activateAwsSender(context.getApplicationContext(), jsonParams.getString("app"), jsonParams.getString("key"), false);
        } else if(command.equals(StatsManager.firebaseSender)) {
            statsManager.activateFirebaseSender(false);
        }
    }
    /**
     * Returns the current payment manager or null; with ensure set, a missing manager is also
     * logged as an error.
     */
    public final PaymentManager getPay(boolean ensure) {
        if(nativePay == null && ensure)
            Logger2.error("GSServices: GetPay: GSPay is null (have you forgot to call CreatePay()?)");
        return nativePay;
    }
    /**
     * A null map is stored as empty, so the listener and later setListener replays always get a
     * non-null map.
     */
    public void setAppOpenAttribution(Map<String, String> attribution) {
        appOpenAttribution = attribution;
        if(appOpenAttribution == null)
            appOpenAttribution = new HashMap<>();
        if(listener != null) listener.onAppOpenAttribution(appOpenAttribution);
        Logger2.info("GSServices: OnAppOpenAttribution: size: "+appOpenAttribution.size());
    }
    /**
     * Files live directly in the app cache directory, so the system may delete them.
     */
    public final File getCacheFile(String fileName) {
        File cacheDir = context.getCacheDir();
        return new File(cacheDir.getAbsolutePath(), fileName);
    }
    public void onCreate() {
        Logger2.info("GSServices: OnCreate");
        statsManager.trackInstall();
    }
    /**
     * A dialog is attempted only when SettingsStore.hasCachedSettings is on, the settings value
     * for config is 1 (the default), and an activity exists. dialog_show_called records that the
     * dialog was posted to the UI thread, not that it appeared. The alert event is sent in every
     * case.
     */
    public void alertError(String error, String config) {
        boolean showedDialog = false;
        Logger2.logError(error, false);
        if(SettingsStore.hasCachedSettings && getSettingsConfig().getInt(config, 1) == 1) {
            // Show an alert dialog only when logging is on and the flag isn't disabled in settings
            if(activity != null) {
                try {
                    activity.runOnUiThread(()-> showAlertDialog(error));
                    showedDialog = true;
                } catch (Exception e) {
                    Logger2.error("GSServices: AlertError: Cannot run ui thread to show alert dialog, exception: "+e.getMessage());
                }
            } else {
                Logger2.error("GSServices: AlertError: Cannot show alert dialog as mActivity is null, call GSServices.Init() earlier before initializing subsystem");
            }
        }
        AdsEvent orig = new AdsEvent("error_alert").addAttribute("error", error).addAttribute("flag", config).addBooleanAttribute("dialog_show_called", showedDialog);
        sendAlertEvent(orig);
    }
    public void onIncomingBonus(String name, String data) {
        for(var item : getServices())
            item.OnIncomingBonus(name, data);
    }
    /**
     * Null is ignored. Services that are not initialized are still added, with a warning. A second
     * service whose runtime class matches an existing one is rejected.
     */
    public final void addService(GameServicesListener service) {
        Logger2.info("GSServices: AddService: "+(service != null?service.toString():null));
        if(service != null) {
            if(!service.IsInitialized())
                Logger2.warning("GSServices: AddService: service we are trying to add isn't initialized, some problems may occur lately");
            synchronized (services) {
                Class<?> actual = service.getClass();
                for (var item : services) {
                    Class<?> other = item.getClass();
                    if(other.equals(actual)) {
                        Logger2.error("GSServices: AddService: service of type '"+other.toString()+"' already exists");
                        return;
                    }
                }
                services.add(service);
                Logger2.info("GSServices: AddService: success");
            }
        }
    }
    /**
     * A missing or empty stored ID is replaced with a random UUID and saved, so later calls return
     * the same value.
     */
    public String getDevId() {
        String devId = getSetting("devid", null);
        if(devId == null || devId.isEmpty()) {
            devId = UUID.randomUUID().toString();
            setSettingString("devid", devId);
        }
        return devId;
    }
    /**
     * Forwarded to current services and recorded, so postConfigureService can replay it to
     * services added later.
     */
    public void onIncentive(JSONObject incentive) {
        for(var item : getServices())
            item.OnInsentive(incentive);
        incentives.add(incentive);
    }
    /**
     * Until settings load, the event is both queued for onSettingsLoaded and passed at once to the
     * stats manager and the services. A FAILED state turns each such event into a reload attempt.
     */
    public final void sendEvent(String eventPrefix, AdsEvent event) {
        event.setEventType(eventPrefix);
        if(state != SettingsStatus.SS_LOADED) {
            synchronized (delayedEvents) {
                Logger2.info("Added delayed event to send later: " + event.eventName);
                delayedEvents.add(event);
            }
            if (state == SettingsStatus.SS_FAILED) {
                state = SettingsStatus.SS_LOADING;
                settingsLoader.reload(false, null);
            }
        }
        StatsManager statMgr = getStatsManager();
        if (statMgr != null) {
            statMgr.sendPrefixedEvent(event);
        }
        for (GameServicesListener item : getServices()) {
            item.IncomingEvent(event);
        }
    }
    /**
     * Returns an existing payment manager unchanged. Otherwise it tries the six payment module
     * classes in the listed order and keeps the first that can be constructed. OnSettingsUpdated
     * is called on the result on every call.
     */
    public PaymentManager createPay() {
        if(nativePay != null) {
            Logger2.warning("GSServices: CreatePay: GSPay is already created, will return it");
        } else {
            nativePay = createNativePay("com.jalnolix.gspayamazon.GSPayAmazon", "GSPayAmazon");
            if(nativePay == null)
                nativePay = createNativePay("com.jalnolix.gspaysamsung.GSPaySamsung", "GSPaySamsung");
            if(nativePay == null)
                nativePay = createNativePay("com.jalnolix.gspayhuawei.GSPayHuawei", "GSPayHuawei");
            if(nativePay == null)
                nativePay = createNativePay("com.jalnolix.gspaygoogle.GSPayGoogle", "GSPayGoogle");
            if(nativePay == null)
                nativePay = createNativePay("com.jalnolix.gspayfacebook.GSPayFacebook", "GSPayFacebook");
            if(nativePay == null)
                nativePay = createNativePay("com.jalnolix.gspaycloud.GSPayCloud", "GSPayCloud");
        }
        if(nativePay == null) {
            Logger2.error("GSServices: CreatePay: GSPay wasn't created (have you forgot to add native pay module in gradle?)");
        } else {
            nativePay.OnSettingsUpdated();
            // Raises the same alert flag initAds uses when this platform's payment manager exists
            // alongside initialised ads.
            if (nativePay.GetName().equals("Amazon") && adsInited)
                alertError("GSServices: CreatePay: GSPay implementation created on Amazon platform while GSAds is also activated (shouldn't be)", "services_check_ads_init_amazon");
        }
        return nativePay;
    }
    /**
     * Forwarded to current services and recorded, so postConfigureService can replay it to
     * services added later.
     */
    public void onIntegrationActive(String integration, JSONObject data) {
        for(var item : getServices())
            item.OnIntegrationActive(integration, data);
        integrations.add(new androidx.core.util.Pair(integration, data));
    }
    public AbTestManager getAbTestManager() { return abTestManager; }
    /**
     * Besides notifying services, it retries a failed settings load and any advertising-ID upload
     * that is still pending.
     */
    public void onInternetAvailable() {
        for (GameServicesListener item : getServices()) {
            item.OnInternetAvailable();
        }
        retryFailedSettings();
        if(isAdvIdChanged()) sendAdvId(dataStore.getAdvertisingId());
    }
    /**
     * A server setting named className followed by "_disabled", equal to 1, blocks creation. The
     * class needs a public constructor that takes GameServices, and any failure returns null.
     */
    public final @Nullable GameServicesListener createService(String className, String debugName) {
        GameServicesListener result = null;
        Logger2.info("GSServices: Trying to create "+debugName);
        try {
            if(settingsConfig.getInt(""+className+"_disabled", 0) != 1) {
                Class<?> kls = Class.forName(className);
                Constructor<?> ctor = kls.getConstructor(GameServices.class);
                Object obj = ctor.newInstance(GameServices.this);
                if (obj instanceof GameServicesListener)
                    result = (GameServicesListener) obj;
                else
                    Logger2.error("GSServices: Can't create " + debugName + " - instance isn't a GI service");
            } else {
                Logger2.warning("GSServices: service '"+className+"' is disabled with server flag");
            }
        } catch (Exception e) {
            Logger2.error("GSServices: Can't create "+debugName+" by reflection: "+e.getMessage());
        }
        if(result != null)
            Logger2.info("GSServices: "+debugName+" created!");
        return result;
    }
    public Activity getActivity() { return activity; }
    /**
     * Retries failed settings before telling services a session started.
     */
    public void onNewSession() {
        retryFailedSettings();
        for (GameServicesListener item : getServices()) {
            item.OnNewSession();
        }
    }
    /**
     * Returns the first public method named "Init", whatever its parameters. Java does not fix the
     * order of getMethods, so overloads would be picked arbitrarily. Returns null for a null
     * service.
     */
    public final Method findInitMethod(GameServicesListener service) {
        if(service != null) {
            Method[] methods = service.getClass().getMethods();
            for (Method method : methods) {
                if (method.getName().equals("Init"))
                    return method;
            }
        }
        return null;
    }
    public LifecycleManager getLifecycle() { return lifecycle; }
    public void onPause(Activity activity) {
        Logger2.info("GSServices: OnPause");
        for (GameServicesListener item : getServices()) {
            item.OnPause(activity);
        }
        activityTracker.onPause(activity);
        statsManager.onPause();
        // Stored in seconds so onResume can compare the gap with AdsSettings.newSessionTime.
        lastPauseTime = System.currentTimeMillis() / 1000;
        PaymentManager payer = getPay(false);
        if(payer != null)
            payer.OnPause();
        lifecycle.onPause();
    }
    /**
     * Class.toString gives "class " followed by the name, so cls must include that prefix, as
     * onServiceActive's check does.
     */
    public final boolean hasServiceOfClass(String cls) {
        for(var item : getServices()) {
            Class<?> other = item.getClass();
            String thisClass = other.toString();
            if(other.toString().compareTo(cls) == 0)
                return true;
        }
        return false;
    }
    public String getAppVersionName() { return appVersionName; }
    /**
     * Forwarded to current services and recorded, so postConfigureService can replay it to
     * services added later.
     */
    public void onPrerollEnabled(String campaign) {
        for(var item : getServices())
            item.OnPrerollEnabled(campaign);
        prerollIds.add(campaign);
    }
    /**
     * The value 0 means none stored; the first call writes the current epoch seconds and returns
     * them.
     */
    public final long ensureInstallTimestamp() {
        long timestamp = getSettingLong("install_timestamp", 0);
        if(timestamp == 0) {
            timestamp = System.currentTimeMillis() / 1000;
            setSettingLong("install_timestamp", timestamp);
        }
        return timestamp;
    }
    public Application getApplication() { return application; }
    /**
     * Only clears the replay lists, so services added afterwards get no stale data. Services
     * already registered are not told.
     */
    public void onReconfigured() {
        Logger2.info("GSServices: OnReconfigured");
        integrations.clear();
        prerollIds.clear();
        incentives.clear();
    }
    /**
     * The ID is always stored. It is uploaded only when a user ID exists and the encoded hash
     * differs from the last successful upload. The hash is saved on success, so isAdvIdChanged
     * stays true until then.
     */
    public final GameServices sendAdvId(String advId) {
        Logger2.info("With ADVID internal: "+advId);
        dataStore.setAdvertisingId(advId);
        if(dataStore.getUserId() == null || dataStore.getUserId().isEmpty()) {
            Logger2.info("Not sending advid now: no user id");
            return this;
        }
        String encoded = Hasher.encode(advId);
        long newAdvid = encoded.hashCode();
        if(newAdvid == getSettingLong("advid_hash", -1)) {
            Logger2.info("No need to send advid - is the same as it was");
            return this;
        }
        String url = AdsSettings.advidUrl + "&app=" + projectId + "&user_id=" + Uri.encode(dataStore.getUserId()) + "&advid=" + encoded;
        new HttpRequest(url).send(true, new HttpCallback() {
            @Override public void onSuccess(String responseBody) { Logger2.info("Advid saved: "+responseBody); setSettingLong("advid_hash", newAdvid); }
            @Override public void onError(String error) { Logger2.info("Advid save error: "+error); }
        });
        return this;
    }
    /**
     * Returns -1 when the monitor is missing (before init) or throws.
     */
    public int getConnectionState() {
        try {
            return connectionMonitor.getState();
        } catch (Exception e) {
            Logger2.error("GSServices: GetConnectionState failed with exception: "+e.getMessage());
            return -1;
        }
    }
    /**
     * A gap longer than AdsSettings.newSessionTime seconds since the last pause starts a new
     * session. For example, a pause at 1,000 and a resume at 1,000 + newSessionTime + 1 qualify.
     * Settings also reload then, unless "reload_settings" is set to something other than 1.
     */
    public void onResume(Activity activity) {
        Logger2.info("GSServices: OnResume");
        for (GameServicesListener item : getServices()) {
            item.OnResume(activity);
        }
        activityTracker.onResume(activity);
        statsManager.onResume();
        long timeNow = System.currentTimeMillis() / 1000;
        if(timeNow - lastPauseTime > AdsSettings.newSessionTime) {
            onNewSession();
            if(settingsConfig.getInt("reload_settings", 1) == 1)
                reloadSettings();
        }
        PaymentManager payer = getPay(false);
        if(payer != null)
            payer.OnResume();
        lifecycle.onResume();
    }
    /**
     * Under the lock the settings loader holds while it applies settings, so the service is
     * either replayed what was applied or gets it through the normal callbacks, never neither.
     */
    private void postConfigureAndAdd(GameServicesListener service) {
        synchronized (this) {
            postConfigureService(service);
            addService(service);
        }
    }
    /**
     * Replays recorded integrations, preroll IDs and incentives, then the settings update, only
     * when settings are loaded. Otherwise the service gets OnSettingsUpdated from onSettingsLoaded
     * once it is registered.
     */
    public final void postConfigureService(GameServicesListener service) {
        Logger2.info("GSServices: PostConfigureService: try service: "+service.toString());
        if(isSettingsLoaded()) {
            Logger2.info("GSServices: PostConfigureService: already inited (settings loaded), so let's post configure");
            for (androidx.core.util.Pair<String, JSONObject> item : integrations) {
                service.OnIntegrationActive(item.first, item.second);
            }
            for (String item : prerollIds) {
                service.OnPrerollEnabled(item);
            }
            for (JSONObject item : incentives) {
                service.OnInsentive(item);
            }
            if (state == SettingsStatus.SS_LOADED) {
                service.OnSettingsUpdated();
            }
        }
    }
    public Context getContext() { return context; }
    /**
     * Only the "CONSENT" tag creates a service, and only if none of that class exists yet. The
     * listener is told on the UI thread, and only when both a new service and a listener exist.
     */
    public void onServiceActive(String tag, JSONObject config) {
        GameServicesListener service = null;
        if(tag.compareTo("CONSENT") == 0) {
            if(!hasServiceOfClass("class com.jalnolix.gsconsent.GSConsent"))
                service = initConsent(activity, config);
            else
                Logger2.info("GSServices: OnServiceActive: for ID '"+tag+"', service is already presented, skip creation");
        }
        Logger2.info("GSServices: OnServiceActive: for ID '"+tag+"' with data '"+config.toString()+"' service created is: "+service);
        if(service != null && listener != null) {
            GameServicesListener serviceRef = service;
            GameServices callerRef = GameServices.this;
            activity.runOnUiThread(()->callerRef.showService(serviceRef));
        }
    }
    /**
     * Assumes listener is set, as onServiceActive checks before posting this.
     */
    public final void showService(GameServicesListener svc) { listener.onServiceInitialized(svc); }
    public Map<String, String> getConversion() { synchronized (lock) { return conversion; } }
    /**
     * Marks the failure before notifying, so retryFailedSettings and sendEvent can restart
     * loading.
     */
    public void onSettingsFailed(String errorMessage) {
        state = SettingsStatus.SS_FAILED;
        for(var item : getServices())
            item.OnSettingsFailed(errorMessage);
        if(settingsCallback != null)
            settingsCallback.OnSettingsFailed(errorMessage);
    }
    /**
     * Needs a live activity and must run on the UI thread, which alertError arranges.
     */
    public final void showAlertDialog(String message) {
        try {
            new AlertDialog.Builder(activity).setTitle("Error").setMessage(message).setCancelable(true).show();
        } catch (Exception e) {
            Logger2.error("GSServices: AlertError: Cannot show alert dialog, exception: "+e.getMessage());
        }
    }
    /**
     * Returns a copy taken under the queue's monitor.
     */
    public List<AdsEvent> getDelayedEvents() { synchronized (delayedEvents) { return new LinkedList<>(delayedEvents); } }
    /**
     * State becomes LOADED first, so events sent from the callbacks below bypass the queue. The
     * stats manager is initialised before the queued events are replayed through it, and the queue
     * is cleared under its monitor. The "time" setting is read as server epoch seconds for the
     * offset.
     */
    public void onSettingsLoaded() {
        state = SettingsStatus.SS_LOADED;
        for(var item : getServices())
            item.OnSettingsUpdated();
        getStatsManager().onInit();
        getStatsManager().onSettingsUpdated();
        synchronized (delayedEvents) {
            for(AdsEvent event : delayedEvents) {
                getStatsManager().sendQueuedEvent(event);
            }
            delayedEvents.clear();
        }
        if(settingsCallback != null)
            settingsCallback.OnSettingsUpdated();
        setServerTime(settingsConfig.getInt("time", 0));
        if(nativePay != null)
            nativePay.OnSettingsUpdated();
        abTestManager.onSettingsUpdated();
    }
    public SessionTracker getTracker() { return sessionTracker; }
    public void onUserUpdated() {
        for(var item : getServices()) {
            item.OnUserUpdated();
        }
    }
    public void sendClientEvent(AdsEvent event) {
        sendEvent(clientEventKey, event);
    }
    /**
     * Reads any named preferences file with a log prefix, and returns defaultValue on failure.
     */
    public long getLocalSettingLong(String prefsKey, String log, String settingKey, long defaultValue) {
        try {
            long result = context.getApplicationContext().getSharedPreferences(prefsKey, Context.MODE_PRIVATE).getLong(settingKey, defaultValue);
            Logger2.info(log+": GetLocalSettingLong ("+prefsKey+"): success: "+settingKey+" = '"+result+"'");
            return result;
        } catch (Exception e) {
            Logger2.info(log+": GetLocalSettingLong ("+prefsKey+"): exception: "+e.getMessage());
        }
        return defaultValue;
    }
    public String getPendingValue() {
        return pendingValue;
    }
    public void sendGameEvent(AdsEvent event) {
        sendEvent(gameEventKey, event);
    }
    public void sendAlertEvent(AdsEvent event) { sendEvent(alertEventKey, event); }
    public String getSetting(String key, String defaultValue) {
        return getLocalSettingString(SettingsStore.trafficKey, "default", key, defaultValue);
    }
    /**
     * Returns true only when the key existed and its removal was applied; a missing key or an
     * exception returns false.
     */
    public boolean removeLocalSetting(String prefsKey, String log, String settingKey) {
        try {
            if(isLocalSettingPresent(prefsKey, log, settingKey)) {
                SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(prefsKey, Context.MODE_PRIVATE).edit();
                editor.remove(settingKey);
                editor.apply();
                Logger2.info(log+": RemoveLocalSetting ("+prefsKey+"): success: "+settingKey);
                return true;
            } else {
                Logger2.info(log+": RemoveLocalSetting ("+prefsKey+"): key isn't present: "+settingKey);
            }
        } catch (Exception e) {
            Logger2.info(log+": RemoveLocalSetting ("+prefsKey+"): exception: "+e.getMessage());
        }
        return false;
    }
    /**
     * Reads any named preferences file with a log prefix, and returns defaultValue on failure.
     */
    public String getLocalSettingString(String prefsKey, String log, String settingKey, String defaultValue) {
        try {
            String result = context.getApplicationContext().getSharedPreferences(prefsKey, Context.MODE_PRIVATE).getString(settingKey, defaultValue);
            Logger2.info(log+": GetLocalSettingString ("+prefsKey+"): success: "+settingKey+" = '"+result+"'");
            return result;
        } catch (Exception e) {
            Logger2.info(log+": GetLocalSettingString ("+prefsKey+"): exception: "+e.getMessage());
        }
        return defaultValue;
    }
    /**
     * Despite its name, this writes with the same encoding as saveEncodedFile with alt false, so
     * readEncodedFile(fileName) reads it back.
     */
    public void saveFile(String fileName, String fileContent) {
        saveEncodedFile(fileName, fileContent, false);
    }
    /**
     * Returns 0 when no activity is set.
     */
    public int getOrientation() { if(activity != null) return activity.getResources().getConfiguration().orientation; else return 0; }
    /**
     * Overwrites the file with a single encoded line; errors are only logged.
     */
    public void saveEncodedFile(String fileName, String fileContent, boolean alt) {
        try {
            File file = GameServices.this.getCacheFile(fileName);
            PrintWriter toFile = new PrintWriter(new FileOutputStream(file, false));
            String encoded;
            if(alt)
                encoded = Hasher.encodeAlt(fileContent);
            else
                encoded = Hasher.encode(fileContent);
            toFile.println(encoded);
            toFile.close();
        } catch (Exception e) {
            Logger2.info("Failed to save encoded file: "+e.getMessage());
        }
    }
    /**
     * Same as getPay, but logs an error when no payment manager exists.
     */
    public PaymentManager requirePay() {
        return getPay(true);
    }
    public void saveLocalSettingLong(String prefsKey, String log, String settingKey, long value) {
        try {
            SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(prefsKey, Context.MODE_PRIVATE).edit();
            editor.putLong(settingKey, value);
            editor.apply();
            Logger2.info(log+": SaveLocalSetting ("+prefsKey+"): success: "+settingKey+" = "+value);
        } catch(Exception e) {
            Logger2.info(log+": SaveLocalSetting ("+prefsKey+"): exception: "+e.getMessage());
        }
    }
    public String getProjectId() {
        return projectId;
    }
    public void saveLocalSettingString(String prefsKey, String log, String settingKey, String value) {
        try {
            SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(prefsKey, Context.MODE_PRIVATE).edit();
            editor.putString(settingKey, value);
            editor.apply();
            Logger2.info(log+": SaveLocalSetting ("+prefsKey+"): success: "+settingKey+" = "+value);
        } catch(Exception e) {
            Logger2.info(log+": SaveLocalSetting ("+prefsKey+"): exception: "+e.getMessage());
        }
    }
    public String getSdkVersion() {
        return sdkVersion;
    }
    /**
     * Device epoch seconds shifted by the offset from the last setServerTime.
     */
    public long getServerTime() { return (System.currentTimeMillis()/1000) + serverTimeOffset; }
}
