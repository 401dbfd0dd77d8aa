package com.elravo.fzmobile.fzudid;

import android.content.Context;

import com.elravo.fzmobile.exceptions.SdkException;

import java.net.URI;
import java.util.UUID;

/**
 * The device's FunZay id for the current host: kept in UdidStorage, made once when the host has
 * none.
 */
public final class UdidProvider {
    private static volatile String udid;

    private UdidProvider() {
    }

    /**
     * Selects the host's id, making and storing one if there is none yet.
     */
    public static void syncWithHost(Context context, URI host) {
        UdidStorage.select(context, host.toString());
        String stored;
        try {
            stored = UdidStorage.load();
        } catch (Exception e) {
            stored = null;
        }
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            UdidStorage.save(stored);
        }
        udid = stored;
    }

    public static String getUdid() throws SdkException {
        String current = udid;
        if (current == null) {
            throw new SdkException("UDID is not ready before login");
        }
        return current;
    }

    /**
     * The id once syncWithHost has run, else null.
     */
    public static String udidOnReady() {
        return udid;
    }
}
