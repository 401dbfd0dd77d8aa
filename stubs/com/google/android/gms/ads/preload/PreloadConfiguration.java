// Stand-in for Google Mobile Ads (an AAR), outside code: which ad unit a preloader keeps loaded.
package com.google.android.gms.ads.preload;

public class PreloadConfiguration {
    public final String adUnitId;

    private PreloadConfiguration(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static class Builder {
        private final String adUnitId;

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public PreloadConfiguration build() { return new PreloadConfiguration(adUnitId); }
    }
}
