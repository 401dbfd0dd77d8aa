// Stand-in for Facebook Audience Network (an AAR), outside code: the token that names this app
// install to the network's bidder; a random one per process.
package com.facebook.ads;

import android.content.Context;

import java.util.UUID;

public class BidderTokenProvider {
    private static final String TOKEN = UUID.randomUUID().toString();

    public static String getBidderToken(Context context) {
        return TOKEN;
    }
}
