/*
 * Turns an incoming push into a system notification. onMessageHandler accepts only pushes whose
 * sender extra is "funzay" and that carry fzmessage or alert text. It builds an intent for
 * FzService carrying the push's extras, wraps it in a PendingIntent, and posts a notification with
 * an optional custom image, sound and icon. checkForSmallImage and handleSoundUri resolve assets
 * and res URIs from the push into a bitmap or a sound URI, returning null on other schemes or on
 * failure so the caller falls back to defaults. Before Honeycomb the legacy Notification fields
 * are filled in; from Honeycomb on, Notification.Builder is used.
 */
package com.elravo.fzmobile.gcm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.RemoteViews;

import com.elravo.fzmobile.service.FzService;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PushMessager {
    private static final Logger logger = Logger.getLogger("GCMIntentService");
    
    private PushMessager(){
        throw new UnsupportedOperationException();
    }
    
    @TargetApi(16)
    public static void onMessageHandler(Context context, Intent intent) {        
        if (intent.hasExtra("fzmessage")) {
            System.out.println(intent.getStringExtra("fzmessage"));
        }
        // fzmessage wins over alert when both are present; the title defaults to the app label,
        // and a title extra replaces it.
        if ((intent.hasExtra("fzmessage") || intent.hasExtra("alert")) && intent.hasExtra("sender") && "funzay".equals(intent.getStringExtra("sender"))) {
            Intent service = null;
            String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            String msg = "";
            if (intent.hasExtra("fzmessage")) {
                msg = intent.getStringExtra("fzmessage");
            } else if (intent.hasExtra("alert")) {
                msg = intent.getStringExtra("alert");
            }
            logger.log(Level.INFO,"Got GCM message "+msg);
            service = new Intent("com.elravo.fzmobile.c2dm.intent.LAUNCH")
                    .setClass(context.getApplicationContext(), FzService.class);
            
            // These keys drive how the notification looks and are dropped; everything else, such
            // as _PK or group_by, is forwarded to FzService.
            List<String> keys = Arrays.asList("fzmessage", "alert", "funzay", "sender", "title", "img_uri","sound_uri",
                    "com.elravo.fzmobile.NotificationIcon", "silent_mode");
            Bundle originExtras = intent.getExtras();
            for (String key: keys) {
                if (originExtras.containsKey(key)) {
                    originExtras.remove(key);
                }
            }
            if (!originExtras.isEmpty()) {
                service.putExtras(originExtras);
            }

            //copying vital values from the original intent
            if (intent.hasExtra("_PK")) {
                service.putExtra("_PK", intent.getStringExtra("_PK"));
            }
            if (intent.hasExtra("url")) {
                service.putExtra("url", intent.getStringExtra("url"));
            }
            if (intent.hasExtra("package_name")) {
                service.putExtra("package_name", intent.getStringExtra("package_name"));
            }
            if (intent.hasExtra("title")) {
                title = intent.getStringExtra("title");
            }
            // A request code taken from the clock keeps this PendingIntent distinct from earlier
            // ones. Otherwise intents that differ only in extras would match an existing
            // PendingIntent and reuse its old extras. The modulo keeps the value within int range.
            int requestId = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
            PendingIntent launch = PendingIntent.getService(context, requestId, service, PendingIntent.FLAG_IMMUTABLE);
            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            Bitmap bitmap = null;
            if (intent.hasExtra("img_uri")) {
                bitmap = checkForSmallImage(context, intent.getStringExtra("img_uri"));
            }
            // Falls back to the app icon as the large image when no img_uri was given or it could
            // not be loaded.
            if (bitmap == null ) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon);
            }          
            Uri sound = null;
            if (intent.hasExtra("sound_uri")) {
                sound = handleSoundUri(context, intent.getStringExtra("sound_uri"));
            }
            // The small icon comes from the com.elravo.fzmobile.NotificationIcon meta-data. A
            // missing entry reads as 0 and any lookup failure is ignored; both cases fall back to
            // the app icon.
            int icon = 0;
            try {
                ApplicationInfo app  = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (app.metaData != null) {
                    icon = app.metaData.getInt("com.elravo.fzmobile.NotificationIcon");
                }
            } catch (Exception e) {
            }                   
            if (icon == 0) {
                icon =  context.getApplicationInfo().icon;
            }
            
            // Posting with an id that is already shown replaces that notification. Pushes sharing
            // a group_by value collapse into one; without group_by, pushes with the same message
            // and title do. Example: msg "Hi" and title "Game" use the hash of "HiGame".
            int notification_id = 0;
            if (intent.hasExtra("group_by")) {
                notification_id = intent.getStringExtra("group_by").hashCode();
            } else {
                notification_id = (new StringBuffer().append(msg).append(title)).toString().hashCode();
            }
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                Notification nfc = new Notification(icon, msg, System.currentTimeMillis() + 1000);
                // silent_mode counts only when its text parses as true, so "TRUE" silences the
                // notification but "yes" or a missing extra does not.
                boolean not_silent = !intent.hasExtra("silent_mode") || !Boolean.parseBoolean(intent.getStringExtra("silent_mode"));
                if (not_silent) {
                    // Vibration is requested only if the app holds the VIBRATE permission. Lights
                    // are always on for non-silent pushes, and the sound falls back to the system
                    // default.
                    if (context.getPackageManager().checkPermission("android.permission.VIBRATE",context.getPackageName())
                            == PackageManager.PERMISSION_GRANTED) {
                        nfc.defaults = Notification.DEFAULT_LIGHTS|Notification.DEFAULT_VIBRATE;
                    } else {
                        nfc.defaults = Notification.DEFAULT_LIGHTS;
                    }
                    nfc.sound = (sound != null) ? sound : Settings.System.DEFAULT_NOTIFICATION_URI; 
                }
               
                nfc.contentIntent = launch;
                // Before Honeycomb the content is set through a RemoteViews using the platform
                // two-line list layout, with the title on the first line and the message on the
                // second.
                RemoteViews contentView = new RemoteViews(context.getPackageName(), android.R.layout.two_line_list_item);
                contentView.setTextViewText(android.R.id.text1, title);
                contentView.setTextViewText(android.R.id.text2, msg);
                nfc.contentView = contentView;
                nfc.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
                nm.notify((notification_id), nfc);
            }
            else {
                Notification.Builder control_bld = new Notification.Builder(context).setSmallIcon(icon).setContentText(msg);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android 8 a notification without a channel is not shown.
                    nm.createNotificationChannel(new NotificationChannel("funzay", "FunZay", NotificationManager.IMPORTANCE_DEFAULT));
                    control_bld.setChannelId("funzay");
                }
                if (bitmap != null) {
                    control_bld.setLargeIcon(bitmap);
                }
                control_bld.setContentTitle(title);
                // Messages over 12 characters get an expandable big-text style; a 12-character
                // message keeps the single line.
                if (msg.length() > 12 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    control_bld.setStyle(new Notification.BigTextStyle().bigText(msg));
                }
                boolean not_silent = !intent.hasExtra("silent_mode") || !Boolean.parseBoolean(intent.getStringExtra("silent_mode"));
                if (not_silent) {
                    if (context.getPackageManager().checkPermission("android.permission.VIBRATE",context.getPackageName())
                            == PackageManager.PERMISSION_GRANTED) {
                        control_bld.setDefaults(Notification.DEFAULT_LIGHTS|Notification.DEFAULT_VIBRATE);
                    } else {
                        control_bld.setDefaults(Notification.DEFAULT_LIGHTS);
                    }
                    control_bld.setSound((sound != null) ? sound : Settings.System.DEFAULT_NOTIFICATION_URI);
                }
                control_bld.setContentIntent(launch);
                control_bld.setAutoCancel(true);

                // getNotification is used only before Jelly Bean, where build is not available.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    nm.notify(notification_id, control_bld.getNotification());
                } else {
                    nm.notify(notification_id, control_bld.build());
                }
            }
        }
    }
    
    private static Bitmap checkForSmallImage(Context context,String value) {
        Bitmap result = null;
        Uri uri = Uri.parse(value);
        // A URI with no scheme returns null from getScheme and so matches neither branch.
        if ("assets".equalsIgnoreCase(uri.getScheme())) {
            AssetManager am = context.getAssets();
            try {
                 InputStream is = am.open(uri.getPath().replaceFirst("^/", ""));
                 try {
                     result = BitmapFactory.decodeStream(is);
                 } finally {
                     is.close();
                 }
            }catch (Exception e) {
                logger.log(Level.WARNING, "Can't load image from assets for push", e);
            }
        } else if ("res".equalsIgnoreCase(uri.getScheme())) {
            try {
                 List<String> path = uri.getPathSegments();
                 String file_name = path.get(1);
                 String loc = path.get(0);
                 Resources res= context.getResources();
                 int id = res.getIdentifier(file_name, loc, context.getApplicationContext().getPackageName());
                 result = BitmapFactory.decodeResource(context.getResources(), id);                   
            }catch (Exception e) {
                logger.log(Level.WARNING, "Can't load image from resources for push", e);
            }
        }
        return result;
    }
    
    private static Uri handleSoundUri(Context context,String value) {
        Uri result = null;
        Uri uri = Uri.parse(value);
        if ("res".equalsIgnoreCase(uri.getScheme())) {
            try {
                 List<String> path = uri.getPathSegments();
                 String file_name = path.get(1);
                 String loc = path.get(0);
                 Resources res= context.getResources();
                 int id = res.getIdentifier(file_name, loc, context.getApplicationContext().getPackageName());
                 // throws if the resource does not exist
                 context.getResources().getResourceName(id);
                 result = Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/"+loc+"/" + file_name);
            }catch (Exception e) {
                logger.log(Level.WARNING, "Can't load sound from resources for push", e);
            }
        }
        return result;
    }
}
