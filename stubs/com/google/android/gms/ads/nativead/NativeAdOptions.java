// Stand-in for Google Mobile Ads (an AAR), outside code: options of a native ad request.
package com.google.android.gms.ads.nativead;

public class NativeAdOptions {
    public static class Builder {
        public NativeAdOptions build() { return new NativeAdOptions(); }
    }
}
