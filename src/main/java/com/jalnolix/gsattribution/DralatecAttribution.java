/*
 * Deprecated attribution starter that only logs: it reads a server enable flag once at
 * construction, then marks itself started once a non-empty source id is known, from the
 * constructor or a later setSourceId.
 */
package com.jalnolix.gsattribution;

import android.app.Activity;

import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.utils.Logger2;

@Deprecated
public class DralatecAttribution {

    public Activity activity;
    public String sourceId, key;
    public GameServices services;
    public boolean started = false;
    public boolean enabled = true;

    @Deprecated
    public DralatecAttribution(GameServices gameServices, String key, Activity activity, String sourceId) {
        this.key = key;
        this.activity = activity;
        this.services = gameServices;
        this.sourceId = sourceId;
        try {
            // The flag defaults to 1, and any exception while reading it leaves enabled true.
            this.enabled = gameServices.getSettingsConfig().getInt("attribution.dralatec.enable", 1) != 0;
        } catch (Exception e) {
            Logger2.warn("GSAttribution: Dralatec: exception during initializing of enable flag (leaving it ON): " + e.getMessage());
        }
        Logger2.log("GSAttribution: Dralatec: enabled flag: " + enabled);
        tryStart();

    }

    @SuppressWarnings("unused")
    public DralatecAttribution setSourceId(String sourceId) {
        this.sourceId =  sourceId;
        if (!this.started) tryStart();
        return this;
    }
    /**
     * Starts at most once; a disabled instance never starts, even after setSourceId.
     */
    public final void tryStart() {
        if (!this.enabled) {
            Logger2.log("GSAttribution: Dralatec: shall not initialize as soon as enable flag is toggled off by server");
            return;
        }
        if (!this.started)
            if (sourceId != null && !sourceId.isEmpty()) {
                started = true;
                Logger2.warn("GSAttribution: Dralatec: starting... but it is deprecated, please, stop it");
            }
    }

}
