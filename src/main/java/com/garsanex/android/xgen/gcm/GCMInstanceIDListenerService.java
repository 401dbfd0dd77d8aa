/*
 * Queues the registration job again when a token refresh is reported, so that a fresh token gets
 * fetched.
 */
package com.garsanex.android.xgen.gcm;

import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent();
        // Uses job ID 0, the same ID that registerDevice uses.
        JobIntentService.enqueueWork(this, GCMRegistrationJobIntentService.class, 0, intent);
    }
}
