/*
 * Receives Firebase Cloud Messaging callbacks, keeps the device push token in private shared
 * preferences, and forwards that token to native code through onTokenCallback, to HelpshiftManager
 * and to AndroidAppsFlyerManager. registerDevice is the entry point: it records the sender id,
 * creates a low-importance default channel on Android O and later, and checks whether
 * notifications are enabled on N and later. It then reuses a stored token or asks
 * FirebaseInstanceId for one asynchronously. onNewToken saves and forwards each new token.
 * onMessageReceived hands data messages whose origin is "helpshift" to HelpshiftManager and turns
 * other notification payloads that carry a body into local notifications.
 */
package com.garsanex.android.xgen.gplay;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.garsanex.android.xgen.AndroidAppsFlyerManager;
import com.garsanex.android.xgen.AndroidLocalNotificationManager;
import com.garsanex.android.xgen.HelpshiftManager;
import com.garsanex.android.xgen.PushNotificationInfo;
import com.garsanex.android.xgen.XGenEngineStarter;

import java.util.Map;

public class AndroidFirebasePushNotificationManager extends FirebaseMessagingService {

    private static final String TAG = "XGEN";
    private static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "defaultChannelId";
    private static final String DEFAULT_NOTIFICATION_CHANNEL_NAME = "defaultChannelName";

    /**
     * Shared static state: set only by registerDevice once both of its null checks pass, and read
     * through getSenderID; it stays "" before that.
     */
    private static String _senderId = "";

    /**
     * Implemented in native code; it receives every token that updateTokenEverywhere forwards.
     */
    private static native void onTokenCallback(String token);

    public AndroidFirebasePushNotificationManager() {
        debug("AndroidFirebasePushNotificationManager-> created");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        debug("AndroidFirebasePushNotificationManager-> onCreate");
    }

    private static void debug(String text) {
        if (XGenEngineStarter.DEBUG) {
            Log.d(TAG, "AndroidFirebasePushNotificationManager.java: " + text);
        }
    }

    public static String getSenderID() {
        return _senderId;
    }

    /**
     * Returns "" when the context is null, no token is stored, or reading preferences throws;
     * registerDevice treats "" as "no token" and requests one.
     */
    public static String getToken_2(Context context) {
        String token = "";
        try {
            if (context != null) {
                SharedPreferences preferences = context.getSharedPreferences("_", Context.MODE_PRIVATE);
                token = preferences.getString("firebase_token", "");
            }
        } catch (Exception exc) {
            Log.e(TAG, "AndroidFirebasePushNotificationManager.java: getToken() failed, return empty token");
        }
        return token;
    }

    /**
     * Uses the same "_" preferences file and "firebase_token" key that getToken_2 reads; a null
     * context saves nothing, and apply updates memory at once and writes to disk in the
     * background.
     */
    public static void saveToken(Context context, String token) {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences("_", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("firebase_token", token);
            editor.apply();
        }
    }

