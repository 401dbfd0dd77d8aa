/*
 * Picks a consent implementation from server-supplied weighted options, starts Google's UMP
 * consent flow with it, and copies UMP's single consent status onto every category and vendor held
 * in two maps. Init chooses and caches the option, issues the UMP consent info request, binds
 * vendors to categories and seeds every status as UNKNOWN. UMP's success callback then calls
 * initUmp, which copies the statuses and marks the object ready. Each notified status change sends
 * an analytics alert through GameServices and calls the optional ConsentListener, and for bound
 * vendors it passes the grant to ad modules by reflection. ShowBanner, ShowPreferenceCenter,
 * IsBannerShown and ShouldShowBanner refuse to act until ready is set.
 */
package com.jalnolix.gsconsent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalnolix.gsadmob.GSAdmob;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsservices.GameServicesListener;
import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.stats.StatsManager;
import com.jalnolix.gsservices.settings.SettingsStore;
import com.jalnolix.gsservices.utils.Hasher;
import com.jalnolix.gsservices.utils.Logger2;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("BooleanMethodIsAlwaysInverted")
public class GSConsent implements GameServicesListener
{
	/**
	 * Set by the constructor, so the most recently created object wins; the static
	 * ShouldShowBanner reads state only through this field.
	 */
	public static GSConsent instance = null;

	/**
	 * Names of the alert events sent through services.sendAlertEvent, with the attribute keys
	 * below used on them.
	 */
	public final String initedEvent = "consent_inited";
	public final String readyEvent = "consent_ready";
	public final String bannerShowedEvent = "consent_banner_showed";
	public final String preferencesShowedEvent = "consent_preferences_center_showed";
	public final String categoryChangedEvent = "consent_status_changed_category";
	public final String vendorChangedEvent = "consent_status_changed_vendor";

	public final String languageKey = "language";
	public final String resultKey = "result";
	public final String detailsKey = "details";
	public final String shouldShowBannerKey = "should_show_banner";
	public final String categoryKey = "category";
	public final String vendorKey = "vendor";
	public final String statusKey = "status";
	public final String reasonKey = "reason";
	public final String allStatusesKey = "all_statuses";
	public final String implKey = "impl";

	/**
	 * Called by updateVendorStatus, after the new status is stored, for a vendor that appears in
	 * some category's binding.
	 */
	public interface VendorChangedCallback
	{
		void onVendorChanged(ConsentVendor vendor, ConsentStatus gotStatus, String reason);
	}

	/**
	 * Ties a category to the vendors it covers and to the callback run when one of those vendors
	 * changes; the vendor list is kept as passed, not copied.
	 */
	public class CategoryBinding
	{
		public final ConsentCategory category;
		public final List<ConsentVendor> vendors;
		public final VendorChangedCallback callback;

		public CategoryBinding(ConsentCategory aCategory, List<ConsentVendor> aVendor,
		                VendorChangedCallback aCallback)
		{
			category = aCategory;
			vendors = aVendor;
			callback = aCallback;
		}
	}

	public final GameServices services;
	/**
	 * Set by onInited once the UMP consent request has been issued; ready is set later by
	 * onStarted when UMP answers, and the public entry points check ready, not this.
	 */
	public boolean initialized = false;
	public boolean ready = false;
	public ConsentImpl impl = null;
	public ConsentListener listener = null;
	public ConsentInformation consentInformation = null;

	/**
	 * Filled by Init; findCategoryForVendor scans it in insertion order, so the first binding that
	 * lists a vendor decides its category.
	 */
	public final List<CategoryBinding> categoryBindings = new LinkedList<>();
	/**
	 * A category or vendor missing from these maps reads as UNKNOWN through GetConsentStatus.
	 */
	public final Map<ConsentCategory, ConsentStatus> categoryStatuses = new HashMap<>();
	public final Map<ConsentVendor, ConsentStatus> vendorStatuses = new HashMap<>();

	public GSConsent(GameServices aServices)
	{
		Logger2.info("GSConsent [main]: created");
		services = aServices;
		instance = this;
	}

	@Override
	public boolean IsInitialized()
	{
		return initialized;
	}

