/*
 * Connects a host app to a set of optional modules that are found by reflection, and to a settings
 * loader, stats and the user profile. The host constructs one object, calls Init with an Activity,
 * and then forwards lifecycle calls and user data, which are passed on to every registered
 * service. Each module is built from its class name, its public Init is invoked, and buffered
 * integration, preroll and incentive events are replayed to it before it is registered once per
 * class. A LOADING/LOADED/FAILED settings state decides whether events are queued and whether a
 * reload is retried. Shared preferences, cache files and a server time offset are kept here too.
 */
package com.elravo.giservices;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.util.Pair;

import com.elravo.giservices.billing.GIPay;
import com.elravo.giservices.billing.GIPurchaseValidator;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.settings.GISettings;
import com.elravo.giservices.settings.GISettingsListener;
import com.elravo.giservices.settings.SettingsLoader;
import com.elravo.giservices.stats.AdsEvent;
import com.elravo.giservices.stats.Stats;
import com.elravo.giservices.stats.StatsSender;
import com.elravo.giservices.utils.ConnectionChecker;
import com.elravo.giservices.utils.GIDownloadQueue;
import com.elravo.giservices.utils.GIHTTPHelper;
import com.elravo.giservices.utils.GILogger;
import com.elravo.giservices.utils.GIUtils;
import com.elravo.giservices.utils.LifecycleHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a single live hub. The constructor and Init both refuse to run while the static instance
 * is set, and OnDestroy clears it.
 */
public class GIServices {

    /**
     * Set only by Init, not by the constructor, and reset to null by OnDestroy. GetInstance
     * returns null before Init and after OnDestroy.
     */
    static private GIServices instance = null;
    static public GIServices GetInstance() { return instance; }

    static public void SetLogging(boolean dbg) { GISettings.mDebugLogging = dbg; }
    static public void SetServer(String address) {

        AdsSettings.BASE_URL = address;
        AdsSettings.FYBER_BID_URL = AdsSettings.BASE_URL + "external?provider=fyber&store=gp&key=API_KEY_PLACEHOLDER&";
        AdsSettings.GI_BID_URL = AdsSettings.BASE_URL + "internal?key=API_KEY_PLACEHOLDER&store=gp&promo=1&";
        AdsSettings.GI_VIDEO_URL = AdsSettings.BASE_URL + "get_video?key=API_KEY_PLACEHOLDER&";
        AdsSettings.ADCOLONY_BID_URL = AdsSettings.BASE_URL + "external?provider=adcolony&store=gp&key=API_KEY_PLACEHOLDER&";
        AdsSettings.VUNGLE_BID_URL = AdsSettings.BASE_URL + "external?provider=vungle&store=gp&key=API_KEY_PLACEHOLDER&";
        AdsSettings.HYPRMX_BID_URL = AdsSettings.BASE_URL + "external?provider=hyprmx&store=gp&key=API_KEY_PLACEHOLDER&";
        AdsSettings.UNITY_BID_URL = AdsSettings.BASE_URL + "external?provider=unity&store=gp&key=API_KEY_PLACEHOLDER&";
        AdsSettings.MOPUB_BID_URL = AdsSettings.BASE_URL + "external?provider=mopub&store=gp&key=API_KEY_PLACEHOLDER&";

        AdsSettings.GI_SETTINGS_URL = AdsSettings.BASE_URL + "config?key=API_KEY_PLACEHOLDER&";
        AdsSettings.CONVERSION_URL = AdsSettings.BASE_URL + "conversion?key=API_KEY_PLACEHOLDER&";
        AdsSettings.CONFIRM_URL = AdsSettings.BASE_URL + "impression?key=API_KEY_PLACEHOLDER&";
        AdsSettings.BONUS_URL = AdsSettings.BASE_URL + "bonus?key=API_KEY_PLACEHOLDER&";
    }
    /**
     * Only the exact value "v4" switches the server. Any other value leaves the URLs unchanged,
     * and null throws from equals.
     */
    static public void SetApiVersion(String address) {
        if (address.equals("v4"))
            SetServer("https://ads-api.example/v4/");
    }

    /**
     * These single-letter prefixes are stamped on events by recordPrefixedEvent, one per Record*
     * entry point.
     */
    final public String mEventPrefixCustom = "a";
    final public String mEventPrefixGame = "g";
    final public String mEventPrefixDWH = "d";

    private Application mApplication = null;
    private Context mContext;
    private String mProjectID;
    private String mSDKVersion;

    /**
     * Package-visible and set by Init. AlertError needs it to run a dialog on the UI thread.
     */
    Activity mActivity = null;

    private ConnectionChecker mConnectionChecker = null;

    private GISettings mSettings;

    private Stats mStats;

    private GIPurchaseValidator mPurchaseValidator;

    private User mUser;

    private GIDownloadQueue mDownloadQueue;

    private boolean mLoadingEnabled;
    private SettingsLoader mSettingsLoader;

    /**
     * Stores whatever SetLastNetwork was last given, and is empty until then.
     */
    private String mLastNetwork = "";

    /**
     * Epoch seconds of the last OnPause. Init sets it to 0, so the first OnResume sees a gap equal
     * to the whole current epoch-seconds count and starts a new session.
     */
    private long mLastPauseTime;

    /**
     * Server seconds minus local seconds, set by SetServerTime and added to the local clock by
     * GetServerTime.
     */
    protected long mServerTimeDiff = 0;

    private LifecycleHelper mLifecycleHelper;

    private List<GIService> mServices;

    private GIPay mPay = null;

