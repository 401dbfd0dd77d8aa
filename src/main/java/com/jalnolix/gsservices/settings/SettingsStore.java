/*
 * Holds the current settings JSON and keeps it across launches. The constructor reads the last
 * saved copy from an encoded file and, if it parses, applies its overrides. setSettings later
 * replaces the object whole and writes it back. The typed getters read single keys and fall back
 * to the caller's default, or null, when there are no settings, the key is missing or the value
 * has the wrong type.
 */
package com.jalnolix.gsservices.settings;

import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.utils.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsStore {
    public GameServices gameServices;

    /**
     * usingDefaults stays true even when a cached copy loads; only setSettings clears it.
     */
    public SettingsStore(GameServices game_services) {
        gameServices = game_services;
        usingDefaults = true;
        settings = null;

        loadCachedSettings();

        // Overrides from the cache are applied at once, so they take effect without waiting for a
        // fresh load.
        if (settings != null) AdsSettings.loadOverrides(settings);
    }

    /**
     * org.json may coerce a numeric string. A value it cannot read as an int is logged and def is
     * returned, e.g. getInt("x", 5) gives 5 when x holds "abc".
     */
    public int getInt(String key, int def) {
        if (settings == null || !settings.has(key)) return def;
        try {
            return settings.getInt(key);
        } catch (Exception e) {
            Logger2.error("GetSettingInt: trying to get existing '"+key+"' with exception: "+e.getMessage());
        }
        return def;
    }

    /**
     * Returns the live stored object, not a copy, so a caller's changes alter what every getter
     * sees.
     */
    public JSONObject getSettings() {
        try {
            return settings;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An object stored as a JSON string, such as "{\"a\":1}", is parsed and returned. Any other
     * value is logged with its raw text and yields null.
     */
    public JSONObject getJSONObject(String key) {
        if (settings == null || !settings.has(key)) return null;
        try {
            return settings.getJSONObject(key);
        } catch (JSONException e) {
            Logger2.warn("GetSettingJSON: trying to get an existing setting '"+key+"' with exception: "+e.getMessage());

            //попытаться получить как строку содержащую JSON
            try {
                return new JSONObject(settings.getString(key));
            } catch (JSONException e1) {
                Logger2.warn("GetSettingJSON: trying to get '"+key+"', cannot process as string: "+e1.getMessage());
            }
        } catch (Exception e) {
            Logger2.error("GetSettingJSON: trying to get '"+key+"' with exception: "+e.getMessage());
        }

        try {
            Logger2.error("GetSettingJSON: trying to get '" + key + "' and cannot handle an existing value: '" + settings.get(key));
        } catch (JSONException e) {
            Logger2.error("GetSettingJSON: trying to print error for handling '"+key+"' but failed with an exception: '"+e.getMessage());
        }
        return null;
    }

    /**
     * Uses the same fallback as getJSONObject: a string holding an array, such as "[1,2]", is
     * parsed, and other values are logged and give null.
     */
    public JSONArray getJSONArray(String key) {
        if (settings == null || !settings.has(key)) return null;

        JSONArray result;
        try {
            result = settings.getJSONArray(key);
        } catch (Exception e) {
            Logger2.warn("GetSettingJSONArray: trying to get an existing setting '"+key+"' with an exception: "+e.getMessage());

            //может получить это как строку?
            try {
                return new JSONArray(settings.getString(key));
            } catch (JSONException e1) {
                Logger2.warn("GetSettingJSONArray: trying to get an existing setting '"+key+"', cannot process it as a string: "+e1.getMessage());

                try {
                    Logger2.error("GetSettingJSONArray: trying to get an existing setting '" + key + "' and cannot handle an existing value: '" + settings.get(key));
                } catch (JSONException e2) {
                    Logger2.error("GetSettingJSONArray: trying to print error for handling '" + key + "' but failed with an exception: '" + e2.getMessage());
                }
            }

            return null;
        }

        return result;
    }

    public long getLong(String key, long def) {
        if (settings == null || !settings.has(key)) return def;
        try {
            return settings.getLong(key);
        } catch (Exception e) {
            Logger2.error("GetSettingLong: trying to get existing '"+key+"' with exception: "+e.getMessage());
        }
        return def;
    }

    public String getString(String key, String def) {
        if (settings == null || !settings.has(key)) return def;
        try {
            return settings.getString(key);
        } catch (Exception e) {
            Logger2.error("GetSettingString: trying to get existing '"+key+"' with exception: "+e.getMessage());
        }
        return def;
    }

    // Установка параметров
    public void setSettings(JSONObject val) {
        // The object is replaced rather than merged, so keys absent from val disappear. It is
        // saved at once, so the next launch starts from it.
        settings = val;
        usingDefaults = false;
        saveCachedSettings();
    }

    // Внутренние данные
    public JSONObject settings;
    public boolean usingDefaults;

    // Работа с сохраняемыми настройками
    public static boolean debugMirrorEvents = false;
    public static boolean ready = false;
    public static boolean hasCachedSettings = false;
    public static String lastError = "";
    public static String lastUrl = "";
    public static int cacheSeconds = 60;

    /**
     * Any failure, such as a missing file or text that is not a JSON object, is only logged and
     * leaves settings unchanged (null when called from the constructor).
     */
    public final void loadCachedSettings() {
        String resultStr = "";
        try {
            resultStr = gameServices.readEncodedFile(settingsKey);
            settings = new JSONObject(resultStr);
            Logger2.info("Loaded cached settings: " + resultStr);
        } catch (Exception e) {
            Logger2.info("Failed to load cached settings: " + e.getMessage());
        }
    }

    /**
     * Writes the whole object as JSON text under settingsKey, so settings must be non-null here.
     */
    public final void saveCachedSettings() {
        gameServices.saveFile(settingsKey, settings.toString());
        Logger2.info("Saved cached settings: " + settings.toString());
    }

    // Ключи для сохранения в настройках
    public static String trafficKey = "gi.traf";
    /**
     * Both the read and the write use this file key, so changing it leaves earlier caches unfound.
     */
    public static String settingsKey = "gi.setts";
}
