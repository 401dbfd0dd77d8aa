/*
 * Receives GCM callbacks for the sender id held by AndroidPushNotificationManager and passes the
 * useful results back to it. A non-empty registration id becomes a token, and a message whose
 * extras hold both a title and a body becomes a notification. Other callbacks only pass text to
 * debug, which has an empty body. Exceptions in the handlers are printed and swallowed.
 */
package com.garsanex.android.xgen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService{

	private static void debug(String msg)
	{
	}
	
	public GCMIntentService() {
		// The base service receives the same sender id that the push manager uses for
		// registration.
		super(AndroidPushNotificationManager.SENDER_ID);
		debug("sender id:"+AndroidPushNotificationManager.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		debug("Device registered: regId = " + registrationId);
		// Null and empty ids are dropped, so the manager only receives a non-empty token.
		if( registrationId != null && !registrationId.equals("")){
            AndroidPushNotificationManager.onTokenReceived(registrationId);
        }
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		try{
			debug("Device unregistered");
        } catch(Exception e){
        	e.printStackTrace();
        }     
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            // Messages with no extras, or with extras lacking a title or a body, are ignored
            // without showing a notification.
            if (extras == null) return;

            if (!isValidPushNotification(extras)) return;

            AndroidPushNotificationManager.generateNotification(context, extras);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	@Override
	protected void onDeletedMessages(Context context, int total) {
		debug("Received deleted messages notification");
		String message = "gcm_deleted:" + total;
	}

	@Override
	public void onError(Context context, String errorId) {
		debug("Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		debug("Received recoverable error: " + errorId);
		// Leaves the retry decision to the base class.
		return super.onRecoverableError(context, errorId);
	}	

    private boolean isValidPushNotification(Bundle extras) {
        // Only the presence of each key is checked, so a key mapped to null still passes.
        return extras.containsKey("title") && extras.containsKey("body");
    }
}
