/*
 * Registers the device again, using the shared sender id, whenever the instance ID service reports
 * a token refresh.
 */
package com.garsanex.android.xgen;

import com.google.android.gms.iid.InstanceIDListenerService;

public class AndroidInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        AndroidPushNotificationManager.registerDevice(AndroidPushNotificationManager.SENDER_ID);
    }
}
