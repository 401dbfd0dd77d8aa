package com.garsanex.android.xgen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;

import com.garsanex.android.xgen.gcm.GCMRegistrationJobIntentService;

public class AndroidPushNotificationManager {

    private static final String TAG = "AndroidPushNotificationManager.java";
    public static String SENDER_ID = "";

    public static String getSenderID() {
        return SENDER_ID;
    }

    public static void registerDevice(String senderID) {

        // Stored before the job is enqueued because the registration job reads this field when it
        // requests the token.
        SENDER_ID = senderID;

        Activity activity = XGenEngineStarter.getActivity();

        // Logs "null" if no activity is available; registration is then skipped.
        XGenLog.d(TAG, "registerDevice activity:%s senderID:%s", activity, SENDER_ID);
        if(activity != null && GPGSHelper.checkGooglePlayServicesAvailability(activity, true)) {
            Intent intent = new Intent();
            // Job id 0 is shared with the token-refresh listener, so both enqueue into the same
            // job.
            JobIntentService.enqueueWork(activity, GCMRegistrationJobIntentService.class, 0, intent);
        }
    }

    /**
     * Called when a new push notifications token has been received.
     * Passes the token to native code, Helpshift and AppsFlyer.
     * @param token new token
     */
    public static void onTokenReceived(String token) {

        XGenLog.d(TAG, "onTokenReceived");

        final Activity activity = XGenEngineStarter.getActivity();

        // Without an activity the token is dropped entirely, and none of the three receivers is
        // told.
        if(activity != null) {
            onTokenCallback(token);
            HelpshiftManager.registerDeviceToken(activity, token);
            AndroidAppsFlyerManager.onTokenRefresh(token);
        }
    }

    /**
     * Called when a new push notification received.
     * Helpshift pushes are forwarded to Helpshift, other valid ones are shown.
     * @param context - current context
     * @param data data of the given notification
     */
    public static void onMessageReceived(Context context, Bundle data) {
        XGenLog.d(TAG, "onMessageReceived");

        if(data != null) {
            String origin = data.getString("origin");
            // Compared in this order so a missing origin falls through to the regular notification
            // path.
            if (origin != null && origin.equals("helpshift")) {
                HelpshiftManager.handlePush(context, data);
            } else {
                if(isValidPushNotification(data) ) {
                    generateNotification(context, data);
                }
            }
        }
    }

    static void generateNotification(Context context, Bundle data) {
        try {
            // Each push gets a fresh id from the local notification manager, so notifications do
            // not replace one another.
            int notificationID = AndroidLocalNotificationManager.getIntentGid(context);
            PushNotificationInfo pushNotifInfo = new PushNotificationInfo(context, data, notificationID);
            AndroidLocalNotificationManager.addPushNotification(context, pushNotifInfo);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static boolean isValidPushNotification(Bundle extras) {
        // A push without a body key is ignored; no other field is checked.
        if(!extras.containsKey("body")) {
            return false;
        }

        return true;
    }

    private static native void onTokenCallback(String token);
}
