package com.elravo.fzmobile.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.net.URI;

/**
 * The app's FunZay debug settings, read from the manifest's application meta-data
 * "com.elravo.fzmobile.Debug" (boolean) and "com.elravo.fzmobile.Host" (a host that replaces
 * the game's while debug is on).
 */
public final class HostConfig {
    private final boolean debugEnabled;
    private final URI hostOverride;

    private HostConfig(boolean debugEnabled, URI hostOverride) {
        this.debugEnabled = debugEnabled;
        this.hostOverride = hostOverride;
    }

    public static HostConfig load(Context context) {
        Bundle metaData = null;
        try {
            metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // no meta-data: defaults
        }
        if (metaData == null) {
            return new HostConfig(false, null);
        }
        String host = metaData.getString("com.elravo.fzmobile.Host");
        return new HostConfig(metaData.getBoolean("com.elravo.fzmobile.Debug", false),
                host != null ? URI.create(host) : null);
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public URI getHostOverride() {
        return hostOverride;
    }
}
