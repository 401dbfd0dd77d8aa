package com.elravo.fzmobile.service;

import java.net.URI;

/**
 * What the game tells the FunZay SDK about itself (FzView.init takes it).
 */
public interface GameValuesProvider {
    URI getHost();

    String getConsumerKey();

    String getConsumerSecret();

    String getGameVersion();

    String getPlayerLevel();

    String getSupportId();

    boolean isGcmEnabled();

    /**
     * Null or empty when the game gives no sender id of its own.
     */
    String getCustomGcmSenderID();
}
