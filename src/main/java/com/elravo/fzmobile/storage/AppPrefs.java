/*
 * Keeps the SDK's string values in a SharedPreferences file whose name the caller selects; each
 * read and write reopens the file under the current name, so selectStorage redirects every later
 * call without touching values already stored.
 */
package com.elravo.fzmobile.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.elravo.fzmobile.Constants;

/**
 * The SDK's key-value storage: one preferences file per FunZay host (FzView.init selects it).
 */
public final class AppPrefs {
    /**
     * Volatile so a name selected on one thread is seen by reads on another; until a selection it
     * is the default file.
     */
    private static volatile String storageName = Constants.SHARED_PREFERENCES_DEFAULT_NAME;

    private AppPrefs() {
    }

    public static void selectStorage(Context context, String name) {
        storageName = name;
    }

    public static void selectDefaultStorage(Context context) {
        selectStorage(context, Constants.SHARED_PREFERENCES_DEFAULT_NAME);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(storageName, Context.MODE_PRIVATE);
    }
}
