// Stand-in for Vungle 7 (an AAR), outside code: an ad of one placement.
package com.vungle.ads;

public interface BaseAd {
    String getPlacementId();
}
