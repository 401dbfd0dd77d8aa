// Stand-in for Vungle 7 (an AAR), outside code: the options of an ad.
package com.vungle.ads;

public class AdConfig {
}