    private GIServicesListener mListener = null;
    /**
     * Replays any campaign, conversion data or attribution data that arrived before the listener
     * was set, so a listener attached late still receives them.
     */
    public void SetListener(GIServicesListener listener) {
        mListener = listener;

        if (mCampaign != null)
            mListener.OnCampaignLoaded(mCampaign);

        if (mConversionData != null)
            mListener.OnInstallConversionDataLoaded(mConversionData);

        if (mAttributionData != null)
            mListener.OnAppOpenAttribution(mAttributionData);
    }

    /**
     * Cached so that SetListener can replay it. It is the empty string when the conversion data
     * has no campaign key.
     */
    private String mCampaign = null;

    /**
     * Never left null once WithConversion has run, because a null map is replaced with an empty
     * one.
     */
    private Map<String, String> mConversionData = null;

    private Map<String, String> mAttributionData = null;

    /**
     * These three lists record broadcasts so that postConfigureService can replay them to services
     * added later. OnReconfigured empties them.
     */
    private List<Pair<String, JSONObject>> mIntegrationActiveEvents = new LinkedList<Pair<String, JSONObject>>();

    private List<String> mPrerollEvents = new LinkedList<String>();
    private List<JSONObject> mInsentiveEvents = new LinkedList<JSONObject>();

    private GISettingsListener mSettingsListener;

    /**
     * Events recorded while settings are not loaded. Access is synchronized on the list itself,
     * and OnSettingsUpdated flushes and clears it.
     */
    private List<AdsEvent> mDelayedEvents;

    enum SettingsState {
        SS_LOADED,
        SS_FAILED, // failed to load settings
        SS_LOADING
    }

    /**
     * Null until Init sets SS_LOADING. Before Init, therefore, IsInited is false and TryToInit
     * does nothing.
     */
    private SettingsState mSettingsState;

    /**
     * Set at the start of InitAds, before the module is created, so even a failed attempt blocks a
     * second call. OnDestroy resets it.
     */
    private boolean mAdsInited = false;

    /**
     * Throws if a hub is already live, but leaves the instance unset; Init publishes it. mContext
     * must be set before LoadFile, which reads the SDK version asset through it.
     */
    public GIServices(Application application, String projectID) throws Exception {
        if (instance != null) {
            GILogger.d("GISERVICES already inited");
            throw new Exception("Already inited");
        }

        GILogger.d("Creating GISERVICES");
        // The User receives this hub, so it is built first; the later setters all delegate to it.
        mUser = new User(this);

        mApplication = application;

        mContext = mApplication.getApplicationContext();

        mDelayedEvents = new LinkedList<AdsEvent>();

        mProjectID = projectID;
        mServices = new LinkedList<GIService>();
        mSettingsListener = null;
        mSettings = new GISettings(this);
        mStats = new Stats(this);
        mPurchaseValidator = null;

        // LoadFile appends a newline after every line, and returns an empty string if the asset is
        // missing.
        mSDKVersion = LoadFile("gigs/v.json");

        // stores the install time on first launch
        getInstallTimestamp();
    }

    /**
     * Replays buffered integration, preroll and incentive events, in that order, and then a
     * settings update, to a service that has just been initialised. If settings are not loaded
     * yet, nothing is replayed here, and the service receives only broadcasts made after it is
     * registered.
     */
    private void postConfigureService(GIService service) {
        GILogger.d("GIServices: PostConfigureService: try service: " + service.toString());

        if (IsInited()) {
            GILogger.d("GIServices: PostConfigureService: already inited (settings loaded), so let's post configure");
            for (Pair<String, JSONObject> pair : mIntegrationActiveEvents)
                service.OnIntegrationActive(pair.first, pair.second);

            for (String event : mPrerollEvents)
                service.OnPrerollEnabled(event);

            for (JSONObject event : mInsentiveEvents)
                service.OnInsentive(event);

            if (mSettingsState == SettingsState.SS_LOADED)
                service.OnSettingsUpdated();
        }
    }

    /**
     * Keeps at most one service per exact runtime class. A second instance of the same class is
     * logged and dropped, and null is ignored. The lock on mServices matches the one GetServices
     * takes when it copies the list.
     */
    private void addService(GIService service) {
        GILogger.d("GIServices: AddService: " + (service != null ? service.toString() : null));
        if (service != null) {
            synchronized (mServices) {
                // The match is exact class equality, so a subclass and its parent count as
                // different services.
                Class newServiceClass = service.getClass();
                for (GIService serv : mServices) {
                    Class servClass = serv.getClass();
                    if (servClass.equals(newServiceClass)) {
                        GILogger.e("GIServices: AddService: service of type '" + servClass.toString() + "' already exists");
                        return;
                    }
                }
                mServices.add(service);
                GILogger.d("GIServices: AddService: success");
            }
        }
    }

    /**
     * The class must have a public constructor that takes a GIServices. A class that is missing,
     * fails to construct or is not a GIService gives null with an error log.
     */
    private GIService createService(String className, String debugName) {
        GILogger.d("GIServices: Trying to create " + debugName);

        try {
            Object object = Class.forName(className).getConstructor(GIServices.class).newInstance(this);
            if (object instanceof GIService) {
                GIService service = (GIService) object;
                GILogger.d("GIServices: " + debugName + " created!");
                return service;
            }
            GILogger.e("GIServices: Can't create " + debugName + " - instance isn't a GI service");
        } catch (Exception e) {
            GILogger.e("GIServices: Can't create " + debugName + " by reflection: " + e.getMessage());
        }
        return null;
    }

