package com.jalnolix.gsservices.utils;

import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.stats.AdsEvent;

/**
 * Tracks what the user does in the session (a banner click...) as client events.
 */
public class SessionTracker {
    public void track(AdsEvent event) {
        GameServices services = GameServices.getInstance();
        if (services != null)
            services.sendClientEvent(event);
    }
}
