// Stand-in for Google Mobile Ads (an AAR), outside code: told the value of an impression.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