    /**
     * Picks the first public method named "Init", whatever its parameters and including inherited
     * ones, and invokes it with (project id, activity). Any failure in that invoke, including when
     * no service or Init was found, is only logged, and the service is left unregistered. The
     * return value can still be a non-null object that never joined the service list.
     */
    public GIService InitGameplay(Activity activity) {

        GIService service = createService("com.elravo.gigameplay.GIGameplay", "GIGameplay");

        Method initMethod = null;
        if (service != null) {
            Class c = service.getClass();
            Method[] methods = c.getMethods();
            for (Method m : methods) {
                if (m.getName().equals("Init")) {
                    initMethod = m;
                    break;
                }
            }
        }
        try {
            initMethod.invoke(service, mProjectID, activity);
            postConfigureService(service);
            addService(service); // only add the service if we managed to init it
        } catch (Exception e2) {
            GILogger.e("GIServices: Can't init GIGameplay: " + e2.getMessage());
        }

        return service;
    }

    /**
     * Throws when called a second time. When the Amazon pay module is active, AlertError only
     * warns and initialisation continues. Init is invoked with (activity, project id), the reverse
     * of InitGameplay's argument order.
     */
    public GIService InitAds(Activity activity) throws Exception {

        if (mAdsInited) {
            throw new Exception("Ads already inited");
        }

        // IsPayActive is false until CreatePay has built a module, so this check depends on
        // CreatePay being called first.
        if (IsPayActive("Amazon")) {
            AlertError("GIServices: InitAds: trying to init Ads while they are closed for Amazon platform for now", "services_check_ads_init_amazon");
        }

        mAdsInited = true;

        GIService service = createService("com.elravo.giads.GIAds", "GIAds");

        Method initMethod = null;
        if (service != null) {
            Class c = service.getClass();
            Method[] methods = c.getMethods();
            for (Method m : methods) {
                if (m.getName().equals("Init")) {
                    initMethod = m;
                    break;
                }
            }
        }

        try {
            initMethod.invoke(service, activity, mProjectID);
            postConfigureService(service);
            addService(service); // only add the service if we managed to init it
        } catch (Exception e2) {
            GILogger.e("GIServices: Can't init GIAds: " + e2.getMessage());
        }

        return service;
    }

    /**
     * Init receives the game id and key, with no Activity. Failure handling is the same as in the
     * other Init* methods.
     */
    public GIService InitD2D(String gameID, String key) {

        GIService service = createService("com.elravo.gid2d.GID2DService", "GID2DService");

        Method initMethod = null;
        if (service != null) {
            Class c = service.getClass();
            Method[] methods = c.getMethods();
            for (Method m : methods) {
                if (m.getName().equals("Init")) {
                    initMethod = m;
                    break;
                }
            }
        }
        try {
            initMethod.invoke(service, gameID, key);
            postConfigureService(service);
            addService(service); // only add the service if we managed to init it
        } catch (Exception e2) {
            GILogger.e("GIServices: Can't init GID2DService: " + e2.getMessage());
        }

        return service;
    }

    /**
     * Init receives only the activity. A failed invoke is logged and the service stays
     * unregistered.
     */
    public GIService InitDPricing(Activity activity) {

        GIService service = createService("com.elravo.gidpricing.GIDPricing", "GIDPricing");

        Method initMethod = null;
        if (service != null) {
            Class c = service.getClass();
            Method[] methods = c.getMethods();
            for (Method m : methods) {
                if (m.getName().equals("Init")) {
                    initMethod = m;
                    break;
                }
            }
        }
        try {
            initMethod.invoke(service, activity);
            postConfigureService(service);
            addService(service); // only add the service if we managed to init it
        } catch (Exception e2) {
            GILogger.e("GIServices: Can't init GIDPricing: " + e2.getMessage());
        }

        return service;
    }

    /**
     * Init receives the app name and version strings, in that order.
     */
    public GIService InitTraf(String appName, String appVersion) {

        GIService service = createService("com.elravo.gitraf.GITraf", "GITraf");

        Method initMethod = null;
        if (service != null) {
            Class c = service.getClass();
            Method[] methods = c.getMethods();
            for (Method m : methods) {
                if (m.getName().equals("Init")) {
                    initMethod = m;
                    break;
                }
            }
        }

        try {
            initMethod.invoke(service, appName, appVersion);
            postConfigureService(service);
            addService(service); // only add the service if we managed to init it
        } catch (Exception e2) {
            GILogger.e("GIServices: Can't init GITraf: " + e2.getMessage());
        }

        return service;
    }

    /**
     * Init receives the Application passed in here, not the one given to the constructor.
     */
    public GIService InitNoTraf(Application application) {

        GIService service = createService("com.elravo.ginotraf.GINoTraf", "GINoTraf");

        Method initMethod = null;
        if (service != null) {
            Class c = service.getClass();
            Method[] methods = c.getMethods();
            for (Method m : methods) {
                if (m.getName().equals("Init")) {
                    initMethod = m;
                    break;
                }
            }
        }

        try {
            initMethod.invoke(service, application);
            postConfigureService(service);
            addService(service); // only add the service if we managed to init it
        } catch (Exception e2) {
            GILogger.e("GIServices: Can't init GINoTraf: " + e2.getMessage());
        }

        return service;
    }

    /**
     * Init receives only the activity. Failure handling is the same as in the other Init* methods.
     */
    public GIService InitWebview(Activity activity) {

        GIService service = createService("com.elravo.giwebview.GIWebViewService", "GIWebView");

        Method initMethod = null;
        if (service != null) {
            Class c = service.getClass();
            Method[] methods = c.getMethods();
            for (Method m : methods) {
                if (m.getName().equals("Init")) {
                    initMethod = m;
                    break;
                }
            }
        }

        try {
            initMethod.invoke(service, activity);
            postConfigureService(service);
            addService(service); // only add the service if we managed to init it
        } catch (Exception e2) {
            GILogger.e("GIServices: Can't init GIWebView: " + e2.getMessage());
        }

        return service;
    }