	/**
	 * Shows the consent banner automatically when the stats sender reports a splash screen,
	 * tagging the alert with reason event so it can be told apart from the call reason used by
	 * ShowBanner.
	 */
	@Override
	public void OnEventSent(@NonNull String senderName, @NonNull AdsEvent event)
	{
		if (senderName.equals(StatsManager.amaSender))
		{
			if (event.eventName.equals("Splash_shown"))
			{
				Logger2.info("GSConsent [main]: OnEventSent: caught target event: " + senderName + " - " + event.eventName);
				if (ShouldShowBanner())
				{
					if (showBannerUi())
					{
						services.sendAlertEvent(new AdsEvent(bannerShowedEvent)
								.addAttribute(reasonKey, "event")
								.addAttribute(implKey, getImplName())
						);
					}
				}
			}
		}
	}

	/******** /STATIC *******/

	public static boolean ShouldShowBanner()
	{
		// Checks run in order and the first failing one returns false: ready, services present,
		// advertising ID known, limit-ad-tracking off, server setting GSASettingShowConsent on
		// (default true), and an implementation chosen.
		if (!instance.IsReady())
		{
			Logger2.warn( "GSConsent [main]: ShouldShowBanner: not initialized yet, please call Init(..) or wait until initialization is completed, returning false");
			return false;
		}

		if (GameServices.getInstance() == null)
		{
			Logger2.info("GSConsent [main]: ShouldShowBanner: GSServices aren't initialized, cannot determine LAT, returning false");
			return false;
		}
		if (!GameServices.getInstance().getLifecycle().isAdvertisingIdReady())
		{
			Logger2.info("GSConsent [main]: ShouldShowBanner: advertising ID provider isn't initialized yet, we have no info about LAT, returning false");
			return false;
		}
		if (GameServices.getInstance().getLifecycle().isLimitAdTrackingEnabled())
		{
			Logger2.info("GSConsent [main]: ShouldShowBanner: LAT is enabled, there's no sense to ask for any consent, returning false");
			return false;
		}
		if (!GameServices.getInstance().getSettingBoolean("GSASettingShowConsent", true))
		{
			Logger2.info("GSConsent [main]: ShouldShowBanner: GSASettingShowConsent setting is disabled from server config, returning false");
			return false;
		}

		if (instance.impl == null)
		{
			Logger2.info( "GSConsent [main]: ShouldShowBanner: impl is null, skipping");
			return false;
		}
		//noinspection SwitchStatementWithoutDefaultBranch
		switch (instance.impl)
		{
			case NONE:
			{
				Logger2.warn( "GSConsent [main]: ShouldShowBanner: impl is None, returning false");
				return false;
			}
			case UMP:
			{
				// Under UMP the banner is wanted when personalized-ads status is NOT_GIVEN or
				// UNKNOWN; e.g. UMP code REQUIRED maps to NOT_GIVEN and yields true, while
				// OBTAINED maps to GIVEN and yields false.
				ConsentStatus status = instance.GetConsentStatus(ConsentCategory.PERSONALIZED_ADS);
				return status != ConsentStatus.NOT_REQUIRED && status != ConsentStatus.GIVEN;
			}
		}
		Logger2.warn( "GSConsent [main]: ShouldShowBanner: impl '" + instance.GetImpl() + "' is not covered, returning false");
		return false;
	}

	/******** GENERALIZED *******/

	public void Deinit()
	{

	}

	/******** GENERALIZED MANAGED *******/

	public boolean validateParams(@NonNull JSONObject params)
	{
		// Requires an integer pr weight in 0..100 inclusive; a missing or non-integer pr, or a
		// value such as 101, rejects the entry before its name is looked at.
		int pr;
		try
		{
			pr = params.getInt("pr");
		}
		catch (Exception ex)
		{
			Logger2.warn("GSConsent [main]: invalid pr parameter during validation: " + ex.getMessage());
			return false;
		}
		if (pr < 0 || pr > 100)
			return false;
		try
		{
			// Only the name UMP gets extra checking through validateImpl; other names are logged
			// but still accepted.
			String impl = params.getString("v");
			if (impl.equals("UMP"))
			{
				return validateImpl(params);
			}
			else
			{
				Logger2.warn("GSConsent [main]: unknown implementation during validation: " + impl);
			}
			return true;
		}
		catch (Exception ignore)
		{
			Logger2.error("GSConsent [main]: exception during impl validation: " + ignore.getMessage());
		}
		return true; // entries without a readable name still count as valid
	}

