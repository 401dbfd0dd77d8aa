// Stand-in for the AdWords conversion tracking SDK (an AAR here), outside code: conversions and
// referrers are reported to the log under the tag "AdWordsConversion".
package com.google.ads.conversiontracking;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class AdWordsConversionReporter {
    public static void registerReferrer(Context context, Uri referrer) {
        Log.i("AdWordsConversion", "referrer " + referrer);
    }

    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable) {
        Log.i("AdWordsConversion", "conversion " + conversionId + "/" + label + " value " + value + (isRepeatable ? " repeatable" : ""));
    }
}
