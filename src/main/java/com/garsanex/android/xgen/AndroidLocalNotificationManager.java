/*
 * Schedules, stores and shows Android notifications for the engine: local ones fired by
 * AlarmManager and push ones built from a PushNotificationInfo. schedule() takes an id from a
 * counter kept in shared preferences, records it in two static collections, arms an alarm whose
 * broadcast carries the notification data as an Object array, and queues a save; onReceive later
 * unpacks that array and posts the notification. The id list is stored as a string in shared
 * preferences and the per-id LocalNotificationInfo maps in a save file, and rescheduleAll reloads
 * both to arm the alarms again. Every public method that changes or reads the static collections
 * does its work as a task on one single-thread executor, so those tasks run one at a time in the
 * order they were queued.
 */
package com.garsanex.android.xgen;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AndroidLocalNotificationManager extends BroadcastReceiver {
    /**
     * Positions of each field in the Object array built by scheduleWithContext and unpacked in
     * onReceive; both places must use this same order, so any new field needs a new index here and
     * a matching slot in the array literal.
     */
    private static final int NOTIF_DATA_GID_INDEX = 0;
    private static final int NOTIF_DATA_CHANNEL_INDEX = 1;
    private static final int NOTIF_DATA_TITLE_INDEX = 2;
    private static final int NOTIF_DATA_BODY_INDEX = 3;
    private static final int NOTIF_DATA_ACTION_INDEX = 4;
    private static final int NOTIF_DATA_USER_INFO_INDEX = 5;
    private static final int NOTIF_DATA_SOUND_INDEX = 6;
    private static final int NOTIF_DATA_BADGE_NUMBER_INDEX = 7;

    /**
     * Shared preferences file holding the id counter, the default channel id and the id list that
     * save() writes as a string.
     */
    private static final String ServicePrefs = "NotifyServicePrefs";

    /**
     * Key of the id-to-info map inside the save dictionary; saveInfo writes under it and loadInfo
     * reads it back.
     */
    private static final String kNotificationsMap = "notifications";
    /**
     * File name passed to SaveHelpers by both saveInfo and loadInfo, so both must name the same
     * file.
     */
    private static final String kSaveFileName = "notifications.sav";

    // идентификаторы локальных оповещений
    private static ArrayList<Integer> mActiveLocalNotifications = new ArrayList<Integer>();
    // информация локальных оповещений
    private static HashMap<Integer, LocalNotificationInfo> mActiveLocalNotificationInfoMap = new HashMap<>();

    /**
     * One worker thread: the tasks queued by schedule, save, clearAll, load, rescheduleAll and
     * addPushNotification never overlap, which is what keeps the unsynchronized static collections
     * consistent and makes a save() queued from inside a task run after that task ends.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    private static Context context_=null;

    /**
     * Returns the stored counter value and stores the next one, so each call yields a new id that
     * also survives restarts. It starts at 0; at Integer.MAX_VALUE it returns 0 and stores 1, so
     * result+1 cannot overflow. apply() writes to disk later, but the in-memory preferences see
     * the new value at once, so back-to-back calls still get distinct ids.
     */
    public static int getIntentGid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(ServicePrefs, Context.MODE_PRIVATE);

        int result = prefs.getInt("nextNotificationId", 0);
        SharedPreferences.Editor editor = prefs.edit();

        if(result == Integer.MAX_VALUE) result = 0;

        editor.putInt("nextNotificationId", result+1);
        editor.apply();

        return result;
    }

    /**
     * Same counter, read through the engine's current activity; a null activity makes the other
     * overload throw.
     */
    public static int getIntentGid() {
        Activity activity = XGenEngineStarter.getActivity();
        return getIntentGid(activity);
    }

    // показ локального оповещения по срабатыванию таймера
    private static void addNotification(Context context, int notifId, String notifChannelId, String notifTitle, String notifText, String action, String userInfo, String sound) {
        try {
            // Builds and posts the notification for a fired alarm. A sound name that matches a raw
            // resource is played from its android.resource URI; a name with no such resource
            // (getIdentifier returns 0) falls back to the system default sound; an empty name
            // leaves sound unset. Any exception is printed and nothing is posted.
            int soundFlags = 0;
            // Local notifications pass an empty deep link, so a tap only relaunches the app with
            // the stored userInfo extra.
            NotificationCompat.Builder builder = makeBaseNotificationBuilder(context, notifChannelId, notifTitle, notifText, userInfo, "");
            if(!sound.equals("")){

                String uri = "android.resource://" + context.getPackageName() + "/raw/" + sound;
                int resId = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
                if(resId == 0) {
                    soundFlags = soundFlags | NotificationCompat.DEFAULT_SOUND;
                }
                else {
                    builder.setSound(Uri.parse(uri));
                }
            }

            if(soundFlags != 0) builder.setDefaults(soundFlags);
            postNotification(context, notifId, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the icon bitmaps on the executor thread before building, because getBitmapFromURL
     * does blocking network I/O. When the big icon URL equals the icon URL the first bitmap is
     * reused, saving a second download. A failed download leaves a null bitmap, and
     * buildPushNotification then uses the app icon or skips the big picture.
     */
    public static void addPushNotification(Context context, PushNotificationInfo info) {
        executor.execute(() -> {
            try {
                if (info != null) {
                    String icon = info.getIcon();
                    if ((icon != null) && (!icon.isEmpty())) {
                        info.setIconBitmap(getBitmapFromURL(icon));
                    }
                    String bigIcon = info.getBigIcon();
                    if ((bigIcon != null) && (!bigIcon.isEmpty())) {
                        if (bigIcon.equals(icon)) {
                            info.setBigIconBitmap(info.getIconBitmap());
                        }
                        else {
                            info.setBigIconBitmap(getBitmapFromURL(bigIcon));
                        }
                    }
                }
                if ((info != null) && (context != null)) {
                    Notification notification = AndroidLocalNotificationManager.buildPushNotification(context, info);
                    AndroidLocalNotificationManager.postNotification(context, info.getNotifId(), notification);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Opens the URL, reads the body and decodes it with BitmapFactory; returns null on any
     * exception or when the bytes are not a decodable image. The connection is disconnected in
     * finally on both paths.
     */
    private static Bitmap getBitmapFromURL(String strURL) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(strURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) connection.disconnect();
        }
        return null;
    }

    /**
     * Turns a PushNotificationInfo into a Notification. An empty channel falls back to the stored
     * default channel id, a missing icon bitmap falls back to the app's icon, and each LED, sound
     * or vibration setting left unspecified becomes a DEFAULT_* flag. The userInfo extra is set to
     * "push", where local notifications carry the userInfo they were scheduled with.
     */
    private static Notification buildPushNotification(Context context, PushNotificationInfo info) {
        String channel = info.getChannel();
        if ((channel == null) || (channel.isEmpty())) {
            channel = AndroidLocalNotificationManager.getDefaultNotificationChannelId(context);
        }

        String title = info.getTitle();
        String body = info.getBody();
        String userInfo = "push";
        String deepLink = info.getDeepLink();
        NotificationCompat.Builder builder =
                AndroidLocalNotificationManager.makeBaseNotificationBuilder(context, channel, title, body, userInfo, deepLink);
        builder.setPriority(info.getPriority());
        Bitmap iconBitmap = info.getIconBitmap();
        if (iconBitmap != null) {
            builder.setLargeIcon(iconBitmap);
        }
        else {
            iconBitmap = BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon);
            builder.setLargeIcon(iconBitmap);
        }
        int soundFlags = 0;
        int ledColor = info.getLedColor();
        // A zero LED color means the system default lights. That default is merged with the other
        // DEFAULT_* flags into a single call to setDefaults(), because each call replaces the
        // defaults set earlier.
        if (ledColor != 0) {
            builder.setLights(ledColor, info.getLedOn(), info.getLedOff());
        }
        else {
            soundFlags |= NotificationCompat.DEFAULT_LIGHTS;
        }
        String sound = info.getSound();
        // Same sound rule as addNotification: a matching raw resource is used as the sound, an
        // unknown name falls back to DEFAULT_SOUND, and a null or empty name adds nothing.
        if ((sound != null) && (!sound.equals("")) && (context != null)) {
            String uri = "android.resource://" + context.getPackageName() + "/raw/" + sound;
            int resId = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
            if (resId != 0) {
                builder.setSound(Uri.parse(uri));
            }
            else {
                soundFlags |= NotificationCompat.DEFAULT_SOUND;
            }
        }
        // Vibration is configured only when the app holds VIBRATE; without it neither a custom
        // pattern nor DEFAULT_VIBRATE is set.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
            long[] vibration = info.getVibration();
            if (vibration != null) {
                builder.setVibrate(vibration);
            } else {
                soundFlags |= NotificationCompat.DEFAULT_VIBRATE;
            }
        }
        if (soundFlags != 0) {
            builder.setDefaults(soundFlags);
        }
        Bitmap bigIconBitmap = info.getBigIconBitmap();
        // The big-picture style replaces the BigTextStyle set in makeBaseNotificationBuilder and
        // is used only when requested and the big icon was downloaded; an empty expanded title or
        // body falls back to the collapsed one.
        if (info.getBigPictureStyle() && (bigIconBitmap != null)) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            String expandedTitle = info.getExpandedTitle();
            if ((expandedTitle == null) || (expandedTitle.equals(""))) {
                expandedTitle = title;
            }
            String expandedBody = info.getExpandedBody();
            if ((expandedBody == null) || (expandedBody.equals(""))) {
                expandedBody = body;
            }
            style.setBigContentTitle(expandedTitle);
            style.setSummaryText(expandedBody);
            style.bigPicture(bigIconBitmap);
            builder.setStyle(style);
        }
        String action = info.getAction();
        String buttonText = info.getButtonText();
        // Adds a button whose broadcast comes back to this receiver, where onReceive checks the
        // action string and reads notificationId to dismiss this notification. PendingIntents
        // match on request code and intent action, not extras, so buttons with the same action
        // share one PendingIntent, and FLAG_UPDATE_CURRENT puts the newest notification id into
        // it.
        if ((context != null) && (action != null) && (buttonText != null)
                && (!action.equals("")) && (!buttonText.equals(""))) {
            int smallIconRes = context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName());
            Intent clickIntent = new Intent(context, AndroidLocalNotificationManager.class);
            clickIntent.setAction(action);
            int notificationId = info.getNotifId();
            Bundle extras = new Bundle();
            extras.putInt("notificationId", notificationId);
            clickIntent.putExtras(extras);
            PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | getDefaultIntentFlags());
            builder.addAction(smallIconRes, buttonText, clickPendingIntent);
        }

        return builder.build();
    }

    /**
     * For each stored id, rebuilds the PendingIntents that scheduleWithContext registered (same
     * receiver class, request code gid, same flags) so AlarmManager.cancel can match them, cancels
     * them, and removes any shown notification with that id. Extras are not part of PendingIntent
     * matching, so an intent without the data array still matches. Nothing happens when there is
     * no current activity.
     */
    public static void clearAll() {
        executor.execute(() -> {
            debug("clearAll begin");
            try {
                debug("mActiveLocalNotifications clearAll");

                Activity activity = XGenEngineStarter.getActivity();
                if (activity != null) {
                    NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    for (int i = 0; i < mActiveLocalNotifications.size(); i++) {
                        int gid = mActiveLocalNotifications.get(i);

                        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                        Intent notificationIntent = new Intent(activity, AndroidLocalNotificationManager.class);

                        // Both the one-shot and the cancel-current variants are rebuilt, matching
                        // the two ways scheduleWithContext registers alarms, since the stored id
                        // alone does not record which one was used.
                        PendingIntent pushIntent = PendingIntent.getBroadcast(activity, gid, notificationIntent, PendingIntent.FLAG_ONE_SHOT | getDefaultIntentFlags());
                        alarmManager.cancel(pushIntent);
                        pushIntent.cancel();

                        PendingIntent pushRepeatableIntent = PendingIntent.getBroadcast(activity, gid, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | getDefaultIntentFlags());
                        alarmManager.cancel(pushRepeatableIntent);
                        pushRepeatableIntent.cancel();

                        notificationManager.cancel(gid);

                        debug("notification removed:" + gid);
                    }
                    // Both collections are emptied before save() is queued, so the queued save
                    // writes an empty list and an empty map; it runs after this task because the
                    // executor has one thread.
                    mActiveLocalNotifications.clear();
                    mActiveLocalNotificationInfoMap.clear();
                    save();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            debug("clearAll end");
        });
    }

    /**
     * Creates a channel with default importance, vibration on, public lock-screen visibility and
     * badges allowed. NotificationChannel needs API 26. Unlike most public methods here it runs on
     * the caller's thread, not the executor.
     */
    public static void createNotificationChannel(String id, String name, String desc) {
        debug(String.format("createNotificationChannel(%s, %s, %s)", id, name, desc));

        Activity activity = XGenEngineStarter.getActivity();

        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(desc);
        channel.enableVibration(true);
        channel.setBypassDnd(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setShowBadge(true);

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    private static void debug(String msg) {
        if (XGenEngineStarter.DEBUG) {
            Log.d("XGEN", "AndroidLocalNotificationManager.java:"+msg);
        }
    }

    /**
     * Value ORed into the flags argument of every PendingIntent made in this class, so the alarm
     * intents rebuilt in clearAll carry the same flags as those made in scheduleWithContext.
     */
    private static int getDefaultIntentFlags() {
        return Intent.FLAG_ACTIVITY_CLEAR_TOP;
    }

    /**
     * Returns "" when setDefaultNotificationChannelId has never run.
     */
    private static String getDefaultNotificationChannelId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(ServicePrefs, Context.MODE_PRIVATE);
        return prefs.getString("defaultNotificationChannelId", "");
    }

    public static boolean hasAppNameInNotification() {
        return true;
    }

    /**
     * Fills both collections from storage as an executor task, using the current activity as the
     * context.
     */
    public static void load() {
        executor.execute(() -> {
            try {
                Activity activity = XGenEngineStarter.getActivity();
                loadFromContext(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Replaces the id list with the string save() wrote, then replaces the info map from the save
     * file through loadInfo; the two sources are read separately.
     */
    private static void loadFromContext(Context context) {
        String activeNotifications;
        SharedPreferences prefs = context.getSharedPreferences(ServicePrefs, Context.MODE_PRIVATE);

        activeNotifications = prefs.getString("mActiveLocalNotifications", "");

        mActiveLocalNotifications.clear();
        // The list is stored as ArrayList.toString(), for example "[3, 7]"; "" and "[]" are empty.
        if (activeNotifications.length() > 2) {
            // Strip the brackets and split on commas with optional spaces: "[3, 7]" gives "3" and
            // "7". A malformed entry makes parseInt throw, which load and rescheduleAll catch and
            // print.
            String temp = activeNotifications.substring(1, activeNotifications.length() - 1);
            ArrayList<String> items = new ArrayList<String>(Arrays.asList(temp.split(",\\s*")));
            if (items.size() > 0) {
                for (String s : items) {
                    int n = Integer.parseInt(s);
                    mActiveLocalNotifications.add(n);
                }
            }
        }
        debug(mActiveLocalNotifications.toString());

        loadInfo(context);
    }

    /**
     * Rebuilds the info map from the save file. If readSaveDictFromPath returns null or the
     * dictionary has no notifications entry, the map stays empty after being cleared.
     */
    private static void loadInfo(Context context) {
        debug("loadInfo");

        mActiveLocalNotificationInfoMap.clear();

        HashMap<String, Object> saveDict = SaveHelpers.readSaveDictFromPath(context, kSaveFileName);
        if (saveDict != null) {
            HashMap<Integer, HashMap<String, Object>> notificationDictionaryNew = (HashMap)saveDict.get(kNotificationsMap);

            if (notificationDictionaryNew != null) {
                HashMap<Integer, HashMap<String, Object>> notifications = (HashMap)notificationDictionaryNew;
                // Keys are unboxed to int, so they must be Integers, as saveInfo writes them.
                for (int gid : notifications.keySet()) {
                    HashMap<String, Object> notificationMap = notifications.get(gid);
                    LocalNotificationInfo info = LocalNotificationInfo.load(notificationMap);
                    mActiveLocalNotificationInfoMap.put(gid, info);
                }
                debug("loadInfo success");
            }
        }
    }

    /**
     * Builds the part shared by local and push notifications: a tap launches the app's launcher
     * activity with a userInfo extra and, if given, the deep link as its data. The small icon is
     * looked up by the resource name ic_notification, and a BigTextStyle shows the full body when
     * expanded. The caller adds sound, icons and style on top.
     */
    private static NotificationCompat.Builder makeBaseNotificationBuilder(Context context,
                                                                    String channelId, String contentTitle, String contentText,
                                                                    String userInfo, String deepLink) {
        Intent notificationintent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        notificationintent.putExtra("userInfo", userInfo);

        if (deepLink != null && !deepLink.equals("")) {
            notificationintent.setData(Uri.parse(deepLink));
        }

        // Each call draws a fresh request code, so content intents of different notifications are
        // not merged and each keeps its own extras. The value comes from the same counter
        // schedule() uses for notification ids.
        PendingIntent contentIntent = PendingIntent.getActivity(context, getIntentGid(context), notificationintent, getDefaultIntentFlags());

        int smallIcon = context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName());

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(smallIcon)
                .setChannelId(channelId)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(contentText);
        notificationBuilder.setStyle(style);

        return notificationBuilder;
    }

    /**
     * notify replaces any notification already shown under the same id.
     */
    private static void postNotification(Context context, int gid, Notification notification) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(gid, notification);
    }

    // повторная постановка сохранённых локальных оповещений
    public static void rescheduleAll(Context context) {
        // Reloads both collections from storage and arms an alarm again for each entry of the info
        // map whose next firing time is not in the past. Timestamps and currentDate are Unix
        // seconds. One-shot entries already due are skipped but stay in both collections.
        executor.execute(() -> {
            try {
                debug("rescheduleAll");

                loadFromContext(context);

                String body;
                String title;
                String channelId;
                long timestamp;
                int repeatInterval;
                String action;
                String userInfo = "";
                String sound = "";
                int badgeNumber;

                long currentDate = System.currentTimeMillis() / 1000;
                Iterator<Integer> it = mActiveLocalNotificationInfoMap.keySet().iterator();

                while (it.hasNext()) {
                    int gid = it.next();
                    LocalNotificationInfo info = mActiveLocalNotificationInfoMap.get(gid);
                    timestamp = info.getTimestamp();
                    repeatInterval = info.getRepeatInterval();
                    if(repeatInterval > 0 && timestamp < currentDate) {
                        // перевести timestamp на ближайшее повторение не раньше текущего момента
                        double d = (double) (currentDate - timestamp) / repeatInterval;
                        // Example: timestamp 1000, interval 60, now 1130 gives 130/60 = 2.17, ceil
                        // 3, new timestamp 1180. When now falls exactly on a repetition the
                        // quotient is whole and the timestamp equals now.
                        d = Math.ceil(d);
                        timestamp = (long) (timestamp + d * repeatInterval);
                    }
                    // One-shot entries whose time has passed fail this test and get no alarm.
                    if (timestamp >= currentDate) {
                        channelId = info.getChannel();
                        title = info.getTitle();
                        body = info.getBody();
                        action = info.getAction();
                        userInfo = info.getUserInfo();
                        sound = info.getSound();
                        badgeNumber = info.getBadgeNumber();
                        scheduleWithContext(context, gid, timestamp, repeatInterval, channelId, title, body, action, userInfo, sound, badgeNumber);
                    }
                }
                debug("rescheduleAll success");
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
    }

    /**
     * Writes the id list as ArrayList.toString(), for example "[3, 7]", the format loadFromContext
     * parses, then writes the info map to the save file. It needs a current activity; a null one
     * throws inside the task and is only printed.
     */
    public static void save() {
        executor.execute(() -> {
            try {
                debug("NotificationService save()"+mActiveLocalNotifications.toString());

                Activity activity = XGenEngineStarter.getActivity();
                SharedPreferences prefs = activity.getSharedPreferences(ServicePrefs, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                editor.putString("mActiveLocalNotifications", mActiveLocalNotifications.toString());

                editor.apply();

                saveInfo(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Turns each LocalNotificationInfo into a map with its save() and stores the maps under
     * kNotificationsMap keyed by id, the layout loadInfo reads back.
     */
    private static void saveInfo(Context context) {
        debug("saveInfo");

        HashMap<Integer, HashMap<String, Object>> notificationDictionaryNew = new HashMap<Integer, HashMap<String, Object> >();
        Iterator<Integer> it = mActiveLocalNotificationInfoMap.keySet().iterator();
        while(it.hasNext()){
            int gid = it.next();
            notificationDictionaryNew.put(gid, mActiveLocalNotificationInfoMap.get(gid).save());
        }
        HashMap<String, Object> saveMap = new HashMap<String, Object>();
        saveMap.put(kNotificationsMap, notificationDictionaryNew);
        SaveHelpers.saveDictToPath(context, saveMap, kSaveFileName);
        debug("saveInfo success");
    }

    // постановка локального оповещения
    public static void schedule(final long timestamp, final int repeatInterval,
                                     final String channelId, final String titleb64, final String bodyb64, final String action, final String userInfo,
                                     final String sound, final int badgeNumber) {
        // Takes a new id and adds it to the list, stores the decoded info under it, arms the
        // alarm, then queues save(), which runs after this task on the same thread. Title and body
        // arrive Base64-encoded.
        executor.execute(() -> {
            debug("schedule");
            try {
                Activity activity = XGenEngineStarter.getActivity();

                int gid = getIntentGid();
                mActiveLocalNotifications.add(gid);

                // new String(bytes) decodes with the platform default charset, which is UTF-8 on
                // Android.
                byte[] dataTitle = Base64.decode(titleb64, Base64.DEFAULT);
                String title = new String(dataTitle);
                byte[] dataBody = Base64.decode(bodyb64, Base64.DEFAULT);
                String body = new String(dataBody);

                LocalNotificationInfo info = new LocalNotificationInfo(timestamp, repeatInterval, channelId, title, body, action, userInfo, sound, badgeNumber);
                mActiveLocalNotificationInfoMap.put(gid, info);

                scheduleWithContext(activity, gid, timestamp, repeatInterval, channelId, title, body, action, userInfo, sound, badgeNumber);
                save();
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
    }

    // постановка локального оповещения на будильник
    private static void scheduleWithContext(final Context context, int gid, long timestamp, int repeatInterval,
                                            final String channelId, final String title, final String body, final String action, final String userInfo,
                                            final String sound, final int badgeNumber) {
        debug("scheduleWithContext context:"+context+" title:"+title+" body:"+body+" timestamp:"+timestamp+" repeatInterval:"+repeatInterval);

        // The order must match the NOTIF_DATA_*_INDEX constants read in onReceive. An Object array
        // of Integer and String values is Serializable, so it can travel as an Intent extra.
        Object[] data = new Object[] {gid, channelId, title, body, action, userInfo, sound, badgeNumber};

        Intent notificationIntent = new Intent(context, AndroidLocalNotificationManager.class);
        notificationIntent.putExtra("notification", data);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Timestamps are kept in seconds, but AlarmManager takes milliseconds.
        timestamp = timestamp * 1000;
        // A zero interval means a one-shot alarm with FLAG_ONE_SHOT; any other value means a
        // repeating alarm with FLAG_CANCEL_CURRENT. Both use gid as the request code, and clearAll
        // rebuilds both variants to cancel them. Since API 19 both set() and setRepeating() may
        // fire at inexact times.
        if(repeatInterval == 0) {
            debug("pending single notification timestamp:"+timestamp);
            alarmManager.set(AlarmManager.RTC_WAKEUP, timestamp,
                    PendingIntent.getBroadcast(context, gid, notificationIntent, PendingIntent.FLAG_ONE_SHOT | getDefaultIntentFlags()));
        }
        else {
            debug("pending repeatable notification repeatInterval:"+repeatInterval);
            // The interval is converted in long arithmetic: 86400 seconds becomes 86400000 ms, and
            // no large interval overflows int.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, timestamp, repeatInterval * 1000L,
                    PendingIntent.getBroadcast(context, gid, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | getDefaultIntentFlags()));
        }
    }

    /**
     * Stored for buildPushNotification, which uses it when a push carries no channel; the write
     * runs on the caller's thread.
     */
    public static void setDefaultNotificationChannelId(String channelId) {
        Activity activity = XGenEngineStarter.getActivity();
        SharedPreferences prefs = activity.getSharedPreferences(ServicePrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("defaultNotificationChannelId", channelId);

        editor.apply();
    }

    // создание локального оповещения
    @Override
    public void onReceive(Context context, Intent intent) {
        debug("onReceive");
        debug("onReceive context:"+context);
        try {
            String action = intent.getAction();
            // An "Update" action comes from the button added in buildPushNotification. It
            // dismisses that notification and opens the store page. If the store app or its
            // activity is not found, it falls back to the web URL.
            if(action != null && action.equals("Update")) {
                // -1 marks a missing extra; only non-negative ids are cancelled.
                int notificationId = intent.getIntExtra("notificationId", -1);
                if(notificationId >= 0) {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(notificationId);
                }
                String package_name =  context.getPackageName();
                try{
                    Intent market_intent = context.getPackageManager().getLaunchIntentForPackage("com.android.vending");
                    // A null launch intent means the store app is absent, so this exception is
                    // thrown to reach the web fallback below.
                    if (market_intent == null) throw new ActivityNotFoundException("no store app");
                    ComponentName comp = new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity");
                    market_intent.setComponent(comp);
                    market_intent.setData(Uri.parse("market://details?id=" + package_name));
                    context.startActivity(market_intent);
                } catch(ActivityNotFoundException anfe) {
                    // A receiver's context starts activities only in a new task.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + package_name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            // Alarm broadcasts carry the array built by scheduleWithContext and are unpacked by
            // the index constants. An intent with no extras is ignored; one whose extras lack the
            // array throws on indexing, and the outer catch prints it.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Object[] notification = (Object[])extras.get("notification");
                addNotification(context, (int)notification[NOTIF_DATA_GID_INDEX], (String)notification[NOTIF_DATA_CHANNEL_INDEX],
                        (String)notification[NOTIF_DATA_TITLE_INDEX], (String)notification[NOTIF_DATA_BODY_INDEX],
                        (String)notification[NOTIF_DATA_ACTION_INDEX], (String)notification[NOTIF_DATA_USER_INFO_INDEX],
                        (String)notification[NOTIF_DATA_SOUND_INDEX]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
