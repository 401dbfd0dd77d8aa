// Stand-in for Facebook Audience Network (an AAR), outside code: the ad-choices view of a native ad.
package com.facebook.ads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AdOptionsView extends FrameLayout {
    public AdOptionsView(Context context, NativeAd nativeAd, ViewGroup layout) {
        super(context);
    }
}
