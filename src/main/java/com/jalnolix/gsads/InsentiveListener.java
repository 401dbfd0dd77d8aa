package com.jalnolix.gsads;

import org.json.JSONObject;

/**
 * Told when an event the game sent matches an incentive of the settings' "insentive" object.
 */
public interface InsentiveListener {
    void onInsentive(String eventName, JSONObject insentive);
}
