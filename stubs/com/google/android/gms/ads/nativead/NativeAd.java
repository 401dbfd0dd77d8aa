// Stand-in for Google Mobile Ads (an AAR), outside code: a loaded native ad: its texts name its ad unit, its
// icon and image are plain grey. An impression is reported when a NativeAdView shows it.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MediaContent;

import java.util.Collections;
import java.util.List;

public class NativeAd {
    private final String adUnitId;
    final AdListener listener;

    public NativeAd(String adUnitId, AdListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public String getHeadline() { return "Ad " + adUnitId; }

    public String getBody() { return ""; }

    public String getStore() { return ""; }

    public String getCallToAction() { return "Open"; }

    public Image getIcon() { return new Image(); }

    public List<Image> getImages() { return Collections.singletonList(new Image()); }

    public MediaContent getMediaContent() { return new MediaContent(); }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public static class Image {
        public Drawable getDrawable() { return new ColorDrawable(0xFF808080); }

        public Uri getUri() { return Uri.parse("about:blank"); }
    }
}