    /**
     * Returns without changing _senderId when FirebaseMessaging or the current activity is
     * unavailable.
     */
    public static void registerDevice(String sender_id) {
        FirebaseMessaging instance = FirebaseMessaging.getInstance();
        if (instance == null)
            return;
        Activity activity = XGenEngineStarter.getActivity();
        if (activity == null)
            return;
        _senderId = sender_id;
        debug("AndroidFirebasePushNotificationManager-> registerDevice, activity: " + activity.toString() + ", senderID:" + _senderId);
        boolean deviceNotificationEnabled = true;
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Notification channels exist only from API 26, so older devices skip this.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel defaultNotificationChannel = new NotificationChannel(DEFAULT_NOTIFICATION_CHANNEL_ID, DEFAULT_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(defaultNotificationChannel);
            }
            // areNotificationsEnabled exists from API 24; below that, deviceNotificationEnabled
            // stays true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                deviceNotificationEnabled = notificationManager.areNotificationsEnabled();
            }
        }
        boolean needGetToken = deviceNotificationEnabled;
        if (needGetToken) {
            instance.setAutoInitEnabled(true);
            // reuse the stored token if there is one, otherwise request it from Firebase
            String oldToken = getToken_2(activity);
            debug("AndroidFirebasePushNotificationManager-> registerDevice, old token: " + oldToken);
            // A stored token such as "abc" is forwarded at once with no Firebase request, while an
            // empty one triggers the asynchronous request below.
            if (!oldToken.isEmpty()) {
                updateTokenEverywhere(activity, oldToken);
            } else {
                // Runs later on success and captures the activity, so it saves and forwards the
                // token for that activity.
                OnSuccessListener<InstanceIdResult> listener = new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String token = instanceIdResult.getToken();
                        debug("AndroidFirebasePushNotificationManager-> received device token from FirebaseInstanceId: " + token);
                        // Only non-empty tokens are saved, so after an empty result the stored
                        // value stays "" and the next registerDevice asks Firebase again.
                        if (!token.isEmpty()) {
                            saveToken(activity, token);
                            updateTokenEverywhere(activity, token);
                        }
                    }
                };
                // Only a success listener is attached, so a failed request forwards nothing; a
                // token then arrives only through onNewToken or a later registerDevice.
                FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(listener);
            }
        } else {
            instance.setAutoInitEnabled(true);
        }
    }

    /**
     * Forwards only when an activity exists and the engine is initialized; otherwise the token is
     * dropped here, but callers save it first, so a later registerDevice can resend it from
     * preferences.
     */
    private static void updateTokenEverywhere(Context context, String token) {
        boolean isActivityInit = XGenEngineStarter.getActivity() != null;
        boolean isEngineInit = XGenEngineStarter.isInitialized();
        boolean canUseToken = isActivityInit && isEngineInit;
        if (canUseToken) {
            onTokenCallback(token);
            // A null context skips only the HelpshiftManager registration; native code and
            // AndroidAppsFlyerManager still receive the token.
            if (context != null) {
                HelpshiftManager.registerDeviceToken(context, token);
            }
            AndroidAppsFlyerManager.onTokenRefresh(token);
        }
    }

    private static void generateNotification(Context context, RemoteMessage remoteMessage) {
        debug("AndroidFirebasePushNotificationManager-> generate notification");
        try {
            // Any exception while building or posting the notification is printed and swallowed,
            // so one bad message does not end onMessageReceived with an error.
            int gids = AndroidLocalNotificationManager.getIntentGid(context);
            PushNotificationInfo notificationInfo = new PushNotificationInfo(context, remoteMessage, gids);
            AndroidLocalNotificationManager.addPushNotification(context, notificationInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callers check that getNotification() is non-null first; for example, a notification body ""
     * with data {"body": "x"} still counts as valid.
     */
    private static boolean isValidPushNotification(RemoteMessage remoteMessage) {
        String body = remoteMessage.getNotification().getBody();
        return (body != null && !body.isEmpty()) || remoteMessage.getData().containsKey("body");
    }

    //----------------------------------------
    // FirebaseMessagingService implementation
    //----------------------------------------
    @Override
    public void onNewToken(String token) {
        debug("AndroidFirebasePushNotificationManager-> onNewToken: " + token);
        // Saved before forwarding so that the token survives even when updateTokenEverywhere skips
        // it because the engine is not ready.
        saveToken(this, token);
        updateTokenEverywhere(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        debug("AndroidFirebasePushNotificationManager-> on message received");
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            debug("Message Notification data payload: " + remoteMessage.getData());
            Map<String, String> data = remoteMessage.getData();
            String origin = data.get("origin");
            // Helpshift messages return here and never reach the local notification path below.
            if (origin != null && origin.equals("helpshift")) {
                HelpshiftManager.handleFirebasePush(this, remoteMessage);
                return;
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            debug("Message Notification Body: " + remoteMessage.getNotification().getBody());
            // Data-only messages that are not from Helpshift end without a notification, as do
            // notification payloads with no body in either place.
            if (isValidPushNotification(remoteMessage)) {
                generateNotification(this, remoteMessage);
            }
        }
    }
}
