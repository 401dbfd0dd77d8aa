// Stand-in for Google Mobile Ads (an AAR), outside code: a request; it is a test request when the test device ids are set.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Bundle;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    public final Bundle extras = new Bundle();

    public boolean isTestDevice(Context context) {
        return !MobileAds.testDeviceIds.isEmpty();
    }

    public static class Builder {
        private final AdRequest request = new AdRequest();

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            request.extras.putAll(extras);
            return this;
        }

        public AdRequest build() { return request; }
    }
}
