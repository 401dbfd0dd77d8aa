/*
 * Tests GSConsent as GameServices builds it from the CONSENT entry in settings served by a
 * StandinServer. The UMP region and a UMP failure are selected through the ump.region and
 * ump.error system properties. setUp clears the GameServices and GSConsent singletons and the
 * AdMob personalization map, so each start() creates everything anew, and tearDown clears the
 * properties so no region or error carries over. A listener added to GameServices collects each
 * AdsEvent. Helpers look up events and their attributes, answer the consent dialog, and check
 * every category and vendor status at once. The last test drives the same flow through
 * AndroidVideoAdvertisementManager's static entry points and reads its log lines.
 */
package com.jalnolix.gsconsent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import com.garsanex.android.xgen.AndroidVideoAdvertisementManager;
import com.garsanex.android.xgen.XGenEngineStarter;
import com.jalnolix.gsadmob.GSAdmob;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.GameServicesListener;
import com.jalnolix.gsservices.stats.AdsEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandinServer;
import testsupport.Await;

/** Consent over UMP, as GameServices creates it from the settings' CONSENT entry. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GSConsentTest {
    /**
     * A single CONSENT entry selecting UMP with priority 100. A priority of 150 gives the Null
     * implementation, as a later test shows.
     */
    static final String UMP = "{\"id\":\"CONSENT\",\"values\":[{\"v\":\"UMP\",\"pr\":100}]}";
    StandinServer server;
    Activity activity;
    GameServices gs;
    /**
     * Filled by the listener added in start(). event() scans a copy of it, while count() reads it
     * directly.
     */
    final List<AdsEvent> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        GameServices.instance = null;
        GSConsent.instance = null;
        GameServices.setLogging(false);
        GSAdmob.personalizedAds.clear();
        // EEA is the default region for every test, and the out-of-EEA test clears it before
        // calling start().
        System.setProperty("ump.region", "EEA");
        server = new StandinServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty("ump.region");
        System.clearProperty("ump.error");
    }

    /** The SDK's start with settings carrying the given services and the AMA stats sender. */
    GSConsent start(String services) throws Exception {
        // Settings carry the given services plus an AMA entry. An empty string leaves s empty, in
        // which case no consent instance is created.
        server.settings("main", "{\"v\":1,\"s\":[" + services + "],\"a\":[{\"id\":\"AMA\",\"app\":\"a\",\"key\":\"k\"}]}");
        gs = new GameServices(activity.getApplication(), "island2");
        GameServices.setServerUrl(server.url("main"));
        // init is called only once the lifecycle has the advertising id.
        until("advertising id", () -> gs.getLifecycle().isAdvertisingIdReady());
        gs.init(activity);
        // The listener collects each AdsEvent it is handed into events.
        gs.addService(new GameServicesListener() {
            @Override public boolean IsInitialized() { return true; }
            @Override public void IncomingEvent(AdsEvent event) { events.add(event); }
        });
        until("settings", () -> gs.isSettingsLoaded());
        // consent_ready is awaited only when services were given, since otherwise no consent
        // exists to send it.
        if (!services.isEmpty()) until("consent_ready", () -> event("consent_ready") != null);
        return GSConsent.instance;
    }

    /**
     * Each poll idles the main looper first, so work posted to the UI thread runs before the
     * condition is checked.
     */
    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        Await.until(what, () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return condition.getAsBoolean();
        });
    }

    AdsEvent event(String name) {
        // Iterates over a copy, so an event appended during the scan cannot break the loop.
        for (AdsEvent event : new ArrayList<>(events))
            if (event.eventName.equals(name)) return event;
        return null;
    }

    int count(String name) {
        int n = 0;
        for (AdsEvent event : events) if (event.eventName.equals(name)) n++;
        return n;
    }

    static String attribute(AdsEvent event, String name) {
        for (AdsEvent.AdsEventAttribute a : event.attributes) if (a.name.equals(name)) return a.value;
        return null;
    }

    /** Answers the consent form that is on screen. */
    static void answer(int button) {
        // The form is the latest AlertDialog, and reset() afterwards makes the next answer see
        // only a newly shown form.
        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(form.isShowing());
        form.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.reset();
    }

    /**
     * personalized may be null, meaning the vendor has no entry in GSAdmob.personalizedAds, as in
     * the UMP failure case.
     */
    void assertAll(GSConsent consent, ConsentStatus status, Boolean personalized) {
        for (ConsentCategory category : ConsentCategory.values())
            assertEquals(category.name(), status, consent.GetConsentStatus(category));
        for (ConsentVendor vendor : ConsentVendor.values()) {
            assertEquals(vendor.name(), status, consent.GetConsentStatus(vendor));
            assertEquals(vendor.name(), personalized, GSAdmob.personalizedAds.get(vendor.name()));
        }
    }

    @Test
    public void settingsEntryCreatesConsentThatMapsUmpStatusOntoCategoriesAndVendors() throws Exception {
        GSConsent consent = start(UMP);
        assertTrue(gs.getServices().contains(consent));
        assertEquals("UMP", consent.GetImpl());
        assertAll(consent, ConsentStatus.NOT_GIVEN, false);
        assertFalse(GSAds.GetConsentPersonalizedAdsAdmob());
        assertNotNull(event("consent_inited"));
        // The start reports 2 category and 5 vendor status changes.
        assertEquals(2, count("consent_status_changed_category"));
        assertEquals(5, count("consent_status_changed_vendor"));
        // the ready event tells the statuses UMP gave
        AdsEvent ready = event("consent_ready");
        // A result of 1.0 marks a successful UMP start; the failure test expects 0.0.
        assertEquals(1.0, ready.getMetric("result"), 0);
        assertEquals("true", attribute(ready, "should_show_banner"));
        assertTrue(attribute(ready, "all_statuses"), attribute(ready, "all_statuses").startsWith("PERSONALIZED_ADS=NOT_GIVEN;SURVEYS=NOT_GIVEN"));
    }

    @Test
    public void splashEventShowsTheBannerAndConsentReachesTheAdNetworks() throws Exception {
        GSConsent consent = start(UMP);
        // In the EEA the splash is still pending at first, and logging it shows the banner with
        // reason event.
        assertTrue(gs.getStatsManager().isSplashPending());
        gs.getStatsManager().logSplashShown();
        assertEquals("event", attribute(event("consent_banner_showed"), "reason"));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Accepting grants every category and vendor and turns personalized ads on for each vendor
        // in the AdMob map.
        assertAll(consent, ConsentStatus.GIVEN, true);
        assertTrue(GSAds.GetConsentPersonalizedAdsAdmob());
        assertFalse(GSConsent.ShouldShowBanner());
    }

    @Test
    public void preferenceCentreOpensTheFormWhereConsentIsGivenAndWithdrawn() throws Exception {
        GSConsent consent = start(UMP);
        assertTrue(consent.IsBannerShown());
        assertTrue(consent.ShowPreferenceCenter());
        assertNotNull(event("consent_preferences_center_showed"));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertAll(consent, ConsentStatus.GIVEN, true);
        // Opening the centre again and declining withdraws consent everywhere and turns
        // personalization off.
        consent.ShowPreferenceCenter();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertAll(consent, ConsentStatus.NOT_GIVEN, false);
    }

    @Test
    public void outsideTheEeaConsentIsNotRequiredAndNoFormShows() throws Exception {
        // With no region set, UMP reports consent as not required for every category and vendor.
        System.clearProperty("ump.region");
        GSConsent consent = start(UMP);
        assertAll(consent, ConsentStatus.NOT_REQUIRED, false);
        assertFalse(GSConsent.ShouldShowBanner());
        assertFalse(gs.getStatsManager().isSplashPending());
        assertFalse(consent.IsBannerShown());
        consent.ShowPreferenceCenter();
        // Idling gives the preference centre every chance to post a dialog before the test checks
        // that none appeared.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertAll(consent, ConsentStatus.NOT_REQUIRED, false);
    }

    @Test
    public void umpFailureReportsReadyFailedAndLeavesConsentClosed() throws Exception {
        // The UMP start fails with this message, and the ready event carries it as "1: offline".
        System.setProperty("ump.error", "offline");
        GSConsent consent = start(UMP);
        AdsEvent ready = event("consent_ready");
        assertEquals(0.0, ready.getMetric("result"), 0);
        assertEquals("1: offline", attribute(ready, "details"));
        assertTrue(consent.IsInitialized());
        assertFalse(consent.IsReady());
        assertFalse(GSConsent.ShouldShowBanner());
        assertFalse(consent.ShowPreferenceCenter());
        // After the failure every status stays UNKNOWN and no vendor entry is written, hence null.
        assertAll(consent, ConsentStatus.UNKNOWN, null);
    }

    @Test
    public void implementationIsChosenFromValidEntriesAndKeptAcrossStarts() throws Exception {
        // An empty services list creates no consent, but gs is still started for the instances
        // built by hand below.
        start("");
        assertNull(GSConsent.instance);
        GSConsent outOfRange = new GSConsent(gs);
        // pr 150 is outside the accepted range and gives Null; an unknown v gives None; neither
        // instance initializes.
        outOfRange.Init(new JSONObject("{\"values\":[{\"v\":\"UMP\",\"pr\":150}]}"));
        assertEquals("Null", outOfRange.GetImpl());
        assertFalse(outOfRange.IsInitialized());
        GSConsent unknown = new GSConsent(gs);
        unknown.Init(new JSONObject("{\"values\":[{\"v\":\"OTHER\",\"pr\":100}]}"));
        assertEquals("None", unknown.GetImpl());
        assertFalse(unknown.IsInitialized());
        // the choice stored on an earlier start wins while it is valid
        gs.setSettingString("consent_current_params", "{\"v\":\"UMP\",\"pr\":100}");
        GSConsent cached = new GSConsent(gs);
        cached.Init(new JSONObject("{\"values\":[{\"v\":\"OTHER\",\"pr\":100}]}"));
        assertEquals("UMP", cached.GetImpl());
    }

    /** What the shell's consent listener logged. */
    static boolean shellLogged(String part) {
        // Matches lines logged under GSAds that carry the [main app]: prefix followed by the given
        // text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GSAds"))
            if (item.msg.contains("[main app]: " + part)) return true;
        return false;
    }

    @Test
    public void shellEntryPointsShowTheBannerAfterTheSplashAndOpenThePreferenceCentre() throws Exception {
        // the shell keeps its state in statics: start it as a new process would
        for (String name : new String[] {"mGiServices", "mConsent", "mAlreadyInit", "mExtraParamsIsSet"}) {
            Field field = AndroidVideoAdvertisementManager.class.getDeclaredField(name);
            field.setAccessible(true);
            // Boolean fields are reset to false and all others to null.
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
        server.settings("main", "{\"v\":1,\"s\":[" + UMP + "]}");
        new XGenEngineStarter(activity, "key");
        AndroidVideoAdvertisementManager.initGIAds("island2", "aws-app", "aws-key", "", "none", "", "", false, false, false, false);
        GameServices.setServerUrl(server.url("main"));
        AndroidVideoAdvertisementManager.provideExtraParams("u1", "DE", 3, false, true);
        // Waits until the shell reports the banner as shown, so consent exists before the splash
        // event.
        until("consent in the shell", AndroidVideoAdvertisementManager::consentIsBannerShown);
        // The splash event brings up the form, and idling lets it appear before answer reads it.
        AndroidVideoAdvertisementManager.eventSplashShown();
        shadowOf(Looper.getMainLooper()).idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shellLogged("OnConsentChangedCategory: category = PERSONALIZED_ADS, status = GIVEN"));
        assertTrue(shellLogged("OnConsentChangedVendor: vendor = PERSONALIZED_ADS_ADMOB, status = GIVEN"));
        assertTrue(GSAds.GetConsentPersonalizedAdsAdmob());
        // The preference centre entry point reopens the form, and declining withdraws vendor
        // consent as well.
        AndroidVideoAdvertisementManager.consentShowPreferenceCenter();
        shadowOf(Looper.getMainLooper()).idle();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shellLogged("OnConsentChangedVendor: vendor = PERSONALIZED_ADS_META, status = NOT_GIVEN"));
        assertFalse(GSAds.GetConsentPersonalizedAdsAdmob());
    }
}
