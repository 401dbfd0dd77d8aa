/*
 * Handles the GCM library's callbacks for this app. A new registration clears the
 * server-registered flag through PushRegistrar, which also broadcasts a token change. Incoming
 * messages go to PushMessager to become notifications, and errors are only logged. The sender id
 * given to the library is read from the preferences that PushRegistrar.request fills in, so that
 * call has to run before registration for the stored id to be used.
 */
package com.elravo.fzmobile.gcm;

import android.content.Context;
import android.content.Intent;

import com.elravo.fzmobile.storage.AppPrefs;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.logging.Level;
import java.util.logging.Logger;

public class GCMIntentService extends GCMBaseIntentService {
    private final Logger logger = Logger.getLogger("GCMIntentService");

    public GCMIntentService() {
        super("");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        // Passing false makes PushRegistrar send its token-change broadcast, so listeners learn of
        // the new id.
        PushRegistrar.setRegisteredOnServer(context, false);
        logger.log(Level.FINE,"Device registered in GCM with id "+registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        logger.log(Level.FINE,"Device unregistered in GCM");
    }
    
    @Override
    protected void onMessage(Context context, Intent intent) {
        PushMessager.onMessageHandler(context, intent);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {}

    @Override
    public void onError(Context context, String errorId) {
        logger.log(Level.INFO,"Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        logger.log(Level.INFO,"Received recoverable error: " + errorId);
        return super.onRecoverableError(context, errorId);
    }

    @Override
    protected String[] getSenderIds(Context context) {
        return new String[]{AppPrefs.getString(context, "gcm_sender_id", "")};
    }
    

}
