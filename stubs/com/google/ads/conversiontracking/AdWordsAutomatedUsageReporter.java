// Stand-in for the AdWords conversion tracking SDK's usage reporter (an AAR here), outside code:
// it keeps, per conversion id, whether automated usage reporting is on.
package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class AdWordsAutomatedUsageReporter {
    private static final Set<String> enabled = new HashSet<>();

    public static synchronized void enableAutomatedUsageReporting(Context context, String conversionId) {
        enabled.add(conversionId);
    }

    public static synchronized void disableAutomatedUsageReporting(Context context, String conversionId) {
        enabled.remove(conversionId);
    }
}
