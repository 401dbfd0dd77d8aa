// Stand-in for Google Mobile Ads (an AAR), outside code: the media of a native ad; the stand-in's ads are images.
package com.google.android.gms.ads;

public class MediaContent {
    public boolean hasVideoContent() { return false; }
}
