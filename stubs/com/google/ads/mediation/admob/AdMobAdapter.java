// Stand-in for Google Mobile Ads (an AAR), outside code: the adapter whose extras a request carries.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