	public void Init(@NonNull JSONObject params)
	{
		// Both guards turn repeated calls into no-ops once UMP setup has been issued or has
		// finished.
		if (initialized)
		{
			Logger2.warn("GSConsent [main]: Init: already initialized");
			return;
		}

		if (IsReady())
		{
			Logger2.warn("GSConsent [main]: Init: already ready");
			return;
		}

		Logger2.info("GSConsent [main]: Init: start");

		// Stays true when chooseImpl returns null, which leaves impl null; a chosen entry that
		// fails to start UMP, or has an unknown name, drops impl to NONE.
		boolean inited = true;
		JSONObject chosen = chooseImpl(params);
		if (chosen != null)
		{
			// An unreadable v leaves the name empty, which falls into the unknown-name branch.
			String name = "";
			try{
				name = chosen.getString("v");
			}
			catch (Exception ex){
				Logger2.warn("GSConsent [main]: something went wrong during getting name: " + ex.getMessage());
			}
			if (name.equals("UMP"))
			{
				impl = ConsentImpl.UMP;
			}
			else
			{
				Logger2.warn("GSConsent [main]: name unknown: " + name);
			}
			if (impl == ConsentImpl.UMP)
				inited = initUmpSdk(chosen);
			else
				inited = false;
		}

		if (!inited)
			impl = ConsentImpl.NONE;

		// Every vendor listed here is routed to onPersonalizedAdsVendorChanged whenever its status
		// change is notified.
		List<ConsentVendor> personalizedAdsVendors = new LinkedList<>();
		personalizedAdsVendors.add(ConsentVendor.PERSONALIZED_ADS_UNITY);
		personalizedAdsVendors.add(ConsentVendor.PERSONALIZED_ADS_IRONSOURCE);
		personalizedAdsVendors.add(ConsentVendor.PERSONALIZED_ADS_META);
		personalizedAdsVendors.add(ConsentVendor.PERSONALIZED_ADS_VUNGLE);
		personalizedAdsVendors.add(ConsentVendor.PERSONALIZED_ADS_ADMOB);
		categoryBindings.add(new CategoryBinding(ConsentCategory.PERSONALIZED_ADS, personalizedAdsVendors, this::onPersonalizedAdsVendorChanged));

		List<ConsentVendor> surveysVendors = new LinkedList<>();
		categoryBindings.add(new CategoryBinding(ConsentCategory.SURVEYS, surveysVendors, this::onSurveysVendorChanged));

		// Seeds every status as UNKNOWN; while the previous value still reads UNKNOWN,
		// updateCategoryStatus and updateVendorStatus store it without sending alerts or calling
		// the listener.
		for (ConsentCategory category : ConsentCategory.values())
		{
			updateCategoryStatus(category, ConsentStatus.UNKNOWN, "initialization");
		}
		for (ConsentVendor vendor : ConsentVendor.values())
		{
			updateVendorStatus(vendor, ConsentStatus.UNKNOWN, "initialization");
		}

	}

	public boolean IsBannerShown()
	{
		if (!IsReady())
		{
			Logger2.warn( "GSConsent [main]: IsBannerShown: not initialized yet, please call Init(..) or wait until initialization is completed");
			return false;
		}
		if (impl == null)
		{
			Logger2.info("GSConsent [main]: IsBannerShown: impl is null, skipping");
			return false;
		}
		//noinspection SwitchStatementWithoutDefaultBranch
		switch (impl)
		{
			case NONE:
			{
				Logger2.warn( "GSConsent [main]: IsBannerShown: impl is None, returning false");
				return false;
			}
			case UMP:
			{
				// Reports whether UMP's privacy options requirement status is anything but
				// NOT_REQUIRED, so REQUIRED and UNKNOWN both give true.
				ConsentInformation.PrivacyOptionsRequirementStatus status = consentInformation.getPrivacyOptionsRequirementStatus();
				boolean shouldShowPreferenceCenter = (status != ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED);
				Logger2.warn( "GSConsent [main]: IsBannerShown: impl is UMP, privacy requirement status is " + status + ", returning " + shouldShowPreferenceCenter);
				return shouldShowPreferenceCenter;
			}
		}
		Logger2.warn( "GSConsent [main]: IsBannerShown: impl '" + GetImpl() + "' is not covered, returning false");
		return false;
	}

	public boolean IsReady()
	{
		return ready;
	}

	/**
	 * Display name of impl, Null when none has been chosen; gives the same strings as getImplName.
	 */
	public String GetImpl()
	{
		if (impl == null)
			return "Null";
		//noinspection SwitchStatementWithoutDefaultBranch
		switch (impl)
		{
			case NONE:
				return "None";
			case UMP:
				return "UMP";
		}
		return "Unknown";
	}

	// UMP

