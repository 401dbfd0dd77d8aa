/*
 * Forwards game-service events to the Amazon Mobile Analytics SDK, recording one AnalyticsEvent
 * per callback. The constructor creates the MobileAnalyticsManager, replays any stored afid and
 * user id through send, and then registers with the lifecycle manager. onInit later reads settings
 * to decide whether IP, advertising-id and Android-id values are attached to generic events,
 * records an "init" event and flushes. Generic AdsEvent objects pass through send, which prefixes
 * their names by event type, while the other callbacks build fixed event names directly. Pause and
 * resume work goes to one shared daemon thread, and each event method catches and logs its own
 * exceptions.
 */
package com.jalnolix.gsservices.stats;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.monetization.AmazonMonetizationEventBuilder;
import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.settings.SettingsStore;
import com.jalnolix.gsservices.utils.InitListener;
import com.jalnolix.gsservices.utils.LifecycleManager;
import com.jalnolix.gsservices.utils.Logger2;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every instance shares the static lifecycleExecutor, so pause and resume tasks from all instances
 * run one at a time in submission order; the per-instance fields hold the identifiers that send
 * may attach.
 */
public class AwsStatsSender extends StatsSender
  implements InitListener
{
  /**
   * Event type given to afid_set and user_id_set events; send turns it into the "a_" name and
   * attribute prefix for non-internal events.
   */
  private static final String kApiSubsystem = "a";
  /**
   * Event type that send compares against to decide whether the dsa_/dsm_ prefixes replace the
   * type prefix.
   */
  private static final String kClientSubsystem = "c";
  /**
   * Read in onInit as an int from the settings config; any nonzero value, or absence of the key
   * (default 1), enables attaching the advertising id.
   */
  private static final String kSettingAllowAdvertisingInfo = "aws_allow_advertising_id_info";
  private static final String kSettingAllowDeviceIdInfo = "aws_allow_device_id_info";
  private static final String kSettingAllowNetworkInfo = "aws_allow_network_info";
  /**
   * Read both as a stored boolean in the constructor (default false) and as an int in onInit
   * (default 1); onInit writes the boolean back when the two disagree.
   */
  private static final String kSettingAllowPrefixes = "aws_allow_special_prefixes";

  /**
   * A single thread means lifecycle tasks never overlap and run in the order they were submitted;
   * the factory makes it a daemon so it does not keep the process alive.
   */
  public static final ExecutorService lifecycleExecutor = Executors.newSingleThreadExecutor(AwsStatsSender::createDaemonThread);

  /**
   * Stays null if getOrCreateInstance throws in the constructor; event methods then hit a
   * NullPointerException inside their try and only log it, while onPause and onResume return
   * early.
   */
  public MobileAnalyticsManager analyticsManager;
  /**
   * The has* flags start false and are set only in onInit when settings are loaded, so send
   * attaches no IP, advertising id or device id before that.
   */
  public boolean hasNetworkInfo = false;
  public String ipAddress = "";
  public boolean hasAdvertisingInfo = false;
  /**
   * These three are written both by setAdvertisingInfo and by onInit from the LifecycleManager;
   * whichever runs later wins.
   */
  public boolean advertisingIdAvailable = false;
  public boolean limitAdTracking = false;
  public String advertisingId = "";
  public boolean hasDeviceIdInfo = false;
  /**
   * Remains "" when Settings.Secure returns null or throws.
   */
  public String deviceId = "";
  public Context context = null;
  /**
   * Seeded from the stored boolean in the constructor and possibly replaced in onInit; send reads
   * it for every event.
   */
  public boolean specialPrefixesEnabled = false;

  @Override
  public void setAdvertisingInfo(final boolean isAvailable, final boolean isLAT, final String id)
  {
    // Stored without checking hasAdvertisingInfo; that flag is checked only when send attaches the
    // values.
    advertisingIdAvailable = isAvailable;
    limitAdTracking = isLAT;
    advertisingId = id;
  }

  /**
   * Converts a generic AdsEvent into one recorded event. Internal events keep their name as is;
   * others become eventType + "_" + name, so type "c" and name "click" give "c_click".
   */
  @Override
  public void send(final String userId, final AdsEvent evt)
  {
    try {
      final String eventName;

      if (evt.internal) {
        eventName = evt.eventName;
      } else {
        eventName = evt.eventType + "_" + evt.eventName;
      }

      final AnalyticsEvent ev = analyticsManager.getEventClient().createEvent(eventName);
      // Client events use the dsa_/dsm_ prefixes instead of the event type when special prefixes are enabled
      final boolean noprefixes = specialPrefixesEnabled && evt.eventType.equals(kClientSubsystem) && !evt.internal;

      Logger2.info("AWS: custom event: '" + eventName + "'");

      // Internal events carry only their own attributes and metrics, with no user_id and none of
      // the extra identifiers below.
      if (!evt.internal) {
        ev.withAttribute("user_id", userId);
      }

      for (AdsEvent.AdsEventAttribute attr : evt.attributes) {
        // Attribute prefix: internal gives none; with noprefixes, "dsa_" is added unless the name
        // already starts with "dsa" ("place" becomes "dsa_place", "dsa_place" stays); otherwise
        // the type prefix, e.g. "a_afid".
        final String prefixed = evt.internal ? "" : (noprefixes ? (attr.name.startsWith("dsa") ? "" : "dsa_") : (evt.eventType + "_"));

        ev.withAttribute(prefixed + attr.name, attr.value);
        Logger2.info("AWS: attribute added: " + prefixed + attr.name + "=" + attr.value);
      }

      for (AdsEvent.AdsEventMetric metr : evt.metrics) {
        // Same choice as for attributes but with "dsm": "time" becomes "dsm_time", and any name
        // already beginning with "dsm" is left unchanged.
        final String prefixed = evt.internal ? "" : (noprefixes ? (metr.name.startsWith("dsm") ? "" : "dsm_") : (evt.eventType + "_"));

        ev.withMetric(prefixed + metr.name, metr.value);
        Logger2.info("AWS: metric added: " + prefixed + metr.name + "=" + metr.value);
      }

      // The IP is attached only when the event's dirty flag is set; ipAddress was captured once in
      // onInit, so it reflects the address at that moment.
      if (evt.dirty && hasNetworkInfo && !evt.internal) {
        ev.withAttribute("dsa_ip", ipAddress);
        Logger2.info("AWS: attribute added: dsa_ip = " + ipAddress);
      }

      // Needs the event's reported flag, the setting and an available id; limit-ad-tracking is
      // sent as a metric of 1.0 when enabled and 0.0 otherwise.
      if (evt.reported && hasAdvertisingInfo && advertisingIdAvailable && !evt.internal) {
        final String value = advertisingId;
        ev.withAttribute("dsa_advert_id", value);
        Logger2.info("AWS: attribute added: dsa_advert_id = " + value);
        final double lat = limitAdTracking ? 1.0 : 0.0;
        ev.withMetric("dsa_limit_ad_tracking", lat);
        Logger2.info("AWS: attribute added: dsa_limit_ad_tracking = " + lat);
      }

      // The Android id is attached only for events with the failed flag set and when the device-id
      // setting allowed it in onInit.
      if (evt.failed && hasDeviceIdInfo && !evt.internal) {
        final String value = deviceId;
        ev.withAttribute("dsa_device_id", value);
        Logger2.info("AWS: attribute added: dsa_device_id = " + value);
      }

      // Recording queues the event in the SDK; the upload happens on submitEvents, called from
      // onActivate and the pause/resume tasks.
      this.analyticsManager.getEventClient().recordEvent(ev);
    } catch(Exception e) {
      // Any exception, including one from a null manager or a null field of evt, drops this event
      // after logging.
      Logger2.error("Failed AWS event: " + e.getMessage());
    }
  }

  /**
   * Scans interfaces and their addresses in enumeration order and returns the first non-loopback
   * address of the requested family: true asks for IPv4, false for IPv6. Returns "" when none
   * matches, when there are no interfaces, or on an exception. The shown code calls it only with
   * true.
   */
  public final String getIpAddress(boolean getIPv4OrV6Address)
  {
    try {
      List <NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
      for (NetworkInterface intf : interfaces) {
        List <InetAddress> addrs = Collections.list(intf.getInetAddresses());
        for (InetAddress addr : addrs) {
          if (!addr.isLoopbackAddress()) {
            String sAddr = addr.getHostAddress();
            // The family is decided from the text form: IPv6 host addresses contain ':', IPv4 ones
            // never do.
            boolean isIPv4 = sAddr.indexOf(':') < 0;

            if (getIPv4OrV6Address && isIPv4) {
              return sAddr;
            } else {
              if (!getIPv4OrV6Address && !isIPv4) {
                // IPv6 results drop the scope suffix after '%' and are upper-cased, so
                // "fe80::1a2b%wlan0" becomes "FE80::1A2B".
                int delim = sAddr.indexOf('%');
                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
              }
            }
          }
        }
      }
    } catch(Exception e) {
      Logger2.error("GetIPAddress: exception: " + e.getMessage());
    }

    return "";
  }

  /**
   * Yields "unknown" when the lookup throws and the literal string "null" when no installer is
   * recorded; the result becomes the init event's installer attribute.
   */
  public final String getInstallerPackage()
  {
    String installer = "unknown";
    try {
      installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
      if (installer == null) {
        installer = "null";
      }
    } catch(Exception e) {
      Logger2.error("GetInstaller: exception: " + e.getMessage());
    }

    Logger2.info("GetInstaller: " + installer);

    return installer;
  }

  /**
   * For each signing certificate, hashes its bytes with the "SHA" MessageDigest (SHA-1) and
   * Base64-encodes the digest with flag 0 (Base64.DEFAULT), joining entries with ";". An exception
   * midway leaves the entries already built; no signatures give "".
   */
  public final String getSignatureHash()
  {
    StringBuilder builder = new StringBuilder();

    try {
      for (Signature signature : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures) {
        MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(signature.toByteArray());
        // The separator goes only between entries, so a single certificate yields one encoded hash
        // with no ';'.
        if (builder.length() != 0) {
          builder.append(";");
        }
        builder.append(Base64.encodeToString(md.digest(), 0));
      }
    } catch (Exception e) {
      Logger2.error("GetSignature: exception: " + e.getMessage());
    }

    Logger2.info("GetSignature: " + builder.toString());

    return builder.toString();
  }

  /**
   * Order matters: the manager must exist before the stored ids are replayed, because each replay
   * records through it, and listener registration comes last.
   */
  public AwsStatsSender(final GameServices services, final Context context, String key, String altKey)
  {
    super(StatsManager.amaSender);
    setup(services, "aws_filter");
    this.context = context;

    // The same two keys are published into the static AdsSettings fields and passed to the SDK
    // below.
    AdsSettings.bannerTag = key;
    AdsSettings.bannerTagAlt = altKey;

    // Uses the stored boolean because the settings config may not be loaded yet; onInit can
    // overwrite it.
    specialPrefixesEnabled = this.services.getSettingBoolean(kSettingAllowPrefixes, false);
    try {
      // If this throws, analyticsManager stays null and every later event is logged as failed
      // instead of recorded.
      analyticsManager = MobileAnalyticsManager.getOrCreateInstance(context, key, altKey);

      Logger2.info("AWS inited");
    } catch(Exception e) {
      Logger2.error("Failed to init AWS stats: " + e.getMessage());
    }

    final String afid = services.getDataStore().getAfid();
    final String userID = services.getDataStore().getUserId();

    // afid_set is replayed before user_id_set; setUserId is still given the afid even when it is
    // null or empty.
    if (afid != null && !afid.isEmpty()) {
      onSetAfId(userID, afid);
    }
    if (userID != null && !userID.isEmpty()) {
      setUserId(userID, afid);
    }

    this.services.getLifecycle().addListener(this);
  }

  /**
   * Named thread for the lifecycle executor; daemon so pending pause/resume work never blocks
   * process exit.
   */
  public static Thread createDaemonThread(Runnable r) {
    Thread t = new Thread(r, "AWSStatsLifecycle");
    t.setDaemon(true);
    return t;
  }

  /**
   * Logs the task name only after a successful run; an exception is logged with the name and does
   * not propagate to the executor thread.
   */
  public static void runLifecycleTask(final Runnable task, final String name) {
    try {
      task.run();
      Logger2.info("AWS: " + name);
    } catch(Exception e) {
      Logger2.error("Failed AWS lifecycle (" + name + "): " + e.getMessage());
    }
  }

  public static void submitLifecycle(final String name, final Runnable task) {
    // Returns at once; the task runs later on the lifecycle thread, after any task submitted
    // before it.
    lifecycleExecutor.execute(() -> runLifecycleTask(task, name));
  }

  /**
   * Pauses the session and then flushes, so events recorded up to the pause are submitted.
   */
  public static void pauseSession(final MobileAnalyticsManager manager) {
    manager.getSessionClient().pauseSession();
    manager.getEventClient().submitEvents();
  }

  /**
   * Resumes the session and flushes in the same order as pauseSession.
   */
  public static void resumeSession(final MobileAnalyticsManager manager) {
    manager.getSessionClient().resumeSession();
    manager.getEventClient().submitEvents();
  }

  @Override
  public void onInit(String userId, String afid, int connection, String clientSDKVersion)
  {
    // Without loaded settings none of the flags change (they remain false at first), but the init
    // event below is still recorded and flushed.
    if (this.services.isSettingsLoaded()) {
      SettingsStore settings = this.services.getSettingsConfig();

      // getInt with default 1 means a missing key enables network info.
      hasNetworkInfo = (settings.getInt(kSettingAllowNetworkInfo, 1) != 0);
      if (hasNetworkInfo) {
        // The IPv4 address is captured only here; later network changes are not reflected in
        // dsa_ip.
        ipAddress = getIpAddress(true);
      }

      hasAdvertisingInfo = (services.getSettingsConfig().getInt(kSettingAllowAdvertisingInfo, 1) != 0);
      if (hasAdvertisingInfo) {
        // A null LifecycleManager leaves any values set earlier by setAdvertisingInfo in place.
        LifecycleManager l = services.getLifecycle();

        if (l != null) {
          advertisingIdAvailable = l.isAdvertisingIdAvailable();
          limitAdTracking = l.isLimitAdTrackingEnabled();
          advertisingId = l.getAdvertisingId();
        }
      }

      hasDeviceIdInfo = (services.getSettingsConfig().getInt(kSettingAllowDeviceIdInfo, 1) != 0);
      if (hasDeviceIdInfo) {
        try {
          // deviceId keeps its previous value when ANDROID_ID is null.
          String id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
          if (id != null) {
            deviceId = id;
          }
        } catch(Exception e) {
          // Logged through android.util.Log with tag "GSAds" rather than Logger2.
          Log.e("GSAds", "AWSStatsSender: something wrong when loading device (android) ID: " + e.getMessage());
        }
      }

      // Here the default is 1 (enabled), unlike the constructor's false; when they differ the
      // field changes and the boolean is saved so the next construction starts with it.
      final boolean s = services.getSettingsConfig().getInt(kSettingAllowPrefixes, 1) != 0;
      if (s != specialPrefixesEnabled) {
        this.specialPrefixesEnabled = s;
        this.services.setSettingBoolean(kSettingAllowPrefixes, s);
      }
    } else {
      Logger2.error("AWS OnInit: called with services being non inited, cannot settle up properly");
    }

    try {
      // Signature and installer are computed on every call, each doing a package manager lookup,
      // and the event gets a freshly generated event id.
      final AnalyticsEvent ev = analyticsManager.getEventClient().createEvent("init").withAttribute("user_id", userId).withAttribute("afid", afid).
              withAttribute("sdk_version", clientSDKVersion).withAttribute("signature", getSignatureHash()).
              withAttribute("installer", getInstallerPackage()).withAttribute(AdsEvent.eventIdKey(), AdsEvent.generateId().toString()).withMetric("connection", (double) connection);

      analyticsManager.getEventClient().recordEvent(ev);
      Logger2.info("AWS init - " + clientSDKVersion + " - " + afid);

      // An empty or null userId is only reported after the init event has already been recorded
      // with it.
      if (userId == null || userId.isEmpty()) {
        Logger2.error("Empty or null UserID during AWS initialization (and sending basic 'init' event)");
      }

      // Flushes immediately so init is submitted without waiting for a pause.
      onActivate();
    } catch(Exception e) {
      Logger2.error("Failed AWS event: " + e.getMessage());
    }
  }

  @Override
  public void onInitAds(int connection, String keyHash)
  {
    try
    {
      // Records init_ads with the key hash and a new event id, then flushes like onInit.
      final AnalyticsEvent ev = this.analyticsManager.getEventClient().createEvent("init_ads").
              withAttribute("key_hash", keyHash).withAttribute(AdsEvent.eventIdKey(), AdsEvent.generateId().toString()).withMetric("connection", (double) connection);

      this.analyticsManager.getEventClient().recordEvent(ev);
      Logger2.info("AWS init ads - key hash: " + keyHash);

      onActivate();
    } catch(Exception e) {
      Logger2.error("Failed AWS event: " + e.getMessage());
    }
  }

  @Override
  public void onLogGIResult(int connection, int checkErrors, int organicNumber, int installDays, int purchaseCents, int gameItemsWon, int codeWrong)
  {
    try
    {
      // All counts are widened to double metrics; this event carries neither user_id nor an event
      // id.
      final AnalyticsEvent ev = this.analyticsManager.getEventClient().createEvent("gs.result").
              withMetric("organic", (double) organicNumber).
              withMetric("days", (double) installDays).
              withMetric("cents", (double) purchaseCents).
              withMetric("won", (double) gameItemsWon).
              withMetric("lost", (double) codeWrong).withMetric("connection", (double) connection);

      this.analyticsManager.getEventClient().recordEvent(ev);
      Logger2.info("AWS: gs.result");
    } catch(Exception e) {
      Logger2.error("Failed AWS event: " + e.getMessage());
    }
  }

  @Override
  public void onItemUsed(String userId, int connection, String gameSlot)
  {
    try
    {
      // No event id is attached to this event.
      final AnalyticsEvent ev = this.analyticsManager.getEventClient().createEvent("item.used").
              withAttribute("user_id", userId).withAttribute("gameslot", gameSlot).withMetric("connection", (double) connection);

      this.analyticsManager.getEventClient().recordEvent(ev);
      Logger2.info("AWS: item.used");
    } catch(Exception e) {
      Logger2.error("Failed AWS event: " + e.getMessage());
    }
  }

  @Override
  public void onIncentiveShown(String userId, int connection, String adUnitId, String placementId)
  {
    try
    {
      // Ad unit goes into "adid" and placement into "fid", the same keys the video events use; no
      // event id is attached.
      final AnalyticsEvent ev = this.analyticsManager.getEventClient().createEvent("insentive.shown").
              withAttribute("user_id", userId).
              withAttribute("adid", adUnitId).
              withAttribute("fid", placementId).
              withMetric("connection", (double) connection);

      this.analyticsManager.getEventClient().recordEvent(ev);
      Logger2.info("AWS: insentive.shown");
    } catch(Exception e) {
      Logger2.error("Failed AWS event: " + e.getMessage());
    }
  }

  @Override
  public void onPrerollPlayed(String userId, int connection, String preroll)
  {
    try
    {
      final AnalyticsEvent ev = this.analyticsManager.getEventClient().createEvent("preroll").
              withAttribute("user_id", userId).
              withAttribute("preroll", preroll).
              withAttribute(AdsEvent.eventIdKey(), AdsEvent.generateId().toString()).
              withMetric("connection", (double) connection);

      this.analyticsManager.getEventClient().recordEvent(ev);
      Logger2.info("AWS: preroll");
    } catch(Exception e) {
      Logger2.error("Failed AWS event: " + e.getMessage());
    }
  }

  @Override
  public void onRequestVideo(String userId, int connection, String slotId, String bidder, TriState personalizedFlag)
  {
    try
    {
      // personalized is the enum constant's name; a null personalizedFlag throws inside the try,
      // so the event is not recorded.
      final AnalyticsEvent ev = this.analyticsManager.getEventClient().createEvent("video.request").
              withAttribute("user_id", userId).
              withAttribute("slot_id", slotId).
              withAttribute("bidder", bidder).
              withAttribute(AdsEvent.eventIdKey(), AdsEvent.generateId().toString()).
              withMetric("connection", (double) connection).
              withAttribute("personalized", personalizedFlag.name());

      this.analyticsManager.getEventClient().recordEvent(ev);
      Logger2.info("AWS: video.request");
    } catch(Exception e) {
      Logger2.error("Failed AWS event: " + e.getMessage());
    }
  }

  @Override
  public void onRequestVideoCompleted(String userId, int connection, String slotId, String bidder, String adUnitId, String placementId, TriState personalizedFlag)
  {
    try
    {
      final AnalyticsEvent ev = this.analyticsManager.getEventClient().createEvent("video.completed").
              withAttribute("user_id", userId).
              withAttribute("slot_id", slotId).
              withAttribute("bidder", bidder).
              withAttribute("adid", adUnitId).
              withAttribute("fid", placementId).
              withAttribute(AdsEvent.eventIdKey(), AdsEvent.generateId().toString()).
              withMetric("connection", (double) connection).
              withAttribute("personalized", personalizedFlag.name());

      this.analyticsManager.getEventClient().recordEvent(ev);
      Logger2.info("AWS: video.completed");
    } catch(Exception e) {
      Logger2.error("Failed AWS event: " + e.getMessage());
    }
  }

  @Override
  public void onRequestVideoFailed(String userId, int connection, String slotId, String bidder, String failReason, String adUnitId, String placementId, TriState personalizedFlag)
  {
    try
    {
      String reason = failReason;

      // Reasons of 199 characters or more keep their first 197, e.g. 250 characters become 197
      // while 198 stay whole; a null failReason throws and drops the event.
      if (failReason.length() >= 199) {
        reason = failReason.substring(0, 197);
      }

      final AnalyticsEvent ev = this.analyticsManager.getEventClient().createEvent("video.failed").
              withAttribute("user_id", userId).
              withAttribute("slot_id", slotId).
              withAttribute("reason", reason).
              withAttribute("bidder", bidder).
              withAttribute("adid", adUnitId).
              withAttribute("fid", placementId).
              withAttribute(AdsEvent.eventIdKey(), AdsEvent.generateId().toString()).
              withMetric("connection", (double) connection).
              withAttribute("personalized", personalizedFlag.name());

      this.analyticsManager.getEventClient().recordEvent(ev);
      Logger2.info("AWS: video.failed");
    } catch(Exception e) {
      Logger2.error("Failed AWS event: " + e.getMessage());
    }
  }

  @Override
  public void onVideoStarted(String userId, int connection, String gameSlot, String slotId, String bidder, String adUnitId, String placementId, String network)
  {
    try
    {
      // The network argument is stored under "place", whereas onVideoFinished uses "network" for
      // its pendingValue.
      final AnalyticsEvent ev = this.analyticsManager.getEventClient().createEvent("video.started").
              withAttribute("user_id", userId).
              withAttribute("slot_id", slotId).
              withAttribute("gameslot", gameSlot).
              withAttribute("bidder", bidder).
              withAttribute("adid", adUnitId).
              withAttribute("fid", placementId).withAttribute("place", network).
              withAttribute(AdsEvent.eventIdKey(), AdsEvent.generateId().toString()).withMetric("connection", (double) connection);

      this.analyticsManager.getEventClient().recordEvent(ev);
      Logger2.info("AWS: video.started");
    } catch(Exception e) {
      Logger2.error("Failed AWS event: " + e.getMessage());
    }
  }

  @Override
  public void onVideoFinished(String userId, int connection, String gameSlot, String slotId, String bidder, boolean complete, boolean skipped, String adUnitId, String placementId, String adapterName, String pendingValue)
  {
    try
    {
      // complete maps to the success metric and skipped to the clicked metric as 1.0/0.0;
      // adapterName goes under impid and pendingValue under network.
      final AnalyticsEvent ev = this.analyticsManager.getEventClient().createEvent("video.finish").
              withAttribute("user_id", userId).
              withAttribute("slot_id", slotId).
              withAttribute("bidder", bidder).
              withAttribute("gameslot", gameSlot).
              withAttribute("adid", adUnitId).
              withAttribute("fid", placementId).
              withAttribute("impid", adapterName).
              withAttribute("network", pendingValue).
              withAttribute(AdsEvent.eventIdKey(), AdsEvent.generateId().toString()).
              withMetric("success", complete ? 1.0 : 0.0).
              withMetric("clicked", skipped ? 1.0 : 0.0).
              withMetric("connection", (double) connection);

      this.analyticsManager.getEventClient().recordEvent(ev);
      Logger2.info("AWS: video.finish");
    } catch(Exception e) {
      Logger2.error("Failed AWS event: " + e.getMessage());
    }
  }

  @Override
  public void onAuctionStarted(String userId, int connection, String slotId, String format, String bidders)
  {
    try
    {
      final AnalyticsEvent ev = this.analyticsManager.getEventClient().createEvent("auction.start").
              withAttribute("user_id", userId).
              withAttribute("slot_id", slotId).
              withAttribute("a_type", format).
              withAttribute("bidders", bidders).
              withAttribute(AdsEvent.eventIdKey(), AdsEvent.generateId().toString()).
              withMetric("connection", (double) connection);

      this.analyticsManager.getEventClient().recordEvent(ev);
      Logger2.info("AWS: auction.start");
    } catch(Exception e) {
      Logger2.error("Failed AWS event: " + e.getMessage());
    }
  }

  @Override
  public void onAuctionCompleted(String userId, int connection, String slotId, String format, String bidders, String winner, float timeTook)
  {
    try
    {
      // timeTook is widened from float to double for the timetook metric.
      final AnalyticsEvent ev = this.analyticsManager.getEventClient().createEvent("auction.finish").
              withAttribute("user_id", userId).
              withAttribute("slot_id", slotId).
              withAttribute("a_type", format).
              withAttribute("bidders", bidders).
              withAttribute("winner", winner).
              withAttribute(AdsEvent.eventIdKey(), AdsEvent.generateId().toString()).
              withMetric("connection", (double) connection).withMetric("timetook", (double) timeTook);

      this.analyticsManager.getEventClient().recordEvent(ev);
      Logger2.info("AWS: auction.finish");
    } catch(Exception e) {
      Logger2.error("Failed AWS event: " + e.getMessage());
    }
  }

  @Override
  public void onAuctionFailed(String userId, int connection, String slotId, String format, String bidders)
  {
    try
    {
      // Same attribute set as auction.start, differing only in event name; onAuctionTimedout below
      // follows the same shape.
      final AnalyticsEvent ev = this.analyticsManager.getEventClient().createEvent("auction.fail").
              withAttribute("user_id", userId).
              withAttribute("slot_id", slotId).
              withAttribute("a_type", format).
              withAttribute("bidders", bidders).
              withAttribute(AdsEvent.eventIdKey(), AdsEvent.generateId().toString()).
              withMetric("connection", (double) connection);

      this.analyticsManager.getEventClient().recordEvent(ev);
      Logger2.info("AWS: auction.fail");
    } catch(Exception e) {
      Logger2.error("Failed AWS event: " + e.getMessage());
    }
  }

  @Override
  public void onAuctionTimedout(String userId, int connection, String slotId, String format, String bidders)
  {
    try
    {
      final AnalyticsEvent ev = this.analyticsManager.getEventClient().createEvent("auction.timeout").
              withAttribute("user_id", userId).
              withAttribute("slot_id", slotId).
              withAttribute("a_type", format).
              withAttribute("bidders", bidders).
              withAttribute(AdsEvent.eventIdKey(), AdsEvent.generateId().toString()).
              withMetric("connection", (double) connection);

      this.analyticsManager.getEventClient().recordEvent(ev);
      Logger2.info("AWS: auction.timeout");
    } catch(Exception e) {
      Logger2.error("Failed AWS event: " + e.getMessage());
    }
  }

  @Override
  public void onSlotOnScreen(String userId, int connection, String gameSlot, String slotId, String bidder, boolean canShow, boolean eligible, boolean alreadyPrepared)
  {
    try
    {
      // The status metric is 5 when the slot is not eligible. When eligible, it is 1 if it cannot
      // show, 3 if it can show and is already prepared, and 2 if it can show and is not prepared.
      int onScreen = 5;
      // canShow and alreadyPrepared are ignored when not eligible, so an ineligible slot that is
      // prepared still reports 5.
      if (eligible) {
        if (canShow) {
          if (alreadyPrepared) {
            onScreen = 3;
          } else {
            onScreen = 2;
          }
        } else {
          onScreen = 1;
        }
      } else {
        onScreen = 5;
      }

      final AnalyticsEvent ev = this.analyticsManager.getEventClient().createEvent("slot.onscreen").
              withAttribute("user_id", userId).
              withAttribute("gameslot", gameSlot).
              withAttribute("slot_id", slotId).
              withAttribute("bidder", bidder).
              withAttribute(AdsEvent.eventIdKey(), AdsEvent.generateId().toString()).
              withMetric("connection", (double) connection).withMetric("status", (double) onScreen);

      this.analyticsManager.getEventClient().recordEvent(ev);
      Logger2.info("AWS: slot.onscreen");
    } catch(Exception e) {
      Logger2.error("Failed AWS event: " + e.getMessage());
    }
  }

  @Override
  public void onPurchase(String userId, String orderId, String currency, String formattedPrice, String locale, String productKey, int quantity, boolean purchased, boolean restored)
  {
    try {
      // The formatted price is the locale joined directly to formattedPrice, e.g. "en_US" and
      // "$0.99" give "en_US$0.99"; userId, orderId, currency, purchased and restored are not used.
      final String itemPrice = locale + formattedPrice;
      final AmazonMonetizationEventBuilder eventBuilder = AmazonMonetizationEventBuilder.create(this.analyticsManager.getEventClient());
      final double itemQuantity = quantity;
      // quantity is widened to double for the builder; the built event is recorded through the
      // same event client.
      AnalyticsEvent event = eventBuilder.withProductId(productKey).withFormattedItemPrice(itemPrice).withQuantity(itemQuantity).build();

      Logger2.info("AWS: purchase event: sku: " + productKey + ", formatted item price: " + itemPrice + ", quantity: " + itemQuantity);

      this.analyticsManager.getEventClient().recordEvent(event);
    } catch(Exception e) {
      Logger2.error("Failed AWS purchase event: " + e.getMessage());
    }
  }

  @Override
  public void onSetAfId(String userId, String afid)
  {
    try
    {
      // An empty afid is logged as an error, yet the event is still sent.
      Logger2.info("AWS OnAFIDSet: userID - " + userId + ", AFID - " + afid);

      if (afid == null || afid.isEmpty()) {
        Logger2.error("Empty or null AFID during AWS OnAFIDSet");
      }

      // Goes through send with type "a", so for a non-internal event the name becomes "a_afid_set"
      // with attributes "a_user_id" and "a_afid" alongside send's own user_id.
      send(userId, new AdsEvent("afid_set").addAttribute("user_id", userId).addAttribute("afid", afid).setEventType(kApiSubsystem));
    } catch(Exception e) {
      Logger2.error("Failed AWS OnAFIDSet: " + e.getMessage());
    }
  }

  @Override
  public void setUserId(String userId, String afid)
  {
    try
    {
      Logger2.info("AWS OnUserIDSet: userID - " + userId + ", AFID - " + afid);

      if (userId == null || userId.isEmpty()) {
        Logger2.error("Empty or null UserID during AWS OnUserIDSet");
      }

      // Same path as onSetAfId, giving "a_user_id_set" for a non-internal event; an empty userId
      // is still sent.
      send(userId, new AdsEvent("user_id_set").addAttribute("user_id", userId).addAttribute("afid", afid).setEventType(kApiSubsystem));
    } catch(Exception e) {
      Logger2.error("Failed AWS OnUserIDSet: " + e.getMessage());
    }
  }

  @Override
  public void onBidderFailed(String userId, int connection, String slotId, String bidder, String reason)
  {
    try
    {
      // The reason is passed through at full length, unlike video.failed, which cuts it to 197
      // characters.
      final AnalyticsEvent ev = this.analyticsManager.getEventClient().createEvent("bidder.failed").
              withAttribute("user_id", userId).
              withAttribute("slot_id", slotId).
              withAttribute("bidder", bidder).
              withAttribute("reason", reason).
              withAttribute(AdsEvent.eventIdKey(), AdsEvent.generateId().toString()).
              withMetric("connection", (double) connection);

      this.analyticsManager.getEventClient().recordEvent(ev);
      Logger2.info("AWS: bidder.failed");
    } catch(Exception e) {
      Logger2.error("Failed AWS event: " + e.getMessage());
    }
  }

  @Override
  public void onActivate()
  {
    try {
      Logger2.info("Flushing AWS events");
      // Submits every queued event; called after init, init_ads and from the pause/resume tasks. A
      // failure is logged without the exception message.
      this.analyticsManager.getEventClient().submitEvents();
    } catch(Exception e) {
      Logger2.error("Failed AWS flush");
    }
  }

  @Override
  public void onImpressionConfirm(String userId, int connection, String impressionId, String custom0, String custom1, String custom2, int confirmed)
  {
    try
    {
      // The int confirmed becomes the success metric and the three custom strings go under c0, c1
      // and c2; no event id is attached.
      final AnalyticsEvent ev = this.analyticsManager.getEventClient().createEvent("confirm").
              withAttribute("user_id", userId).
              withAttribute("impression_id", impressionId).
              withAttribute("c0", custom0).
              withAttribute("c1", custom1).
              withAttribute("c2", custom2).
              withMetric("connection", (double) connection).
              withMetric("success", (double) confirmed);

      this.analyticsManager.getEventClient().recordEvent(ev);
      Logger2.info("AWS: item.used");
    } catch(Exception e) {
      Logger2.error("Failed AWS event: " + e.getMessage());
    }
  }

  @Override
  public void onPause(int connection) {
    // The manager is copied into a local so the queued task uses the reference seen now; with no
    // manager, nothing is queued. The connection argument is not used.
    final MobileAnalyticsManager manager = analyticsManager;
    if (manager == null) {
      return;
    }

    submitLifecycle("pause, submit", () -> pauseSession(manager));
  }

  @Override
  public void onResume(int connection) {
    // Mirrors onPause: copies the manager, skips when it is null and queues the resume task behind
    // any earlier pause on the same thread.
    final MobileAnalyticsManager manager = analyticsManager;
    if (manager == null) {
      return;
    }

    submitLifecycle("resume", () -> resumeSession(manager));
  }

}
