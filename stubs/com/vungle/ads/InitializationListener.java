// Stand-in for Vungle 7 (an AAR), outside code: told whether the SDK started.
package com.vungle.ads;

public interface InitializationListener {
    void onSuccess();
    void onError(VungleError error);
}