	public final void initUmp()
	{
		// Runs as the success callback passed to requestConsentInfoUpdate in initUmpSdk.
		Logger2.info("GSConsent [main]: InitUMP: aConsentFormAvailable: " + consentInformation.isConsentFormAvailable());
		updateStatusesUmp();

		// The ready event reports the statuses that UMP has just given, and ShouldShowBanner on them.
		onStarted("");
	}

	public final void updateStatusesUmp()
	{
		// UMP gives one status for the whole app, so the same mapped value is applied to every
		// category and vendor; entries already holding it are skipped by the check methods, so a
		// repeated refresh sends no alerts.
		ConsentStatus status = statusFromUmpCode(consentInformation.getConsentStatus());
		Logger2.info("GSConsent [main]: UpdateConsentStatusesUMP: consent gathered: status = " + status);

		for (ConsentCategory category : ConsentCategory.values())
		{
			checkCategoryChange(category, status, "UMP");
		}
		for (ConsentVendor vendor : ConsentVendor.values())
		{
			checkVendorChange(vendor, status, "UMP");
		}
	}

	public final void showConsentForm()
	{
		// UMP displays the form only when it considers consent required, and hands the outcome to
		// onBannerDismissed.
		UserMessagingPlatform.loadAndShowConsentFormIfRequired(
				services.getActivity(),
				this::onBannerDismissed
		);
	}

	public final void onFormError(FormError error)
	{
		// Failure callback of the consent info request; it becomes a failed ready alert with
		// details formatted as code: message, and ready stays false.
		onFailed(String.format("%s: %s", error.getErrorCode(), error.getMessage()));
	}

	public boolean ShowBanner()
	{
		if (!IsReady())
		{
			Logger2.warn( "GSConsent [main]: ShowBanner: not initialized yet, please call Init(..) or wait until initialization is completed");
			return false;
		}
		// A banner shown through this public call is tagged with reason call and carries the full
		// status string.
		boolean shown = showBannerUi();
		if (shown)
		{
			services.sendAlertEvent(new AdsEvent(bannerShowedEvent)
					.addAttribute(reasonKey, "call")
					.addAttribute(allStatusesKey, statusesString())
					.addAttribute(implKey, getImplName())
			);
		}
		return shown;
	}

	public boolean ShowPreferenceCenter()
	{
		if (!IsReady())
		{
			Logger2.warn( "GSConsent [main]: ShowPreferenceCenter: not initialized yet, please call Init(..) or wait until initialization is completed");
			return false;
		}
		// Stays false for a null impl or an uncovered value, so no alert is sent; NONE returns
		// directly.
		boolean shown = false;
		if (impl == null)
		{
			Logger2.warn( "GSConsent [main]: ShowPreferenceCenter: impl is null, skipping");
		}
		else
		{
			//noinspection SwitchStatementWithoutDefaultBranch
			switch (impl)
			{
				case NONE:
					Logger2.warn( "GSConsent [main]: ShowPreferenceCenter: None impl, skipping");
					return false;
				case UMP:
					shown = showPreferenceCenterUmp();
					break;
				default:
					{
						Logger2.warn( "GSConsent [main]: ShowPreferenceCenter: impl '" + GetImpl() + "' not processed, skipping");
					}
			}
		}

		if (shown)
		{
			services.sendAlertEvent(new AdsEvent(preferencesShowedEvent)
					.addAttribute(allStatusesKey, statusesString())
					.addAttribute(implKey, getImplName())
			);
		}
		return shown;
	}

	public ConsentStatus GetConsentStatus(ConsentCategory category)
	{
		if (categoryStatuses.containsKey(category))
			return categoryStatuses.get(category);
		else
			return ConsentStatus.UNKNOWN;
	}

	public ConsentStatus GetConsentStatus(ConsentVendor vendor)
	{
		if (vendorStatuses.containsKey(vendor))
			return vendorStatuses.get(vendor);
		else
			return ConsentStatus.UNKNOWN;
	}

	public void SetListener(ConsentListener aListener)
	{
		listener = aListener;
	}

	public String getImplName()
	{
		if (impl == null)
			return "Null";
		//noinspection SwitchStatementWithoutDefaultBranch
		switch (impl)
		{
			case NONE:
				return "None";
			case UMP:
				return "UMP";
		}
		return "Unknown";
	}

	public boolean validateImpl(@NonNull JSONObject params)
	{
		// Accepts any object, so a UMP entry is judged by its pr weight alone.
		return true;
	}

