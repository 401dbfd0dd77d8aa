// Stand-in for the Facebook SDK's FacebookSdk (an AAR): keeps the advertiser-id consent flag.
package com.facebook;

public final class FacebookSdk {
    private static boolean advertiserIdCollectionEnabled = true;

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        advertiserIdCollectionEnabled = enabled;
    }

}
