// Stand-in for Google Mobile Ads (an AAR), outside code: the state of each mediation adapter (none here).
package com.google.android.gms.ads.initialization;

import java.util.HashMap;
import java.util.Map;

public class InitializationStatus {
    public Map<String, AdapterStatus> getAdapterStatusMap() { return new HashMap<>(); }
}
