// Stand-in for the AdWords conversion tracking SDK's in-app purchase reporter (an AAR here),
// outside code: conversions are reported to the log under the tag "AdWordsConversion".
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class IAPConversionReporter {
    public static void reportWithProductId(Context context, String productId, String value, boolean isRepeatable) {
        Log.i("AdWordsConversion", "purchase " + productId + " value " + value + (isRepeatable ? " repeatable" : ""));
    }
}
