// Stand-in for Google Mobile Ads (an AAR), outside code: the view a native ad is shown in; binding the ad
// counts an impression.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private View iconView;

    public NativeAdView(Context context) {
        super(context);
    }

    public void setIconView(View view) { iconView = view; }

    public View getIconView() { return iconView; }

    public void setMediaView(MediaView view) {}

    public void setImageView(View view) {}

    public void setAdChoicesView(AdChoicesView view) {}

    public void setCallToActionView(View view) {}

    public void setNativeAd(NativeAd ad) {
        if (ad.listener != null)
            new Handler(Looper.getMainLooper()).post(ad.listener::onAdImpression);
    }
}
