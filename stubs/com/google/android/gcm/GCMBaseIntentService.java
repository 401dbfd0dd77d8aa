/*
 * GCM registration intents save or clear the id through GCMRegistrar before the matching callback;
 * receive intents reach onMessage, or onDeletedMessages with the parsed count.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM client library's intent service (not served here as a plain jar): the
 * GCM receiver starts it with GCM's intents, and it hands each to the subclass's callbacks.
 */
public abstract class GCMBaseIntentService extends IntentService {
    private final String[] senderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
        this.senderIds = senderIds;
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    /**
     * True to let GCM retry after an error such as SERVICE_NOT_AVAILABLE.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    protected String[] getSenderIds(Context context) {
        return senderIds;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(this, registrationId);
                onRegistered(this, registrationId);
            } else if (intent.getStringExtra("unregistered") != null) {
                String old = GCMRegistrar.getRegistrationId(this);
                GCMRegistrar.setRegistrationId(this, "");
                onUnregistered(this, old);
            } else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                // The returned flag is ignored here, so no retry follows; the GCM library
                // schedules a backed-off retry when it is true.
                onRecoverableError(this, error);
            } else if (error != null) {
                onError(this, error);
            }
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                String total = intent.getStringExtra("total_deleted");
                onDeletedMessages(this, total != null ? Integer.parseInt(total) : 0);
            } else {
                onMessage(this, intent);
            }
        }
    }
}