	/**
	 * Returns one implementation's params: the choice cached in the consent_current_params setting
	 * when it still validates, otherwise one drawn by weight from params.values and then cached;
	 * null means impl was already set or values could not be read.
	 */
	@Nullable
	public final JSONObject chooseImpl(@NonNull JSONObject params)
	{
		if (impl != null)
		{
			Logger2.warn( "GSConsent [main]: ChooseImpl: already chosen (:" + impl + ")");
			return null;
		}

		JSONObject cached = null;
		try
		{
			String currentParamsStr = services.getSetting("consent_current_params", "");
			if (!currentParamsStr.isEmpty())
				cached = new JSONObject(currentParamsStr);
		}
		catch (Exception e)
		{
			Logger2.warn("GSConsent [main]: Cannot unpack cached consent params into JSON object: " + e.getMessage());
		}
		// Reusing a valid cached choice keeps a user on the same implementation across launches
		// even if the server weights change.
		if (cached != null && validateParams(cached))
		{
			Logger2.info("GSConsent [main]: cached params loaded and validated JSON object: " + cached.toString());
			return cached;
		}

		JSONObject chosen = cached;
		JSONArray values = new JSONArray();

		int prSum = 0;
		List<Integer> prs = new ArrayList<>();
		// Invalid entries are dropped before weighting, so prs stays index-aligned with values.
		try
		{
			JSONArray paramsValues = params.getJSONArray("values");
			for (int i = 0; i < paramsValues.length(); ++i)
			{
				JSONObject val = paramsValues.getJSONObject(i);
				if (validateParams(val))
				{
					values.put(val);
					int pr = val.getInt("pr");
					prSum += pr;
					prs.add(pr);
				}
			}
		}
		catch (Exception ex)
		{
			Logger2.warn("GSConsent [main]: something went wrong during params processing: " + ex.getMessage());
			return null;
		}

		// The seed comes from the user ID, else the device ID, so the same user draws the same
		// implementation; only when both are empty does the clock seed it, logged as none.
		String seedString = services.getDataStore().getUserId();
		if (seedString.isEmpty())
		{
			seedString = services.getDataStore().getDevId();
		}
		long seed;
		if (seedString.isEmpty())
		{
			seed = System.currentTimeMillis();
			seedString = "none";
		}
		else
		{
			seed = Hasher.hash(seedString);
		}
		Random random = new Random(seed);

		int reqPr = 0;
		try
		{
			// nextInt throws when prSum is zero (no entries, or all weights zero), and the draw
			// then stays 0.
			reqPr = random.nextInt(prSum);
		}
		catch (Exception ex)
		{
			Logger2.warn("GSConsent [main]: something went wrong during randomizing: " + ex.getMessage());
		}

		// Walks cumulative weights and picks the first entry whose running total exceeds the draw:
		// weights 30 and 70 sum to 100, and a draw of 45 skips the first (45 < 30 fails) and picks
		// the second (45 < 100).
		int passedPr = 0;
		for (int i = 0; i < values.length(); ++i)
		{
			passedPr += prs.get(i);
			if (reqPr < passedPr)
			{
				try
				{
					chosen = values.getJSONObject(i);
				}
				catch (Exception ex)
				{
					Logger2.warn("GSConsent [main]: something went wrong during getting chosen impl: " + ex.getMessage());
				}
				break;
			}
		}

		Logger2.info("GSConsent [main]: random " + reqPr + " chosen among " + values.length() + " implementations using seed "
				+ seed + " (based on seed string '" + seedString + "'), impl is: " + (chosen != null ? chosen.toString() : "null"));

		if (chosen != null)
		{
			// Persisting the choice lets the next call take the cached branch above.
			services.setSettingString("consent_current_params", chosen.toString());
		}

		return chosen;
	}

	/**
	 * Shows the banner without the readiness check or alert that ShowBanner adds; callers such as
	 * OnEventSent send their own alert.
	 */
	public final boolean showBannerUi()
	{
		if (impl == null)
		{
			Logger2.info( "GSConsent [main]: ShowBannerUI: impl is null, skipping");
			return false;
		}
		//noinspection SwitchStatementWithoutDefaultBranch
		switch (impl)
		{
			case NONE:
			{
				Logger2.warn( "GSConsent [main]: ShowBannerUI: trying to show for None impl");
				return false;
			}
			case UMP:
				return showBannerUmp();
		}
		Logger2.warn( "GSConsent [main]: ShowBannerUI: non processed impl: " + GetImpl());
		return false;
	}