    /**
     * Init receives the activity's application context rather than the activity itself.
     */
    public GIService InitNotifications(Activity activity) {
        GIService service = createService("com.elravo.ginotifications.GINotifications", "GINotifications");

        Method initMethod = null;
        if (service != null) {
            Class c = service.getClass();
            Method[] methods = c.getMethods();
            for (Method m : methods) {
                if (m.getName().equals("Init")) {
                    initMethod = m;
                    break;
                }
            }
        }

        try {
            initMethod.invoke(service, activity.getApplicationContext());
            postConfigureService(service);
            addService(service); // only add the service if we managed to init it
        } catch (Exception e2) {
            GILogger.e("GIServices: Can't init GINotifications: " + e2.getMessage());
        }

        return service;
    }

    /**
     * The AWS sender needs "app" and "key" strings in the object, and getString throws
     * JSONException if either is missing. Names other than the two sender constants are ignored.
     */
    public void OnAnalyticsActive(String analytics, JSONObject object) throws JSONException {
        if (analytics.equals(Stats.SENDER_AWS)) {
            GetStats().ActivateAWSSender(mContext.getApplicationContext(), object.getString("app"), object.getString("key"), false);
        } else if (analytics.equals(Stats.SENDER_FIREBASE)) {
            GetStats().ActivateFirebaseSender(false);
        }
    }

    /**
     * Each of these three broadcasts reaches the current services first and is then stored, so
     * that services registered later receive it from postConfigureService.
     */
    public void OnPrerollEnabled(String placement) {
        for (GIService service : GetServices())
            service.OnPrerollEnabled(placement);
        mPrerollEvents.add(placement);
    }

    public void OnInsentive(JSONObject object) {
        for (GIService service : GetServices())
            service.OnInsentive(object);
        mInsentiveEvents.add(object);
    }

    public void OnIntegrationActive(String integration, JSONObject object) {
        for (GIService service : GetServices())
            service.OnIntegrationActive(integration, object);
        mIntegrationActiveEvents.add(new Pair<String, JSONObject>(integration, object));
    }

    public Stats GetStats() {
        return mStats;
    }

    public GISettings GetSettings() {
        return mSettings;
    }

    public GIPurchaseValidator GetPurchaseValidator() {
        return mPurchaseValidator;
    }

    public Activity GetActivity() {
        return mActivity;
    }

    public Context GetContext() {
        return mContext;
    }

    public String GetProjectID() {
        return mProjectID;
    }

    public String GetSDKVersion() {
        return mSDKVersion;
    }

    public Application GetApplication() {
        return mApplication;
    }

    public User GetUser() {return mUser; }

    public GIDownloadQueue GetDownloadQueue() { return mDownloadQueue; }
    /**
     * Adds the stored offset to local epoch seconds. If the server reported 1060 when the local
     * clock read 1000, the offset is 60, and a later local reading of 1200 returns 1260.
     */
    public long GetServerTime() {
        return (System.currentTimeMillis() / 1000) + mServerTimeDiff;
    }

    public String GetLastNetwork() { return mLastNetwork; }

    public String GetServerCountry() { return mUser.GetServerCountry(); }
    public boolean GetServerOrganic() { return mUser.GetServerOrganic(); }

    /**
     * Services hear about the connection first. Then a failed settings load is retried, and an
     * ADVID whose hash differs from the stored one is resent.
     */
    public void OnInternetAvailable() {
        for (GIService service : GetServices())
            service.OnInternetAvailable();
        TryToInit(); // requires internet
        if (IsADVIDPending())
            WithADVID(mUser.GetADVID());
    }

