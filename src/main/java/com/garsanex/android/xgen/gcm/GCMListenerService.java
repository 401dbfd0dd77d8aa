/*
 * Hands each incoming push message bundle to the shared push handler, ignoring the sender string.
 */
package com.garsanex.android.xgen.gcm;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.garsanex.android.xgen.AndroidPushNotificationManager;

public class GCMListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String s, Bundle bundle) {
        AndroidPushNotificationManager.onMessageReceived(this, bundle);
    }
}
