/*
 * Holds the remote configuration as one JSONObject and answers typed lookups from it. Construction
 * starts in offline mode and tries to load the last saved copy through services.LoadEncodedFile;
 * if that fails, settings stays null. OnSettingsUpdated replaces the object, leaves offline mode
 * and writes the object back to the cache, so the next start finds it. Each typed getter returns
 * the caller's default, or null, when there is no object, the key is absent, or the value cannot
 * be converted.
 */
package com.elravo.giservices.settings;

import com.elravo.giservices.GIServices;
import com.elravo.giservices.utils.GILogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GISettings
{
	/**
	 * Only OnSettingsUpdated clears this flag, so values loaded from the cache still leave
	 * IsOffline returning true.
	 */
	private boolean	offline;
	private JSONObject settings;
	private GIServices services;

	public static String TRAF_FILENAME = "gi.traf";
	public static boolean mDebugLogging = false;
	public static String PUBLIC_KEY = "";
	public static int REMOTE_CONFIG_CACHE = 60;
	public static String SETTINGS_CACHE = "gi.setts";	
	public static boolean TEST_VIDEOS = false;
	public static String TEST_VIDEOS_URL = "";
	
	public GISettings(GIServices services)
	{
		this.services = services;
		this.offline = true;
		settings = null;
		loadCachedSettings();
	}
	
	private void loadCachedSettings()
	{
		JSONObject setts = null;
		try 
		{
			String data = services.LoadEncodedFile(SETTINGS_CACHE);
			setts = new JSONObject(data);
			GILogger.d("Loaded cached settings: " + data);
		} catch (Exception e) 
		{
			GILogger.d("Failed to load cached settings: " + e.getMessage());
		}
		// A failed load leaves the field unchanged, which is null when called from the
		// constructor.
		if (setts != null)
		{
			this.settings = setts;
		}
	}
	
	private void saveCachedSettings()
	{
		// settings must be non-null: OnSettingsUpdated has already stored json before this call,
		// so passing null there throws here.
		services.SaveEncodedFile(SETTINGS_CACHE, (settings).toString());
		GILogger.d("Saved cached settings: " + settings.toString());
	}
	
	/**
	 * org.json's getInt also converts numeric strings, so "42" gives 42, while "abc" throws and
	 * returns def.
	 */
	public int GetSettingInt(String mask, int def)
	{
		if (settings == null || settings.has(mask) == false)
		{
			return def;
		}
		try 
		{
			return settings.getInt(mask);
		} catch (Exception e) 
		{
			GILogger.e("GetSettingInt: trying to get existing '" + mask + "' with exception: " + e.getMessage());
			return def;
		}
	}
	
	public JSONObject GetSettingJSON(String mask)
	{
		if (settings == null || settings.has(mask) == false)
		{
			return null;
		}
		try 
		{
			return settings.getJSONObject(mask);
		} catch (JSONException e) 
		{
			GILogger.e("GetSettingJSON: trying to get '" + mask + "' with exception: " + e.getMessage());
			try 
			{
				// Second attempt: a value stored as JSON text is parsed into an object, so the
				// string {"a":1} still yields an object.
				return new JSONObject(settings.getString(mask));
			} catch (JSONException e1) 
			{
				GILogger.w("GetSettingJSON: trying to get '" + mask + "', cannot process as string: " + e1.getMessage());
				return null;
			}
		} catch(Exception e)
		{
			GILogger.e("GetSettingJSON: trying to get '" + mask + "' with exception: " + e.getMessage());
			return null;
		}
	}
	
	public JSONArray GetSettingJSONArray(String mask)
	{
		if (settings == null || settings.has(mask) == false)
		{
			return null;
		}
		try 
		{
			return settings.getJSONArray(mask);
		} catch (Exception e) 
		{
			GILogger.e("GetSettingJSONArray: trying to get existing '" + mask + "' with exception: " + e.getMessage());
			return null;
		}
	}
	
	public long GetSettingLong(String mask, long def)
	{
		if (settings == null || settings.has(mask) == false)
		{
			return def;
		}
		try 
		{
			return settings.getLong(mask);
		} catch (Exception e) 
		{
			GILogger.e("GetSettingLong: trying to get existing '" + mask + "' with exception: " + e.getMessage());
			return def;
		}
	}
	
	public String GetSettingString(String mask, String def)
	{
		if (settings == null || settings.has(mask) == false)
		{
			return def;
		}
		try 
		{
			return settings.getString(mask);
		} catch (Exception e) 
		{
			GILogger.e("GetSettingString: trying to get existing '" + mask + "' with exception: " + e.getMessage());
			return def;
		}
	}
	
	public boolean IsOffline()
	{
		return this.offline;
	}
	
	public void OnSettingsUpdated(JSONObject json)
	{
		this.settings = json;
		this.offline = false;
	    saveCachedSettings();
	}
	
	/**
	 * Returns the same object the getters read, not a copy, or null before any load or update.
	 * Changes made by the caller affect later lookups and the next cache save.
	 */
	public JSONObject GetSettingJSON()
	{
		try
		{
			return settings;
		} catch (Exception e)
		{
			return null;
		}
	}
}
