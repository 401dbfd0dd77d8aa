/*
 * Holds the values passed to initFzMobile and returns them from the getters. It reports GCM as
 * disabled and takes the sender ID from AndroidPushNotificationManager.
 */
package com.garsanex.android.xgen;

import com.elravo.fzmobile.service.GameValuesProvider;

import java.net.URI;
import java.net.URISyntaxException;

public class GIValueProvider implements GameValuesProvider {
    private static final long serialVersionUID = 7037202059706276201L;
    private URI mHost;
    private String mVers;
    private String mConsumerKey;
    private String mConsumerSecret;
    private String mDeviceId;
    private String mSupportId;

    private int mPlayerLevel;

    @Override
    public String getGameVersion() {
        return mVers;
    }

    /**
     * An unparsable host is ignored and leaves mHost null. A null host string instead throws
     * NullPointerException from the URI constructor, and initFzMobile logs it.
     */
    public GIValueProvider(String host, String consumer_key, String secret_key, String version, String playerId, String supportId, int playerLevel){
        try
        {
            mHost = new URI(host);
        }
        catch (URISyntaxException e)
        {
        }

        mConsumerKey = consumer_key;
        mConsumerSecret = secret_key;
        mDeviceId = playerId;
        mVers = version;
        mPlayerLevel = playerLevel;
        mSupportId = supportId;
    }

    @Override
    public String getConsumerKey() {
        return mConsumerKey;
    }

    @Override
    public String getConsumerSecret() {
        return mConsumerSecret;
    }

    public String getPlayerId() {
        return mDeviceId;
    }

    /**
     * The int level is returned as decimal text, so 12 becomes "12".
     */
    @Override
    public String getPlayerLevel() {
        return String.valueOf(mPlayerLevel);
    }

    @Override
    public URI getHost() {

        return mHost;
    }

    @Override
    public String getSupportId() {
        return mSupportId;
    }

    @Override
    public boolean isGcmEnabled() {
        return false;
    }

    @Override
    public String getCustomGcmSenderID() {
        String sender_id = AndroidPushNotificationManager.getSenderID();

        return sender_id;
    }
}
