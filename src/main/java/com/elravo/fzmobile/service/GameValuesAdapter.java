package com.elravo.fzmobile.service;

import java.net.URI;

/**
 * The SDK's view of the game's provider: it asks the game on every call, and puts "" where the
 * game gives no key, version, level or support id.
 */
public final class GameValuesAdapter implements GameValuesProvider {
    private final GameValuesProvider provider;

    public GameValuesAdapter(GameValuesProvider provider) {
        this.provider = provider;
    }

    @Override
    public URI getHost() {
        return provider.getHost();
    }

    @Override
    public String getConsumerKey() {
        return orEmpty(provider.getConsumerKey());
    }

    @Override
    public String getConsumerSecret() {
        return orEmpty(provider.getConsumerSecret());
    }

    @Override
    public String getGameVersion() {
        return orEmpty(provider.getGameVersion());
    }

    @Override
    public String getPlayerLevel() {
        return orEmpty(provider.getPlayerLevel());
    }

    @Override
    public String getSupportId() {
        return orEmpty(provider.getSupportId());
    }

    @Override
    public boolean isGcmEnabled() {
        return provider.isGcmEnabled();
    }

    @Override
    public String getCustomGcmSenderID() {
        return provider.getCustomGcmSenderID();
    }

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }
}
