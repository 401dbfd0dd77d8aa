// Stand-in for Facebook Audience Network (an AAR), outside code: an ad of one placement.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();
}