	public final boolean initUmpSdk(@NonNull JSONObject params)
	{
		ConsentDebugSettings debugSettings = null;
		// Debug settings forcing the EEA geography for a test device are built only when
		// SettingsStore.hasCachedSettings is set; otherwise null is passed to the request builder.
		if (SettingsStore.hasCachedSettings)
		{
			debugSettings = new ConsentDebugSettings.Builder(services.getContext())
					.setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
					.addTestDeviceHashedId("9C35C2C38F8AF31E95265F41004EF8A0")
					.build();
			Logger2.info("GSConsent [main]: InitUMP: debug settings are settled");
		}

		ConsentRequestParameters requestParams = new ConsentRequestParameters.Builder()
				.setConsentDebugSettings(debugSettings)
				.build();

		// The consent info request is asynchronous: initUmp or onFormError runs later, while
		// onInited below fires right away, so initialized becomes true before ready does.
		consentInformation = UserMessagingPlatform.getConsentInformation(services.getContext());
		consentInformation.requestConsentInfoUpdate(
				services.getActivity(),
				requestParams,
				this::initUmp,
				this::onFormError
		);

		// onInited sets initialized just before it is read, so reaching this point returns true.
		onInited("");
		return initialized;
	}

	public final boolean showPreferenceCenterUmp()
	{
		try
		{
			// Returns true once the form is posted to the UI thread, before the user sees it; any
			// exception while posting yields false.
			services.getActivity().runOnUiThread(this::showPrivacyOptionsForm);
			return true;
		}
		catch (Exception ex)
		{
			Logger2.error("GSConsent [main]: ShowPreferenceCenterUMP: exception during attempt to show: " + ex.getMessage());
		}
		return false;
	}

	public final void showPrivacyOptionsForm()
	{
		UserMessagingPlatform.showPrivacyOptionsForm(
				services.getActivity(),
				this::onPreferenceCenterDismissed
		);
	}

	public final ConsentStatus statusFromUmpCode(int code)
	{
		// UMP's REQUIRED means consent is still missing, hence NOT_GIVEN; UMP UNKNOWN and
		// unrecognised codes both leave UNKNOWN, and only the latter are logged.
		ConsentStatus status = ConsentStatus.UNKNOWN;
		//noinspection SwitchStatementWithoutDefaultBranch
		switch (code)
		{
			case ConsentInformation.ConsentStatus.REQUIRED:
				status = ConsentStatus.NOT_GIVEN;
				break;
			case ConsentInformation.ConsentStatus.NOT_REQUIRED:
				status = ConsentStatus.NOT_REQUIRED;
				break;
			case ConsentInformation.ConsentStatus.OBTAINED:
				status = ConsentStatus.GIVEN;
				break;
			case ConsentInformation.ConsentStatus.UNKNOWN:
				break;
			default:
				Logger2.warn( "GSConsent [main]: GetStatusWithCodeUMP: non processed state: " + code);
		}
		return status;
	}

	public boolean showBannerUmp()
	{
		try
		{
			// As in showPreferenceCenterUmp, true means the form was queued on the UI thread, not
			// that it was shown.
			services.getActivity().runOnUiThread(this::showConsentForm);
			return true;
		}
		catch (Exception ex)
		{
			Logger2.error("GSConsent [main]: ShowBannerUIUMP: exception during attempt to show: " + ex.getMessage());
		}
		return false;
	}

	/**
	 * Builds semicolon-separated name=status pairs, categories first and then vendors, each in
	 * enum order, e.g. PERSONALIZED_ADS=GIVEN;SURVEYS=GIVEN followed by the vendors; unset entries
	 * read UNKNOWN.
	 */
	public final String statusesString()
	{
		StringBuilder sb = new StringBuilder();
		for (ConsentCategory category : ConsentCategory.values())
		{
			if (sb.length() > 0)
				sb.append(";");
			sb.append(category.toString());
			sb.append("=");
			sb.append(GetConsentStatus(category).toString());
		}
		for (ConsentVendor vendor : ConsentVendor.values())
		{
			if (sb.length() > 0)
				sb.append(";");
			sb.append(vendor.toString());
			sb.append("=");
			sb.append(GetConsentStatus(vendor).toString());
		}
		return sb.toString();
	}

	public final ConsentCategory findCategoryForVendor(ConsentVendor vendor)
	{
		// Returns the category of the first binding that lists the vendor, or null with an error
		// log for a vendor found in no binding.
		for (CategoryBinding binding : categoryBindings)
		{
			for (ConsentVendor vendorInCategory : binding.vendors)
			{
				if (vendorInCategory == vendor)
					return binding.category;
			}
		}
		Logger2.error("GSConsent [main]: GetConsentCategoryForVendor: no info was found for vendor: " + vendor);
		return null;
	}

