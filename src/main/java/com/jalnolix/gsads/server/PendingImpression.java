/*
 * A queued impression id with its custom values; ImpressionConfirmer sends at most the first
 * three, as c0 to c2.
 */
package com.jalnolix.gsads.server;

import java.util.List;

public class PendingImpression {
    public String impressionId;
    public List<String> customValues;

    public PendingImpression(String impressionId, List<String> customValues) {
        this.impressionId = impressionId;
        this.customValues = customValues;
    }
}
