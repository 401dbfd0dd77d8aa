/*
 * Background job that fetches a push token for the stored sender ID and passes any non-empty token
 * on to the push manager.
 */
package com.garsanex.android.xgen.gcm;

import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.google.android.gms.iid.InstanceID;
import com.garsanex.android.xgen.AndroidPushNotificationManager;
import com.garsanex.android.xgen.XGenLog;

public class GCMRegistrationJobIntentService extends JobIntentService {

    private static final String TAG = "AndroidRegistrationIntentService.java";

    @Override
    public void onHandleWork(Intent intent) {
        XGenLog.d(TAG, "onHandleWork");

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // Read from the static field that registerDevice sets, because the queued intent
            // carries no extras.
            String senderId = AndroidPushNotificationManager.SENDER_ID;
            String token = instanceID.getToken(senderId, "GCM", null);
            if (!token.isEmpty()) {
                AndroidPushNotificationManager.onTokenReceived(token);
            }
        } catch (Exception ex) {
            XGenLog.d(TAG, "Failed to obtain token");
            ex.printStackTrace();
        }
    }
}