	public final VendorChangedCallback findVendorCallback(ConsentVendor vendor)
	{
		// Resolves the category first, then returns the callback of the first binding for that
		// category; a vendor without a category yields null, and updateVendorStatus then skips the
		// callback.
		ConsentCategory category = findCategoryForVendor(vendor);
		if (category != null)
		{
			for (CategoryBinding binding : categoryBindings)
			{
				if (binding.category == category)
					return binding.callback;
			}
		}
		Logger2.error("GSConsent [main]: GetConsentVendorChangedCallbackForVendor: no info was found for vendor: " + vendor);
		return null;
	}

	public final void checkCategoryChange(ConsentCategory category, ConsentStatus status, String reason)
	{
		// Compares against the stored status (UNKNOWN when absent), so only real changes reach
		// updateCategoryStatus and its alerts.
		boolean changed = status != GetConsentStatus(category);
		Logger2.info("GSConsent [main]: CheckConsentChangeCategory: for category '" + category.toString() + "' status was changed = "
				+ changed + ", reason = " + reason);
		if (changed)
			updateCategoryStatus(category, status, reason);
	}

	public final void checkVendorChange(ConsentVendor vendor, ConsentStatus status, String reason)
	{
		boolean changed = status != GetConsentStatus(vendor);
		Logger2.info("GSConsent [main]: CheckConsentChangeVendor: for vendor '" + vendor.toString() + "' status was changed = "
				+ changed + ", reason = " + reason);
		if (changed)
			updateVendorStatus(vendor, status, reason);
	}

	public final void onPersonalizedAdsVendorChanged(ConsentVendor vendor, ConsentStatus status, String reason)
	{
		Logger2.info("GSConsent [main]: OnConsentVendorChangedForPersonalizedAds: vendor = " + vendor + ", status = " + status + ", reason = " + reason);
		// Only GIVEN counts as granted; every other status passes false.
		boolean granted = status == ConsentStatus.GIVEN;

		// The hook is looked up by reflection and invoked with a null target, so it must be
		// static; each ad module sits in its own try, so a failure for one still lets the other be
		// told.
		try {
			//noinspection JavaReflectionMemberAccess
			Method m = GSAdmob.class
					.getMethod("OnConsentPersonalizedAdsChangedVendor", String.class, boolean.class);

			m.invoke(null, vendor.toString(), granted);
		} catch (Exception e) {
			Logger2.warn("GSConsent [main]: OnConsentChangedPersonalizedAdsVendor: exception when setting up vendor's consent for GSAdmob: " + e.toString() + " (" + e.getMessage() + ")");
		}


		try {
			//noinspection JavaReflectionMemberAccess
			Method m = GSAds.class
					.getMethod("OnConsentPersonalizedAdsChangedVendor", String.class, boolean.class);

			m.invoke(null, vendor.toString(), granted);
		} catch (Exception e) {
			Logger2.warn("GSConsent [main]: OnConsentVendorChangedForPersonalizedAds: exception when setting up GSAds: " + e.toString() + " (" + e.getMessage() + ")");
		}
	}

	public final void onSurveysVendorChanged(ConsentVendor vendor, ConsentStatus status, String reason)
	{
		Logger2.info("GSConsent [main]: OnConsentVendorChangedForSurveys: vendor = " + vendor + ", status = " + status + ", reason = " + reason);
		// Same granted rule as the personalized-ads handler, but only GSAds receives the surveys
		// hook.
		boolean granted = status == ConsentStatus.GIVEN;

		try {
			//noinspection JavaReflectionMemberAccess
			Method m = GSAds.class
					.getMethod("OnConsentSurveysChangedVendor", String.class, boolean.class);

			m.invoke(null, vendor.toString(), granted);
		} catch (Exception e) {
			Logger2.warn("GSConsent [main]: OnConsentVendorChangedForSurveys: exception when setting up GSAds: " + e.toString() + " (" + e.getMessage() + ")");
		}
	}

