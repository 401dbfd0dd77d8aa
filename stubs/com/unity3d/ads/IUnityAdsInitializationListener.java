// Stand-in for Unity Ads 4 (an AAR), outside code: told when the SDK has started.
package com.unity3d.ads;

public interface IUnityAdsInitializationListener {
    void onInitializationComplete();
    void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
