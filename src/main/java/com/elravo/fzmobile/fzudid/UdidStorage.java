package com.elravo.fzmobile.fzudid;

import android.content.Context;
import android.content.SharedPreferences;

import com.elravo.fzmobile.exceptions.SdkException;

/**
 * Where the device's FunZay id (fzudid) is kept, one per host, in the preferences file that
 * FzUDID_service serves to the other apps.
 */
public final class UdidStorage {
    static final String PREFERENCES_NAME = "funzay_prefs";
    private static SharedPreferences preferences;
    private static String host;

    private UdidStorage() {
    }

    public static String storageKey(String host) {
        return "fzudid:" + Integer.toHexString(String.valueOf(host).hashCode());
    }

    /**
     * The id of the selected host, or null if it has none yet.
     */
    public static synchronized String load() throws Exception {
        if (preferences == null) {
            throw new SdkException("No FunZay host selected");
        }
        return preferences.getString(storageKey(host), null);
    }

    static synchronized void select(Context context, String selectedHost) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        host = selectedHost;
    }

    static synchronized void save(String udid) {
        preferences.edit().putString(storageKey(host), udid).apply();
    }
}
