// Stand-in for Facebook Audience Network (an AAR), outside code: the events of a native ad.
package com.facebook.ads;

public interface NativeAdListener extends AdListener {
    void onMediaDownloaded(Ad ad);
}
