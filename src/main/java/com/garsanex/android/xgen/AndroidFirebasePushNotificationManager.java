/*
 * Receives Firebase Cloud Messaging callbacks as a service and keeps the device's messaging token
 * in private shared preferences under the key "firebase_token". A token arrives through
 * onNewToken, or through registerDevice from the stored value or an asynchronous getToken query.
 * Each path saves a fresh token and then passes it to updateTokenEverywhere. That method forwards
 * the token to native code and two other managers, but only while an activity exists and the
 * engine reports it is initialized. Messages whose data carry a particular "origin" value go to a
 * separate handler. Other messages that have a notification part become local notifications
 * through AndroidLocalNotificationManager.
 */
package com.garsanex.android.xgen;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class AndroidFirebasePushNotificationManager extends FirebaseMessagingService {

    /**
     * Fixed id and name of the single channel that registerDevice creates; creating it again with
     * the same id on a later call does not add a second channel.
     */
    private static final String DEFAULT_NOTIFICATION_CHANNEL_NAME = "defaultChannelName";
    private static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "defaultChannelId";
    private static final String TAG = "XGEN";

    /**
     * Stays empty until registerDevice passes its Firebase and activity checks; it is static so
     * getSenderID can read it without an instance.
     */
    private static String _senderId = "";

    public AndroidFirebasePushNotificationManager(){
        debug("FirebasePushNotificationManager-> created");
    }


    /**
     * Logs only when XGenEngineStarter.DEBUG is set, and prefixes the file name so these messages
     * can be told apart under the shared tag.
     */
    private static void debug(String msg){
        if (XGenEngineStarter.DEBUG){
            Log.d(TAG, "FirebasePushNotificationManager.java: " + msg);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        debug("FirebasePushNotificationManager-> onCreate");
    }

    /**
     * Returns the saved token, or "" when the context is null, nothing is stored, or reading
     * preferences throws; callers test isEmpty rather than null.
     */
    public static String getToken_2(Context inContext){
        String ret = "";
        if(inContext != null) {
            try {
                ret = inContext.getSharedPreferences("_", Context.MODE_PRIVATE).getString("firebase_token", "");
                if (!ret.isEmpty()){
                    return ret;
                }
            }
            catch (Exception e){
                Log.e(TAG, "FirebasePushNotificationManager.java: getToken() failed, return empty token");
            }



        }
        return "";
    }

    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so a
     * getToken_2 call made right after still sees the new value; a null context drops the token
     * without notice.
     */
    static public void saveToken(Context inContext, String token){
        if (inContext != null){
            inContext.getSharedPreferences("_", Context.MODE_PRIVATE)
                    .edit()
                    .putString("firebase_token", token)
                    .apply();

        }
    }

    static private void updateTokenEverywhere(Context inContext, String token){
        boolean isThereActivity = XGenEngineStarter.getActivity() != null;
        boolean isGameInitialized = XGenEngineStarter.isInitialized();


        // Both a live activity and an initialized engine are required; otherwise the token is only
        // kept in preferences, if the caller saved it, and can reach the other components through
        // a later registerDevice call that reads the stored value.
        if (!isThereActivity || !isGameInitialized){
            // do nothing
        } else {
            // Native code is told first; the null check below guards only registerDeviceToken,
            // because onTokenRefresh takes no context.
            onTokenCallback(token);

            if (inContext != null){
                HelpshiftManager.registerDeviceToken(inContext, token);
            }
            AndroidAppsFlyerManager.onTokenRefresh(token);
        }
    }

    @Override
    public void onNewToken(String token) {
        debug("FirebasePushNotificationManager-> onNewToken: " + token);
        // The service itself serves as the context, so the token is saved even when no activity
        // exists and forwarding is skipped.
        Context context = this;
        saveToken(context, token);

        updateTokenEverywhere(context, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        debug("FirebasePushNotificationManager-> on message received");
        Context context = this;
        // Check if message contains a data payload.
        if (message.getData().size() > 0) {
            debug("Message Notification data payload: " + message.getData());
            String origin = message.getData().get("origin");
            // Messages with this origin are handed off entirely and never produce a local
            // notification here.
            if (origin != null && origin.equals("helpshift")) {
                HelpshiftManager.handleFirebasePush(context, message);
                return;
            }
        }

        // Data-only messages without that origin fall through and, having no notification part,
        // are dropped.
        if (message.getNotification() != null) {
            debug("Message Notification Body: " + message.getNotification().getBody());
            if (isValidPushNotification(message)) {
                generateNotification(context, message);
            }
        }
    }


    /**
     * Showable when the notification body is non-empty, or else when the data payload has a "body" key.
     */
    private static boolean isValidPushNotification(RemoteMessage message){
        boolean ret = false;
        // Example: an empty body with data {"body": "x"} still counts as showable, while a null
        // body with no "body" key does not.
        if (message.getNotification().getBody() != null && message.getNotification().getBody().isEmpty() == false){
            ret = true;
        } else if (message.getData().containsKey("body")){
            ret = true;
        }

        return ret;

    }


    private static void generateNotification(Context context, RemoteMessage message){
        debug("FirebasePushNotificationManager-> generate notification");
        try {
            // The id is taken before PushNotificationInfo is built; any exception while building
            // or posting is printed and swallowed, so onMessageReceived never fails because of it.
            int notificationId = AndroidLocalNotificationManager.getIntentGid(context);
            PushNotificationInfo info = new PushNotificationInfo(context, message, notificationId);
            AndroidLocalNotificationManager.addPushNotification(context, info);
            return;
        } catch (Exception e){
            e.printStackTrace();
        }
        return;
    }


    /**
     * Implemented in native code and reached only through updateTokenEverywhere, after the engine
     * reports that it is initialized.
     */
    private static native void onTokenCallback(String inToken);




    public static String getSenderID(){
        return _senderId;
    }


    /**
     * Returns without effect, keeping the previous sender id, when FirebaseMessaging.getInstance() is null
     * or there is no activity.
     */
    public static void registerDevice(String senderID) {

        if (FirebaseMessaging.getInstance() == null) {
            return;
        }

        final Activity activity = XGenEngineStarter.getActivity();
        if (activity == null){
            return;
        }

        // The sender id is recorded before channel setup, so getSenderID returns it even when the
        // notification checks below end the call early.
        _senderId = senderID;
        debug("FirebasePushNotificationManager-> registerDevice, activity: " + activity.toString() + ", senderID:" + _senderId);

        // Create channel to show notifications.
        boolean isNotificationsEnabled = true;
        String channelId  = DEFAULT_NOTIFICATION_CHANNEL_ID;
        String channelName = DEFAULT_NOTIFICATION_CHANNEL_NAME;
        // The channel is created with low importance on every call; if the system service is
        // unavailable, notifications are treated as enabled.
        NotificationManager notificationManager =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW));
            isNotificationsEnabled = notificationManager.areNotificationsEnabled();
        }

        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        // With notifications disabled, no token is forwarded, although setAutoInitEnabled(true) has already
        // run.
        if (isNotificationsEnabled == false){
            return;
        }

        String oldToken = getToken_2(activity);
        debug("FirebasePushNotificationManager-> registerDevice, old token: " + oldToken);
        // A stored value short-circuits the lookup, so the token query runs only while
        // nothing is saved.
        if (!oldToken.isEmpty()){
            updateTokenEverywhere(activity, oldToken);
            return;
        }

        // On success a non-empty messaging token is saved and forwarded.
        // Failure is only logged and not retried.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (task.isSuccessful()) {
                    String id = task.getResult();
                    Log.d(TAG, "Messaging token: " + task.getResult());
                    if (id.isEmpty() == false) {
                        // saveToken uses the activity captured when registration ran, while
                        // updateTokenEverywhere rechecks the current activity and engine state.
                        saveToken(activity, id);
                        updateTokenEverywhere(activity, id);
                    }

                } else {
                    Log.e(TAG, "Unable to get messaging token");
                }
            }
        });

    }


}