	public final void updateCategoryStatus(ConsentCategory category, ConsentStatus status, String reason)
	{
		ConsentStatus previous = GetConsentStatus(category);
		// Notifies unless the status goes from UNKNOWN to UNKNOWN: seeding UNKNOWN over an empty
		// map is silent, while UNKNOWN to GIVEN or GIVEN back to UNKNOWN both send an alert and
		// call the listener.
		boolean notify = status != ConsentStatus.UNKNOWN || previous != ConsentStatus.UNKNOWN;
		Logger2.info("GSConsent [main]: UpdateConsentStatusCategory: for category '" + category.toString() + "' status was changed: "
				+ previous + "-> " + status + ", reason = " + reason + ", notify = " + notify);
		categoryStatuses.put(category, status);
		if (notify)
		{
			services.sendAlertEvent(new AdsEvent(categoryChangedEvent)
					.addAttribute(categoryKey, category.toString())
					.addAttribute(statusKey, status.toString())
					.addAttribute(reasonKey, reason)
					.addAttribute(implKey, getImplName())
			);
			if (listener != null)
				listener.onCategoryStatusChanged(category, status, reason);
		}
	}

	public final void updateVendorStatus(ConsentVendor vendor, ConsentStatus status, String reason)
	{
		ConsentStatus previous = GetConsentStatus(vendor);
		boolean notify = status != ConsentStatus.UNKNOWN || previous != ConsentStatus.UNKNOWN;
		Logger2.info("GSConsent [main]: UpdateConsentStatusVendor: for vendor '" + vendor.toString() + "' status was changed: "
				+ previous + "-> " + status + ", reason = " + reason + ", notify = " + notify);
		// The new status is stored before the callback runs, so anything that reads
		// GetConsentStatus from inside the callback sees it.
		vendorStatuses.put(vendor, status);
		if (notify)
		{
			VendorChangedCallback callback = findVendorCallback(vendor);
			if (callback != null)
				callback.onVendorChanged(vendor, status, reason);
			services.sendAlertEvent(new AdsEvent(vendorChangedEvent)
					.addAttribute(vendorKey, vendor.toString())
					.addAttribute(statusKey, status.toString())
					.addAttribute(reasonKey, reason)
					.addAttribute(implKey, getImplName())
			);
			if (listener != null)
				listener.onVendorStatusChanged(vendor, status, reason);
		}
	}

	public void onInited(String details)
	{
		// details is sent under the language attribute key; initUmpSdk passes an empty string.
		initialized = true;
		services.sendAlertEvent(new AdsEvent(initedEvent)
				.addAttribute(languageKey, details)
				.addAttribute(implKey, getImplName())
		);
	}

	public void onStarted(@NonNull String details)
	{
		Logger2.info("GSConsent [main]: OnStarted: details: " + details);
		// ready must be set before the alert is built, because ShouldShowBanner inside it returns
		// false while IsReady is false.
		ready = true;
		services.sendAlertEvent(new AdsEvent(readyEvent)
				.addIntMetric(resultKey, 1)
				.addAttribute(implKey, getImplName())
				.addBooleanAttribute(shouldShowBannerKey, ShouldShowBanner())
				.addAttribute(allStatusesKey, statusesString())
				.addAttribute(detailsKey, details)
		);
		if (listener != null)
			listener.onStarted();
	}

	public void onFailed(@NonNull String details)
	{
		// Reuses the ready event with result 0 but leaves ready false, so the public banner calls
		// keep refusing.
		Logger2.info("GSConsent [main]: OnFailed: details: " + details);
		services.sendAlertEvent(new AdsEvent(readyEvent)
				.addIntMetric(resultKey, 0)
				.addAttribute(implKey, getImplName())
				.addAttribute(detailsKey, details)
		);
	}

	public final void onPreferenceCenterDismissed(FormError error)
	{
		Logger2.info("GSConsent [main]: ShowPreferenceCenterUMP: form dismissed");
		// On a dismissal without error, statuses are re-read from consentInformation so choices
		// made in the form reach the maps; after an error they stay as they were.
		if (error != null)
			Logger2.info("GSConsent [main]: ShowPreferenceCenterUMP: and error happened on dismissal: " + String.format("%s: %s", error.getErrorCode(), error.getMessage()));
		else
			updateStatusesUmp();
	}

	public final void onBannerDismissed(FormError error)
	{
		Logger2.info("GSConsent [main]: ShowBannerUIUMP: form dismissed");
		// Same handling as onPreferenceCenterDismissed, for the consent form opened by
		// showConsentForm.
		if (error != null)
			Logger2.info("GSConsent [main]: ShowBannerUIUMP: and error happened on dismissal: " + String.format("%s: %s", error.getErrorCode(), error.getMessage()));
		else
			updateStatusesUmp();
	}

}