    /**
     * Returns -1 when getState throws, which includes the case where the checker is null because
     * Init has not run.
     */
    public int GetConnectionState() {
        int result = -1;
        try {
            result = mConnectionChecker.getState();
        } catch (Exception e) {
            GILogger.e("GIServices: GetConnectionState failed with exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Only reports whether Init has created the checker, not the current network state.
     */
    public boolean IsConnectionActive() {
        return mConnectionChecker != null;
    }

    /**
     * Every preference helper uses the same private TRAF_FILENAME file. Any exception, including a
     * null context after OnDestroy, gives the default value.
     */
    public String GetSettingString(String name, String defaultValue) {
        try {
            return mContext.getSharedPreferences(GISettings.TRAF_FILENAME, Context.MODE_PRIVATE).getString(name, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public long GetSettingLong(String name, long defaultValue) {
        try {
            return mContext.getSharedPreferences(GISettings.TRAF_FILENAME, Context.MODE_PRIVATE).getLong(name, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * apply() writes asynchronously. Failures, such as a null context after OnDestroy, are
     * silently dropped.
     */
    public void SetSetting(String name, long value) {
        try {
            SharedPreferences.Editor editor = mContext.getSharedPreferences(GISettings.TRAF_FILENAME, Context.MODE_PRIVATE).edit();
            editor.putLong(name, value);
            editor.apply();
        } catch (Exception e) {}
    }

    public void SetSetting(String name, String value) {
        try {
            SharedPreferences.Editor editor = mContext.getSharedPreferences(GISettings.TRAF_FILENAME, Context.MODE_PRIVATE).edit();
            editor.putString(name, value);
            editor.apply();
        } catch (Exception e) {}
    }

    /**
     * Tries the Amazon module first and falls back to Samsung, so the first module found on the
     * classpath wins. Later calls return the same instance. Creating the Amazon module while ads
     * are already initialised raises an alert.
     */
    public GIPay CreatePay() {
        if (mPay != null)
            GILogger.e("GIServices: CreatePay: GIPay is already created, will return it");
        else {
            mPay = createNativePay("com.elravo.gipayamazon.GIPayAmazon", "GIPayAmazon");
            if (mPay == null)
                mPay = createNativePay("com.elravo.gipaysamsung.GIPaySamsung", "GIPaySamsung");
        }
        if (mPay == null)
            GILogger.e("GIServices: CreatePay: GIPay wasn't created (have you forgot to add native pay module in gradle?)");
        else if (mPay.GetName().equals("Amazon") && mAdsInited)
            AlertError("GIServices: CreatePay: GIPay implementation created on Amazon platform while GIAds is also activated (shouldn't be)", "services_check_ads_init_amazon");
        return mPay;
    }

    public GIPay GetPay() {
        return getPayOrNull(true);
    }

    /**
     * False when no pay module exists. Otherwise it compares the exact name string reported by the
     * module.
     */
    public boolean IsPayActive(String name) {
        GIPay pay = getPayOrNull(false);
        if (pay == null)
            return false;
        return pay.GetName().equals(name);
    }

    /**
     * Returns a copy taken under the lock. Broadcast loops iterate the copy without holding the
     * lock, so services added during a broadcast do not disturb it and only receive later calls.
     */
    public List<GIService> GetServices() {
        LinkedList<GIService> result = new LinkedList<GIService>();
        synchronized (mServices) {
            for (GIService service : mServices) {
                result.add(service);
            }
        }
        return result;
    }

    public void OnIncomingBonus(String bonusName, String bonusData) {
        for (GIService service : GetServices())
            service.OnIncomingBonus(bonusName, bonusData);
    }

    /**
     * A missing class is logged at debug level rather than as an error, because CreatePay probes
     * modules that may be absent.
     */
    private GIPay createNativePay(String className, String debugName) {
        GILogger.d("GIServices: Trying to create native pay " + debugName);
        GIPay pay = null;
        try {
            Object object = Class.forName(className).getConstructor(GIServices.class).newInstance(this);
            if (object instanceof GIPay) {
                pay = (GIPay) object;
            } else {
                GILogger.e("GIServices: Can't create native pay " + debugName + " - instance isn't a GIPay");
            }
        } catch (Exception e) {
            GILogger.d("GIServices: Can't create native pay " + debugName + " by reflection, exception: " + e.getMessage());
        }
        if (pay != null) {
            GILogger.d("GIServices: native pay " + debugName + " created!");
        }

        return pay;
    }

    private GIPay getPayOrNull(boolean complain) {
        if (mPay == null && complain)
            GILogger.e("GIServices: GetPay: GIPay is null (have you forgot to call CreatePay()?)");
        return mPay;
    }

    /**
     * A stored value of 0 means not set yet. The first call stores the current epoch seconds, and
     * later calls return that value.
     */
    private long getInstallTimestamp() {
        long installTimestamp = GetSettingLong("install_timestamp", 0);
        if (installTimestamp == 0) {
            installTimestamp = System.currentTimeMillis() / 1000;
            SetSetting("install_timestamp", installTimestamp);
        }
        return installTimestamp;
    }

    /**
     * True only when the current time is strictly after install and less than the given number of
     * seconds from it. With install at 100, a current time of 150 and a limit of 60, 50 < 60 gives
     * true. At 100 itself the result is false, and a limit of 0 or less never passes.
     */
    public boolean IsFreshInstall(long seconds) {
        long installTimestamp = getInstallTimestamp();
        long currentTime = System.currentTimeMillis() / 1000;

        if (currentTime > installTimestamp)
            if (currentTime - installTimestamp < seconds)
                return true;

        return false;
    }

    /**
     * A random UUID is created once and persisted. A missing or empty stored value causes a new
     * one to be generated.
     */
    public String CreateOrLoadDevID() {
        String devid = GetSettingString("devid", null);
        if (devid == null || devid.isEmpty()) {
            devid = UUID.randomUUID().toString();
            SetSetting("devid", devid);
        }
        return devid;
    }

    public void OnCreate() {
        GILogger.d("GIServices: OnCreate");
        mStats.OnCreate();
    }

    /**
     * Empties the replay buffers, so services added afterwards do not receive integration, preroll
     * or incentive events from before the reconfiguration.
     */
    public void OnReconfigured() {
        GILogger.d("GIServices: OnReconfigured");
        mIntegrationActiveEvents.clear();
        mPrerollEvents.clear();
        mInsentiveEvents.clear();
    }

    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        for (GIService service : GetServices())
            service.OnActivityResult(requestCode, resultCode, data);
    }

    /**
     * mLifecycleHelper exists only after Init, so this must not be called earlier. The pause time
     * recorded here is what OnResume compares against.
     */
    public void OnPause(Activity activity) {
        GILogger.d("GIServices: OnPause");
        for (GIService service : GetServices())
            service.OnPause(activity);
        mLifecycleHelper.onPause(activity);
        mStats.OnPause();

        mLastPauseTime = System.currentTimeMillis() / 1000;

        GIPay pay = getPayOrNull(false);
        if (pay != null)
            pay.OnPause();
    }

    /**
     * A gap strictly greater than NEW_SESSION_TIME seconds starts a new session. Settings are then
     * reloaded unless the "reload_settings" setting holds a value other than 1.
     */
    public void OnResume(Activity activity) {
        GILogger.d("GIServices: OnResume");

        for (GIService service : GetServices())
            service.OnResume(activity);
        mLifecycleHelper.onResume(activity);
        mStats.OnResume();

        long currentTime = System.currentTimeMillis() / 1000;
        if (currentTime - mLastPauseTime > AdsSettings.NEW_SESSION_TIME) {
            OnNewSession();

            if (mSettings.GetSettingInt("reload_settings", 1) == 1)
                UpdateSettings();

        }

        GIPay pay = getPayOrNull(false);
        if (pay != null)
            pay.OnResume();
    }

    /**
     * Retries a failed settings load before telling services about the new session.
     */
    public void OnNewSession() {
        TryToInit(); // requires internet
        for (GIService service : GetServices())
            service.OnNewSession();
    }

    /**
     * Clears the services, the context, the ads flag and the static instance, so a fresh hub can
     * be constructed and inited. Other fields remain set. With a null context, the preference
     * helpers fall back to their defaults.
     */
    public void OnDestroy() {
        GILogger.d("GIServices: OnDestroy");

        synchronized (mServices) {
            mServices.clear();
        }

        mContext = null;

        mAdsInited = false;

        instance = null;
    }

    /**
     * True only after settings loaded successfully; Init alone does not make it true.
     */
    public boolean IsInited() {
        return mSettingsState == SettingsState.SS_LOADED;
    }

    public void TryToInit() { // called when connection appears or on new session
        // if settings were loading (initial load was happening) - let it work
        // if we failed before - try again
        // if we inited already, no need to init (settings updated)

        if (mSettingsState == SettingsState.SS_FAILED) {
            // Switching to LOADING before the load starts means repeated triggers do not start
            // more loads until this one succeeds or fails.
            mSettingsState = SettingsState.SS_LOADING;
            mSettingsLoader.load(false, null);
        }
    }

    /**
     * Leaves the settings state unchanged and hands the current settings listener to the loader.
     * It needs Init to have created the loader.
     */
    public void UpdateSettings() {

        GILogger.d("Update settings");

        mSettingsLoader.load(true, mSettingsListener);
    }

    /**
     * The instance is published before anything else. A second Init throws, even though the
     * constructor's check has already passed.
     */
    public GIServices Init(Activity activity) throws Exception {

        GILogger.d("Initing GISERVICES");

        if (instance != null) {
            GILogger.d("GISERVICES already inited");
            throw new Exception("Already inited");
        }

        instance = this;
        mActivity = activity;
        // Replaces the context taken from the Application in the constructor with the activity's
        // application context.
        mContext = activity.getApplicationContext();

        mConnectionChecker = new ConnectionChecker(activity.getApplicationContext(), this);
        mLifecycleHelper = new LifecycleHelper(this);

        mLoadingEnabled = true;

        mDownloadQueue = new GIDownloadQueue();

        // Until the loader reports back, recorded events are queued and postConfigureService
        // replays nothing.
        mSettingsState = SettingsState.SS_LOADING;

        mSettingsLoader = new SettingsLoader(this, mProjectID);

        mLastPauseTime = 0;

        String version = "";
        try {
            version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // This is only used for the log line below. A lookup failure does not stop Init.
            version = "cannot get (exception: " + e.getMessage();
        }

        GILogger.d("GISERVICES inited, app version: " + version + ", SDKVersion: " + GetSDKVersion());

        return this;
    }

    /**
     * The state becomes LOADED before the fan-out, so events recorded from inside these callbacks
     * are sent directly instead of being queued. Stats are updated before the delayed events are
     * flushed through SendQueued. Finally, the "time" setting, in seconds, resets the server time
     * offset.
     */
    public void OnSettingsUpdated() {

        mSettingsState = SettingsState.SS_LOADED;

        for (GIService service : GetServices())
            service.OnSettingsUpdated();

        GetStats().OnSettingsUpdated();
        synchronized (mDelayedEvents) {
            for (AdsEvent event : mDelayedEvents) {
                GetStats().SendQueued(event);
            }
            mDelayedEvents.clear();
        }
        if (mSettingsListener != null)
            mSettingsListener.OnSettingsUpdated();

        SetServerTime(mSettings.GetSettingInt("time", 0));
    }

    /**
     * Moving to FAILED allows TryToInit, a new session, a restored connection or the next recorded
     * event to start another load.
     */
    public void OnSettingsFailed(String reason) {
        mSettingsState = SettingsState.SS_FAILED;

        for (GIService service : GetServices())
            service.OnSettingsFailed(reason);

        if (mSettingsListener != null)
            mSettingsListener.OnSettingsFailed(reason);
    }

    public void OnUserUpdated() {
        for (GIService service : GetServices())
            service.OnUserUpdated();
    }

    /**
     * The ADVID is stored even when it is not sent. It is sent only once a user id exists and the
     * hashCode of its encoded form differs from the stored "advid_hash", whose default is -1.
     * WithUser and OnInternetAvailable call this again when that condition holds.
     */
    public GIServices WithADVID(String advid) {
        GILogger.d("With ADVID: " + advid);
        mUser.SetADVID(advid);
        GILogger.d("With WithADVID: " + advid);
        if (mUser.GetUserID() == null || mUser.GetUserID().isEmpty()) {
            GILogger.d("Not sending advid now: no user id");
            return this;
        }
        String hash = GIUtils.Encode(advid);
        long hashCode = hash.hashCode();
        if (hashCode == GetSettingLong("advid_hash", -1)) {
            GILogger.d("No need to send advid - is the same as it was");
            return this;
        }
        // The URL carries the encoded form of the ADVID. AdvidCallback receives the hashCode that
        // was compared.
        String url = AdsSettings.ADVID_URL + "&app=" + mProjectID + "&user_id=" + mUser.GetUserID() + "&advid=" + hash;

        GIHTTPHelper request = new GIHTTPHelper(url);
        request.MakeRequest(true, new AdvidCallback(this, hashCode));
        return this;
    }

    /**
     * The campaign comes from "campaign", else "fb_campaign_name", else an empty string. The try
     * blocks absorb a null map, which is then handled as an empty map.
     */
    public GIServices WithConversion(final Map<String, String> data) {
        String camp = null;
        try {
            camp = data.get("campaign");
        } catch (Exception e) {
        }
        if (camp == null)
            try {
                camp = data.get("fb_campaign_name");
            } catch (Exception e) {
            }
        if (camp == null)
            camp = "";

        // The listener hears about the campaign before the conversion data.
        mCampaign = camp;
        if (mListener != null)
            mListener.OnCampaignLoaded(mCampaign);

        // A null map becomes an empty one, so the listener and the JSON step below always get a
        // map.
        mConversionData = data;
        if (mConversionData == null)
            mConversionData = new HashMap<String, String>();
        if (mListener != null)
            mListener.OnInstallConversionDataLoaded(mConversionData);

        GILogger.d("With WithConversion: " + mConversionData.size());
        // Deduplication uses the hashCode of the encoded JSON text, compared with the stored
        // "conversion_hash", whose default is -1. Data whose encoding matches the stored hash is
        // not sent again.
        JSONObject json = new JSONObject(mConversionData);
        GILogger.d("JSON: " + json);
        String hash = GIUtils.Encode(json.toString());
        long hashCode = hash.hashCode();
        if (hashCode == GetSettingLong("conversion_hash", -1)) {
            GILogger.d("No need to send conversion - is the same as it was");
            return this;
        }
        String url = AdsSettings.CONVERSION_URL + "&app=" + mProjectID + "&afid=" + mUser.GetAFID() + "&c=" + hash;

        GIHTTPHelper request = new GIHTTPHelper(url);
        request.MakeRequest(true, new ConversionCallback(this, hashCode));
        return this;
    }

    /**
     * Each user setter from here to WithServerData updates the User. Only some of them also
     * forward the value to the registered services, and only WithAFID and WithUser also update
     * stats.
     */
    public GIServices WithOrganic(boolean organic) {
        GILogger.d("With organic: " + organic);
        mUser.SetUserOrganic(organic);
        for (GIService service : GetServices()) service.SetUserOrganic(organic);
        return this;
    }

    public GIServices WithCountry(String countryCode) {
        GILogger.d("With country: " + countryCode);
        mUser.SetUserCountry(countryCode);
        for (GIService service : GetServices()) service.SetUserCountry(countryCode);
        return this;
    }

    public GIServices WithAFID(String afid) {
        GILogger.d("With AFID: " + afid);
        GetStats().SetAFID(afid);
        mUser.SetAFID(afid);
        for (GIService service : GetServices())
            service.SetAFID(afid);
        return this;
    }

    public GIServices WithSender(StatsSender sender) {
        GILogger.d("With stats sender: " + sender);
        GetStats().WithSender(sender);
        return this;
    }

    /**
     * Setting a user id can unblock an ADVID that WithADVID held back for lack of one.
     */
    public GIServices WithUser(String userID) {
        GILogger.d("With user: " + userID);
        mUser.SetUserID(userID);
        GetStats().SetUserID(userID);
        for (GIService service : GetServices())
            service.SetUserID(userID);

        if (IsADVIDPending())
            WithADVID(mUser.GetADVID());

        return this;
    }

    /**
     * Pending means a non-empty ADVID whose encoded hashCode differs from the stored "advid_hash".
     */
    public boolean IsADVIDPending() {
        String value = mUser.GetADVID();
        return value != null && !value.isEmpty() &&
                GIUtils.Encode(value).hashCode() != GetSettingLong("advid_hash", -1);
    }

    public GIServices WithDaysSinceInstall(int days) {
        GILogger.d("With days since install: " + days);
        mUser.SetDaysSinceInstall(days);
        for (GIService service : GetServices())
            service.SetDaysSinceInstall(days);
        return this;
    }

    public GIServices WithDaysSincePayment(int days) {
        GILogger.d("With days since payment: " + days);
        mUser.SetDaysSincePayment(days);
        return this;
    }

    public GIServices WithIap(final boolean iap) {
        GILogger.d("With iap: " + iap);
        mUser.SetUserIap(iap);
        for (GIService service : GetServices())
            service.SetUserIap(iap);
        return this;
    }

    public GIServices WithBigIap(boolean bigIap) {
        GILogger.d("With big iap: " + bigIap);
        mUser.SetBigIap(bigIap);
        return this;
    }

    public GIServices WithSessionNum(int sessionNum) {
        GILogger.d("With session: " + sessionNum);
        mUser.SetSessionNum(sessionNum);
        return this;
    }

    public GIServices WithUserLevel(int userLevel) {
        GILogger.d("With level: " + userLevel);
        mUser.SetUserLevel(userLevel);
        return this;
    }

    public GIServices WithCustomProperty(String key, int value) {
        GILogger.d("With custom property: " + key + " / " + value);
        mUser.SetCustomProperty(key, value);
        return this;
    }

    public GIServices WithSubscription(boolean subscription) {
        GILogger.d("With subscription: " + subscription);
        mUser.SetSubscription(subscription);
        return this;
    }

    /**
     * Organic is true only when the conversion string exactly equals "ORGANIC". A null conversion
     * throws.
     */
    public GIServices WithServerData(String country, String conversion) {
        GILogger.d("Loaded server data, country: " + country + " and conversion: " + conversion);
        mUser.SetServerData(country, conversion.equals("ORGANIC"));
        return this;
    }

    /**
     * Reads a file from the cache directory, joins its lines with no separator and decodes the
     * result. This drops the line terminator that println adds in SaveEncodedFile. Any failure,
     * including a missing file, returns an empty string.
     */
    public String LoadEncodedFile(String file) {
        try {
            File fl = getCacheFile(file);
            BufferedReader fin = new BufferedReader(new FileReader(fl));
            String s = "";
            String buffer;
            while ((buffer = fin.readLine()) != null) {
                s = s + buffer;
            }
            fin.close();
            return GIUtils.Decode(s);
        } catch (Exception e) {
            GILogger.d("Failed to load encoded file: " + e.getMessage());
            return "";
        }
    }

    /**
     * Reads an app asset, appending '\n' after every line, including the last. On failure it
     * returns whatever was read, which may be empty. The close in finally swallows all errors,
     * including when the reader never opened.
     */
    public String LoadFile(String file) {
        StringBuilder text = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(mContext.getAssets().open(file)));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        }
        catch (Exception e) {
            GILogger.d("Failed to load file: " + e.getMessage());
            e.printStackTrace();
        }
        finally {
            try {
                br.close();
            }
            catch (Exception ignore) {
            }
        }

        return text.toString();
    }

    /**
     * The file is overwritten, not appended, because the stream is opened with append set to
     * false.
     */
    public void SaveEncodedFile(String file, String data) {
        try {
            File fl = getCacheFile(file);
            PrintWriter fout=new PrintWriter(new FileOutputStream(fl,false));
            fout.println(GIUtils.Encode(data));
            fout.close();
        } catch (Exception e) {
            GILogger.d("Failed to save encoded file: " + e.getMessage());
        }
    }

    /**
     * The name is resolved against the app cache directory, so these files can be removed when the
     * system clears the cache.
     */
    private File getCacheFile(String file) {
        File dir =mContext.getCacheDir();
        return new File(dir.getAbsolutePath(), file);
    }

    /**
     * Applies the flag to the settings loader and then to each current service. The loader exists
     * only after Init.
     */
    public void SetLoadingEnabled(boolean enabled) {
        mLoadingEnabled = enabled;
        mSettingsLoader.setLoadingEnabled(enabled);
        for (GIService service : GetServices())
            service.LoadingEnabled(enabled);
    }

    /**
     * The error is always logged. A dialog is shown only when debug logging is on and the named
     * setting, which defaults to 1, equals 1. The dialog runs on the UI thread through
     * AlertRunnable, which needs the activity stored by Init.
     */
    public void AlertError(String error, String setting) {
        GILogger.e(error);
        if (GISettings.mDebugLogging && GetSettings().GetSettingInt(setting, 1) == 1) {
            if (mActivity != null) {
                try {
                    mActivity.runOnUiThread(new AlertRunnable(this, error));
                } catch (Exception e) {
                    GILogger.e("GIServices: AlertError: Cannot run ui thread to show alert dialog, exception: " + e.getMessage());
                }
            } else {
                GILogger.e("GIServices: AlertError: Cannot show alert dialog as mActivity is null, call GIServices.Init() earlier before initializing subsystem");
            }
        }
    }

    public void SetPurchaseValidator(GIPurchaseValidator validator) {
        mPurchaseValidator = validator;
    }

    public void SetLastNetwork(String ads) {
        GILogger.d("Last network: " + ads);
        mLastNetwork = ads;
    }

    /**
     * The offset is the server time minus the local time. With a server time of 1060 and a local
     * time of 1000, the offset is 60.
     */
    public void SetServerTime(long time) {
        long currentTime = System.currentTimeMillis() / 1000;
        mServerTimeDiff = time - currentTime;
        GILogger.d("Got server time diff: " + mServerTimeDiff + " " + mServerTimeDiff + "/" + currentTime);
    }

    /**
     * The three Record* methods differ only in the prefix they pass to recordPrefixedEvent.
     */
    public void RecordCustomEvent(AdsEvent event) {
        recordPrefixedEvent(mEventPrefixCustom, event);
    }

    public void RecordGameEvent(AdsEvent event) {
        recordPrefixedEvent(mEventPrefixGame, event);
    }

    public void RecordDWHEvent(AdsEvent event) {
        recordPrefixedEvent(mEventPrefixDWH, event);
    }

    /**
     * The prefix is set before queueing, so the delayed copy flushed in OnSettingsUpdated carries
     * it. After stats, every current service receives the event through IncomingEvent, whatever
     * the settings state.
     */
    private void recordPrefixedEvent(String prefix, AdsEvent event) {
        // events are sent right away; until settings are loaded they are also queued to be sent later
        event.SetPrefix(prefix);
        if (mSettingsState != SettingsState.SS_LOADED) {
            synchronized (mDelayedEvents) {
                GILogger.d("Added delayed event to send later: " + event.mEventName);
                mDelayedEvents.add(event);
            }
            // same as TryToInit(): try to load settings again and send queued events when we get them
            if (mSettingsState == SettingsState.SS_FAILED) {
                // This mirrors TryToInit. Setting LOADING first means later events queue without
                // starting more loads.
                mSettingsState = SettingsState.SS_LOADING;
                mSettingsLoader.load(false, null);
            }
        }

        GetStats().SendEvent(event);

        for (GIService service : GetServices())
            service.IncomingEvent(event);
    }

    /**
     * The map is cached for SetListener, and null becomes an empty map, as in WithConversion.
     */
    public void OnAppOpenAttribution(Map<String, String> data) {
        mAttributionData = data;
        if (mAttributionData == null)
            mAttributionData = new HashMap<String, String>();
        if (mListener != null)
            mListener.OnAppOpenAttribution(mAttributionData);

        GILogger.d("GIServices: OnAppOpenAttribution: size: " + mAttributionData.size());
    }

    /**
     * UpdateSettings passes this listener to the loader. OnSettingsUpdated and OnSettingsFailed
     * notify it after the services.
     */
    public GIServices WithListener(GISettingsListener listener) {
        mSettingsListener = listener;
        return this;
    }


}
