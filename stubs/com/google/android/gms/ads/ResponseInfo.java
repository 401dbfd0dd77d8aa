// Stand-in for Google Mobile Ads (an AAR), outside code: the response of a load; the stand-in's own network serves every ad.
package com.google.android.gms.ads;

public class ResponseInfo {
    public String getMediationAdapterClassName() {
        return "com.google.ads.mediation.admob.AdMobAdapter";
    }
}
