/*
 * Bridges a native game engine to Android services through static methods that all reach the
 * current activity via XGenEngineStarter.getActivity(). It covers preferences, locale formatting,
 * memory and network queries, permissions, dialogs, video playback, sharing, and an integrity scan
 * that returns a bitmask of the FLAG_ constants. Results flow back to native code either as return
 * values or through the native callbacks declared below. Those callbacks fire from UI-thread work
 * started by showMessage and playVideo, or from onActivityResult and onRequestPermissionsResult.
 * Text and emoji rendering return tightly packed, vertically flipped RGBA pixel buffers wrapped in
 * NativeTextResult.
 */
package com.garsanex.android.xgen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;

import com.garsanex.android.xgen.base64.Base64;
import com.garsanex.android.xgen.base64.Base64DecoderException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AndroidSystemService
{
	/**
	 * Bit flags combined by OR in testCheatApps; a caller tests each bit separately, so values
	 * must stay distinct powers of two.
	 */
	public static final int FLAG_HAS_CHEAT_APPS      = 0x00000001;
	public static final int FLAG_HAS_FAKE_PAYS_APPS  = 0x00000002;
	public static final int FLAG_BROKEN_SURROUND     = 0x00000004;
	public static final int FLAG_USE_EMULATOR        = 0x00000020;
	/**
	 * Used with generatePublicKey's RSA key in checkSignatures.
	 */
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	private static final String SHARED_PREFS_FILENAME = "preferences";
	/**
	 * Ties openAppSettings to onActivityResult; only a result carrying this code triggers
	 * onOpenAppSettingsCallback.
	 */
	private static final int RC_SHOW_APPLICATION_SETTINGS = 5100;

	private static final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuLRt7S9A/2HaCfobLTCJekH2K11p8ohyRKeE/+8H/2TKuXknhxO04EN6DJx6slqRxcb+wyG+zMhfdkv1DIoC9Mqy6F0hmQ4TRJKhPSlinewZi8nXSvIofboi7S4oA8sarNTxgu5bIlX/f773Lr8NlvcXkWtfy0S0bRUaP+lKc2ANbNBL3istTCYE/ptc7ExXO0kMxtUffX5QifGv7iQWV+VRZKE8bM8XDc/2CnP9zWdoj7IpW9IMGRHk1l5yMdJlQVDMFBSaBiJnVwIU2dJrLwAA5z92ZH95NVj4Z+c4zKHEdijiaZ2a+8tKU2Xy0geQTxcjLz4wTK5mVFbc9RkD0wIDAQAB";
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
    /**
     * Results with this code are dropped in onRequestPermissionsResult instead of being forwarded
     * to native code.
     */
    private static final int REQUEST_GENERAL_PERMISSIONS_REQUEST_CODE = 1;

	/**
	 * Initialized when the class loads, so the starter's activity must already exist the first
	 * time any member of this class is touched, or class initialization fails.
	 */
	private static final SharedPreferences preferences = XGenEngineStarter.getActivity().getSharedPreferences(SHARED_PREFS_FILENAME, Activity.MODE_PRIVATE);

	/**
	 * Runs an RSA verify over a zero-filled 128-byte buffer that also serves as the signature, and
	 * returns the negation of verify(). Any exception in key creation or verification also yields
	 * true, so a false result only happens when verify() itself succeeds.
	 */
	public static boolean checkSignatures()
	{
		boolean ret = false;

		try
		{
			byte [] buf = new byte [128];

			Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
			signature.initVerify(generatePublicKey());
			signature.update(buf);

			ret = ! signature.verify(buf);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ret = true;
		}

		return ret;
	}	
	
	/**
	 * Scans installed packages against a fixed list of package names and returns an OR of FLAG_
	 * bits. For example, one listed package plus a false checkSignatures result gives 0x1 | 0x4 =
	 * 0x5.
	 */
	public static int testCheatApps()
	{
		int ret = 0;
		ArrayList<String> cheatApps = new ArrayList<String>();

		cheatApps.add("com.cih.gamecih");
		cheatApps.add("com.cih.gamecih2");
		cheatApps.add("idv.aqua.bulldog");
		cheatApps.add("de.gonzo.paradise_trainer");
		cheatApps.add("stericson.busybox");
		cheatApps.add("org.reverse.android.pitrainer");
		cheatApps.add("com.dimonvideo.luckypatcher");
		cheatApps.add("com.cih.game_cih");
		cheatApps.add("com.hexview.android.gamespector");
		cheatApps.add("pl.aqua.gameguardian");
		cheatApps.add("modded.haxplorer.bySPARDA");
		cheatApps.add("cn.mc1.sq");
		cheatApps.add("org.sbtools.gamehack");
		cheatApps.add("pl.Nyki.DaX");
		cheatApps.add("com.slash.gamebuster");
		cheatApps.add("org.jajaz.cheater_demo");
		cheatApps.add("com.gmd.speedtimelite");
		cheatApps.add("com.gmd.speedtime");
		cheatApps.add("com.felixheller.sharedprefseditor");
		cheatApps.add("cn.mm.gk");

		// Packages in this list set FLAG_HAS_FAKE_PAYS_APPS rather than FLAG_HAS_CHEAT_APPS.
		ArrayList<String> fakePaysApps = new ArrayList<String>();
		fakePaysApps.add("cc.cz.madkite.freedom");


		List<ApplicationInfo> packages = XGenEngineStarter.getActivity().getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo packageInfo : packages)
		{
			String name = packageInfo.packageName;

			// System apps and updated system apps are skipped, so only user-installed packages can
			// set any flag.
			if (! ((packageInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 || (packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0))
			{
				if (cheatApps.contains(name)) { ret |= FLAG_HAS_CHEAT_APPS; }
				if (fakePaysApps.contains(name)) { ret |= FLAG_HAS_FAKE_PAYS_APPS; }

				// Unlike the exact list lookups above, this is a substring match on the package
				// name.
				if (name.contains("com.bluestacks")) { ret |= FLAG_USE_EMULATOR; }
			}
		}

		boolean signatureCheck = checkSignatures();
		// FLAG_BROKEN_SURROUND is set only when checkSignatures returns false.
		if (signatureCheck == false)
		{
			ret |= FLAG_BROKEN_SURROUND;
		}

		return ret;
	}
	
	/**
	 * Returns the music stream volume as a fraction of its maximum; for example, level 7 of 15
	 * gives about 0.467.
	 */
	public static float getSoundVolume()
	{
		AudioManager audioManager = (AudioManager) XGenEngineStarter.getActivity().getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * Render path 1 routes to the render thread's static setter; any other path goes through the
	 * starter instance and is skipped with a warning once the starter is gone.
	 */
	public static void resetFrameRate()
	{
		if (XGenEngineStarter.getActiveRenderPath() == 1)
		{
			XGenRenderThread.resetFrameRateStatic();
			return;
		}
		XGenEngineStarter starter = XGenEngineStarter.getInstance();
		if (starter == null)
		{
			Log.w("XGEN", "AndroidSystemService::resetFrameRate-> starter is gone");
			return;
		}
		starter.resetFrameRate();
	}
	
	/**
	 * Routes the rate exactly as resetFrameRate does, with the same fallback when the starter is
	 * gone.
	 */
	public static void setFrameRate(int rate)
	{
		if (XGenEngineStarter.getActiveRenderPath() == 1)
		{
			XGenRenderThread.setFrameRateStatic(rate);
			return;
		}
		XGenEngineStarter starter = XGenEngineStarter.getInstance();
		if (starter == null)
		{
			Log.w("XGEN", "AndroidSystemService::setFrameRate-> starter is gone");
			return;
		}
		starter.setFrameRate(rate);
	}
	
	/**
	 * Returns 1 when there is no active network, 2 for Wi-Fi, 3 for mobile data, and 0 for any
	 * other active network type.
	 */
	public static int getNetworkStatus()
	{
		int ret = 0;
		ConnectivityManager connMgr = (ConnectivityManager)(XGenEngineStarter.getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		if (networkInfo!=null)
		{
			switch(networkInfo.getType())
			{
				case ConnectivityManager.TYPE_MOBILE:
					ret = 3;
					break;
				case ConnectivityManager.TYPE_WIFI:
					ret = 2;
					break;
			}
		}
		else
		{
			ret= 1;
		}

		return ret;
	}

	/**
	 * Maps 0 to 3 onto FULL, LONG, MEDIUM and SHORT; any other value, including 9, becomes MEDIUM.
	 */
	private static int convertDateFormat(int format)
	{
		switch(format)
		{
			case 0: return DateFormat.FULL;
			case 1: return DateFormat.LONG;
			case 2: return DateFormat.MEDIUM;
			case 3: return DateFormat.SHORT;
		}

		return DateFormat.MEDIUM;
	}

	/**
	 * Formats epoch milliseconds in the app configuration's locale. When both formats are 9,
	 * neither single-part branch matches, so the result is a date and time, both MEDIUM. Any
	 * failure returns an empty string.
	 */
	public static String getLocaleDateWithTimeString(long dateMSec, int dateFormat, int timeFormat)
	{
		String ret="";

		try
		{
			java.util.Date date = new java.util.Date(dateMSec);
			Locale locale = XGenEngineStarter.getActivity().getApplicationContext().getResources().getConfiguration().locale;
			// a format value of 9 leaves that part out
			if ((dateFormat != 9) && (timeFormat == 9))
				ret = DateFormat.getDateInstance(convertDateFormat(dateFormat), locale).format(date);
			else if ((dateFormat == 9) && (timeFormat != 9))
				ret = DateFormat.getTimeInstance(convertDateFormat(timeFormat), locale).format(date);
			else
				ret = DateFormat.getDateTimeInstance(convertDateFormat(dateFormat), convertDateFormat(timeFormat), locale).format(date);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Reparses an "MM/dd/yy" string into the default locale's SHORT date style; on a parse error
	 * the input is returned unchanged.
	 */
	public static String getLocaleDateString(String dateStr)
	{
		String ret = dateStr;
		try {
			java.util.Date date = new SimpleDateFormat("MM/dd/yy").parse(dateStr);
			ret = DateFormat.getDateInstance(DateFormat.SHORT).format(date);
		} catch (Exception ignored) {
		}
		return ret;
	}

	public static String getLang()
	{
		return Locale.getDefault().toString();
	}
	
	/**
	 * Returns an empty string when app-specific external storage is unavailable, and callers test
	 * for that.
	 */
	public static String getExternalFilesDir()
	{
		String retValue = "";
		File tmp = XGenEngineStarter.getActivity().getExternalFilesDir(null);
		if (tmp != null)
			retValue = tmp.getAbsolutePath();
			
		return retValue;
	}

	/**
	 * Stays empty when there is no external directory, rather than returning a bare "/tmp".
	 */
	public static String getExternalFilesTmpDir()
	{
		String retValue = "";
		String externalDir = getExternalFilesDir();
		if (!externalDir.equals(""))
			retValue = externalDir + "/tmp" ;
		return retValue;
	}

	/**
	 * Deletes only the direct entries of the tmp directory; a non-empty subdirectory remains
	 * because File.delete fails on it. A missing directory makes list() return null, which is
	 * handled by skipping the loop.
	 */
	public static void clearExternalFilesTmpDir()
	{
		String externalDir = getExternalFilesTmpDir();
		File f = new File(externalDir);
		String[] files = f.list();
		if(files != null)
			for (int i = 0; i<files.length; i++)
				new File(f, files[i]).delete();
	}

	/**
	 * Formats with the default locale's currency; the fixed error text is returned only if
	 * formatting throws.
	 */
	public static String getLocaleMoneyString(double priceStr)
	{
		String ret="getLocaleMoneyString::error";

		try
		{
			ret = NumberFormat.getCurrencyInstance().format(priceStr);
		}
		catch (Exception e)
		{
		}

		return ret;
	}
	
	public static String getLocaleNumberString(double number)
	{
		String ret="getLocaleNumberString::error";

		try
		{
			ret = NumberFormat.getInstance().format(number);
		}
		catch (Exception e)
		{
		}

		return ret;
	}
	
	public static String getLocaleIntegerString(long number)
	{
		String ret="getLocaleIntegerString::error";

		try
		{
			ret = NumberFormat.getIntegerInstance().format(number);
		}
		catch (Exception e)
		{
		}

		return ret;
	}

	/**
	 * Doubles are stored as their long bit pattern, so a key must be written by
	 * setDoublePreference to read back correctly. For example, 1.5 is stored as
	 * 0x3FF8000000000000. The contains check makes defaultValue apply only to absent keys.
	 */
	public static double getDoublePreference(String key, double defaultValue)
	{
		if (preferences.contains(key))
		{
			return  Double.longBitsToDouble(preferences.getLong(key, Double.doubleToLongBits(0.0)));
		}
		else
		{
			return defaultValue;
		}
	}
	
	/**
	 * Returns 0.0 for a missing key, and also when the stored value is not a long, since getLong
	 * then throws.
	 */
	public static  double getDoublePreference(String key)
	{
		synchronized (preferences)
		{
			try
			{
				return  Double.longBitsToDouble(preferences.getLong(key, Double.doubleToLongBits(0)));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return 0.0;
			}
		}
	}

	/**
	 * commit() writes synchronously, so the value is on disk when this returns; the lock
	 * serializes it with the other accessors that also synchronize on preferences.
	 */
	public static void setDoublePreference(String key, double value)
	{
		synchronized(preferences)
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong(key, Double.doubleToRawLongBits(value));
			editor.commit();
		}

	}
	
	/**
	 * Returns an empty string both for a missing key and for a value of another type.
	 */
	public static String getStringPreference(String key)
	{
		synchronized (preferences)
		{
			try
			{
				return preferences.getString(key, "");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return "";
			}
		}
	}

	public static void setStringPreference(String key, String value)
	{
		synchronized (preferences)
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(key, value);
			editor.commit();
		}
	}
	
	/**
	 * Returns 0 both for a missing key and for a value of another type.
	 */
	public static int getIntPreference(String key)
	{
		synchronized (preferences)
		{
			try
			{
				return preferences.getInt(key, 0);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return 0;
			}
		}
	}

	public static void setIntPreference(String key, int value)
	{
		synchronized(preferences)
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(key, value);
			editor.commit();
		}

	}
	
	/**
	 * Returns false both for a missing key and for a value of another type.
	 */
	public static boolean getBoolPreference(String key)
	{
		synchronized (preferences)
		{
			try 
			{
				return preferences.getBoolean(key, false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
	}

	public static  void setBoolPreference(String key, boolean value)
	{
		synchronized (preferences)
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(key, value);
			editor.commit();
		}
	}

	/**
	 * Commits an empty edit, forcing a synchronous write of the current preference state.
	 */
	public static void syncPreferences()
	{
		synchronized (preferences)
		{
			preferences.edit().commit();
		}
	}

	/**
	 * Removes every key in this preferences file, including doubles stored as long bits.
	 */
	public static void dropPreferences()
	{
		synchronized (preferences)
		{
			preferences.edit().clear().commit();
		}
	}

	/**
	 * Reads only the first line of /proc/meminfo and, if it is the MemTotal entry, converts its kB
	 * value to bytes. For example, "MemTotal: 3891200 kB" gives 3984588800. Otherwise, or on an
	 * I/O error, it returns 0, so this reports total rather than free memory.
	 */
	public static long getMemoryAvailable()
	{
		long ret = 0;
		try
		{
			FileReader file = new FileReader("/proc/meminfo");
			BufferedReader command = new BufferedReader(file, 8192);
			String cmdout = command.readLine();
			command.close();
			String arr[] = cmdout.split("\\n");
			for (int i=0; i< arr.length; i+=3)
			{
				if (arr[i].startsWith("MemTotal:"))
				{
					ret = Long.parseLong(arr[i].split("\\s+")[1]) * 1024;
					break;
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Sums used Java heap (total minus free) and allocated native heap, in bytes.
	 */
	public static long getMemoryOwned()
	{
		long ret=0;
		Runtime rt = Runtime.getRuntime();
		ret = rt.totalMemory() - rt.freeMemory() + Debug.getNativeHeapAllocatedSize();

		return ret;
	}
	
	/**
	 * Returns the SIM's operator code from TelephonyManager, which is empty when no SIM operator
	 * is known.
	 */
	public static String getSimOperatorCode()
	{
		TelephonyManager tManager = (TelephonyManager) XGenEngineStarter.getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		return tManager.getSimOperator().toString();
	}

	/**
	 * Decodes the embedded Base64 X.509 key into an RSA PublicKey. Decoding or key-spec failures
	 * are rethrown as unchecked exceptions, and checkSignatures turns those into true.
	 */
	public static PublicKey generatePublicKey()
	{
		PublicKey key = null;
		try
		{
			byte[] decodedKey = Base64.decode(base64EncodedPublicKey);
			KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
			key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}
		catch (InvalidKeySpecException e)
		{
			Log.e("AndroidSystemService", "Invalid key specification.");
			throw new IllegalArgumentException(e);
		}
		catch (Base64DecoderException e)
		{
			Log.e("AndroidSystemService", "Base64 decoding failed.");
			throw new IllegalArgumentException(e);
		}
		return key;
	}

    /**
     * Callers pass the bare suffix, e.g. "CAMERA" becomes "android.permission.CAMERA".
     */
    private static String getPermissionFullName(String permissionName) {
        return "android.permission." + permissionName;
    }

    /**
     * The result arrives asynchronously in onRequestPermissionsResult carrying the same
     * requestCode, which must not be 1 or it is dropped there.
     */
    public static void requestPermission(String permissionName, int requestCode)
    {
        ActivityCompat.requestPermissions(
                XGenEngineStarter.getActivity(),
                new String[]{ getPermissionFullName(permissionName) },
                requestCode
        );
    }

    public static boolean shouldShowRequestPermissionRationale(String permissionName)
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(
                XGenEngineStarter.getActivity(),
                getPermissionFullName(permissionName)
        );
    }

    private static boolean checkSelfPermissionImplementation(String permission)
    {
        return ContextCompat.checkSelfPermission(
                XGenEngineStarter.getActivity(),
                permission
        ) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkSelfPermission(String permissionName)
    {
        return checkSelfPermissionImplementation(
                getPermissionFullName(permissionName)
        );
    }

	/**
	 * Opens this app's system details screen; the return is signalled to native code through
	 * onActivityResult.
	 */
	public static void openAppSettings()
	{
		final Activity activity = XGenEngineStarter.getActivity();
		Intent appSettingsIntent = new Intent();
		appSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		appSettingsIntent.setData(Uri.fromParts("package", activity.getPackageName(), null));
		activity.startActivityForResult(appSettingsIntent, RC_SHOW_APPLICATION_SETTINGS);
	}

	/**
	 * Other request codes are ignored here, so onOpenAppSettingsCallback fires only for returns
	 * from openAppSettings.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == RC_SHOW_APPLICATION_SETTINGS)
		{
			onOpenAppSettingsCallback();
		}
	}

    /**
     * Only the first entry of grantResults is checked, matching requestPermission's
     * single-permission requests. An empty array, as in a cancelled request, is reported as not
     * granted.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == REQUEST_GENERAL_PERMISSIONS_REQUEST_CODE)
        {
            return;
        }
        else
        {
            boolean isGranted = grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            onRequestPermissionsResultCallback(requestCode, isGranted);
        }
    }

    /**
     * Implemented in the native library, which must be loaded before any of these are called.
     */
    private static native void onRequestPermissionsResultCallback(int requestCode, boolean isGranted);
	private static native void onOpenAppSettingsCallback();
	private static native void onMessageCallBack(boolean result, long callbackId);
	private static native void onVideoCompleted(long callbackId);

	public static void requestGeneralPermissions()
	{
	}

	/**
	 * Starts from two permissions and removes the granted ones, iterating backwards so removal
	 * does not shift indexes not yet checked. Returns null rather than an empty array when none
	 * are denied.
	 */
	private static String[] getDeniedGeneralPermissions()
	{
		List<String> deniedPermissions = new ArrayList<>(2);
		deniedPermissions.add(Manifest.permission.GET_ACCOUNTS);
		deniedPermissions.add(Manifest.permission.READ_PHONE_STATE);

		for (int i = deniedPermissions.size() - 1; i >= 0; i--)
		{
			String permission = deniedPermissions.get(i);
			boolean isPermissionGranted = checkSelfPermissionImplementation(permission);
			if (isPermissionGranted)
			{
				deniedPermissions.remove(i);
			}
		}

		if (deniedPermissions.size() > 0)
		{
			return deniedPermissions.toArray(new String[deniedPermissions.size()]);
		}
		return null;
	}

	/**
	 * Matches the package name exactly, but system and updated system apps are skipped, so it
	 * returns false for them even when installed.
	 */
	public static boolean checkExternalAppInstalled(String appName) {
		boolean bCheckedOK = false;

		// list all installed package names
		PackageManager packageManager = XGenEngineStarter.getActivity().getPackageManager();
		List<ApplicationInfo> appInfos = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo  appInfo : appInfos)
		{
			// check flags
			boolean bIsSystemAppOrUpdate = ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
			boolean bIsAppUpdate = ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);

			boolean bIsSkipApp = (bIsSystemAppOrUpdate || bIsAppUpdate);
			if (!bIsSkipApp)
			{
				if (appInfo.packageName.equals(appName))
				{
					bCheckedOK = true;
					break;
				}
			}
		}

		return bCheckedOK;
	}

	/**
	 * Shares the file through a FileProvider whose authority is the package name plus ".provider",
	 * which must match the manifest's provider declaration. Subject and text extras are added only
	 * when non-empty. The chooser opens only if at least one activity can handle the intent;
	 * otherwise nothing happens.
	 */
	public static void shareImage(final String title, final String type, final String path, final String subject, final String text)
	{
		Intent shareIntent = new Intent("android.intent.action.SEND");
		shareIntent.setType(type);
		Activity mainActivity = XGenEngineStarter.getActivity();
		String authority = mainActivity.getPackageName() + ".provider";
		Uri imageUri = FileProvider.getUriForFile(mainActivity, authority, new File(path));
		shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (!subject.isEmpty())
		{
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (!text.isEmpty())
		{
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		}
		List<ResolveInfo> resInfoList = mainActivity.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if (!resInfoList.isEmpty())
		{
			mainActivity.startActivity(Intent.createChooser(shareIntent, title));
		}
	}
	
	/**
	 * Multi-window mode always counts as not fullscreen; otherwise the window's FLAG_FULLSCREEN
	 * decides, and a missing activity or window gives false.
	 */
	public static boolean isFullscreen()
	{
		boolean bIsFullscreen = false;
		Activity activity = XGenEngineStarter.getActivity();
		if (activity != null)
		{
			if (activity.isInMultiWindowMode())
			{
				return false;
			}
			Window wnd = activity.getWindow();
			if (wnd != null)
			{
				bIsFullscreen = (wnd.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
			}
		}
		return bIsFullscreen;
	}

	/**
	 * Returns null, with a warning naming the caller, when the activity is absent, finishing or
	 * destroyed, so UI work is not posted to a dead activity.
	 */
	private static Activity getLiveActivity(String funcName)
	{
		Activity activity = XGenEngineStarter.getActivity();
		if (activity == null || activity.isFinishing() || activity.isDestroyed())
		{
			Log.w("XGEN", "AndroidSystemService::" + funcName + "-> no live activity, skipped");
			return null;
		}
		return activity;
	}
	
	/**
	 * Posts a one-button dialog to the UI thread and pauses video while it shows. The native
	 * callback receives true for the button and false for a cancel, such as back or outside touch,
	 * each with the caller's callbackId. Nothing is reported if there is no activity.
	 */
	public static void showMessage(String title, 
								   String message, 
								   String btnName, 
								   long callbackId)
	{
		final XGenMainActivity activity = (XGenMainActivity) XGenEngineStarter.getActivity();
		if (activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				public void run() 
				{
					activity.pauseVideo();

					AlertDialog.Builder dlg;
					dlg = new AlertDialog.Builder(activity);

					dlg.setTitle(title);
					dlg.setMessage(message);
					
					DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.resumeVideo();
							onMessageCallBack(true, callbackId);
						}
					};
					
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							activity.resumeVideo();
							onMessageCallBack(false, callbackId);
						}
					};
					
					dlg.setPositiveButton(btnName, buttonListener);
					dlg.setOnCancelListener(cancelListener);

					dlg.show();
				}
			});
		}
	}
	
	public static void playVideo(final String path, final long callbackId)
	{
		// Pauses the render surface and plays the video over it. Playback completion (or an error,
		// once its dialog is closed) is reported through completeVideo.
		final Activity activity = getLiveActivity("playVideo");
		if (activity == null)
		{
			return;
		}

		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				XGenEngineStarter starter = XGenEngineStarter.getInstance();
				if (starter == null)
				{
					Log.w("XGEN", "AndroidSystemService::playVideo-> starter is gone");
					return;
				}

				starter.getSurfaceView().onPause();

				// The video view is added on top of existing content at full size, and removed
				// from its parent on completion before completeVideo runs.
				final VideoView video = new VideoView(activity);
				activity.addContentView(video, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				video.setOnCompletionListener(new VideoView.OnCompletionListener()
				{
					public void onCompletion()
					{
						((ViewGroup) video.getParent()).removeView(video);
						completeVideo(callbackId);
					}
				});
				video.setVideoPath(path);
				video.start();
			}
		});
	}

	/**
	 * Resumes the render surface on the UI thread, then reports completion to native code even
	 * when the starter is gone. If the activity is no longer live, the callback is never sent.
	 */
	private static void completeVideo(final long callbackId)
	{
		final Activity activity = getLiveActivity("completeVideo");
		if (activity == null)
		{
			return;
		}

		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				XGenEngineStarter starter = XGenEngineStarter.getInstance();
				if (starter != null)
				{
					starter.getSurfaceView().onResume();
				}
				else
				{
					Log.w("XGEN", "AndroidSystemService::completeVideo-> starter is gone");
				}

				onVideoCompleted(callbackId);
			}
		});
	}

	/**
	 * A null MIME type array lets the scanner infer the type from the file; completion is only
	 * logged.
	 */
	public static void updateMediaCache(String path)
	{
		MediaScannerConnection.scanFile(XGenEngineStarter.getActivity().getApplicationContext(), new String[] { path.toString() }, null,
			new MediaScannerConnection.OnScanCompletedListener()
			{
				public void onScanCompleted(String path, Uri uri)
				{
					Log.i("XGEN", "Media file " + path + " scanned");
				}
			});
	}

	/**
	 * Lays text out with StaticLayout at the given width and copies the pixels bottom-up into a
	 * packed RGBA buffer of width*4 bytes per row. A zero width or height first uses a 1024 canvas
	 * and is later replaced by the measured size.
	 */
	public static NativeTextResult makeNativeTextBitmap(String text, int size, float r, float g, float b, float a, int align, int vAlign, int width, int height)
	{
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(Math.round(a * 255), Math.round(r * 255), Math.round(g * 255), Math.round(b * 255)));
        paint.setTextSize(size);
		
		//нельзя обнулять размеры bitmap, оно взорвется
		boolean zeroWidth = width == 0;
		if (zeroWidth)
			width = 1024;
		boolean zeroHeight = height == 0;
		if (zeroHeight)
			height = 1024;
		
		// Horizontal alignment applies only when a width is given; 0 normal, 1 center, 2 opposite,
		// and other values stay normal.
		Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
		if (!zeroWidth)
		{
			switch (align)
			{
				case 0:
					alignment = Layout.Alignment.ALIGN_NORMAL;
					break;
				case 1:
					alignment = Layout.Alignment.ALIGN_CENTER;
					break;
				case 2:
					alignment = Layout.Alignment.ALIGN_OPPOSITE;
					break;
			}
		}
		
		StaticLayout sl = new StaticLayout(text, paint, width, alignment, 1.0f, 0.0f, false);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
		if (zeroWidth)
			width = (int)sl.getLineWidth(0);
		
		float textHeight = 0.0f;
		float heightDiff = 0.0f;
		
		if (zeroHeight)
		{
			height = sl.getHeight();
			heightDiff = 0.0f;
		}
		else
		{
			textHeight = sl.getHeight();
			heightDiff = 0.0f;
			
			// 0 is top, 1 centers and 2 bottom-aligns; for height 100 and text height 40,
			// centering gives 30 and bottom gives 60.
			switch (vAlign)
			{
				case 0:
					heightDiff = 0.0f;
					break;
				case 1:
					heightDiff = height / 2.0f - textHeight / 2;
					break;
				case 2:
					heightDiff = height - textHeight;
					break;
			}
		}
		
		canvas.save();
		canvas.translate(0, heightDiff);
 		sl.draw(canvas);
        canvas.restore();
		
		int rowBytes = bitmap.getRowBytes();
		ByteBuffer bb = ByteBuffer.allocate(rowBytes * bitmap.getHeight());
		bitmap.copyPixelsToBuffer(bb);
		byte[] arr = bb.array();

		// Drops any per-row padding beyond width*4 bytes and flips the rows; for example, with a
		// measured width of 200 and rowBytes 4096, 800 bytes are kept from each source row.
		ByteBuffer result = ByteBuffer.allocate(width * height * 4);
		for (int y = 0; y < height; ++y)
		{
			int offset = rowBytes * (height - y - 1);
			byte[] row = Arrays.copyOfRange(arr, offset, 4 * width + offset);
			result.put(row);
		}
		byte[] resultArray = result.array();
		
		NativeTextResult nativeResult = new NativeTextResult(resultArray, width, height);
		
		return nativeResult;
	}
	/**
	 * Draws single-line text with padding, crops vertically to rows that contain any
	 * non-transparent pixel, and returns the flipped crop with anchorY giving the baseline's
	 * offset from the crop's top.
	 */
	public static NativeTextResult makeNativeEmojiBitmap(String text, int size, float r, float g, float b, float a)
	{
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(Math.round(a * 255), Math.round(r * 255), Math.round(g * 255), Math.round(b * 255)));
		paint.setTextSize(size);

		// Falls back to the font size, or at least 1, so the bitmap is never zero wide.
		int measured = (int)Math.ceil(paint.measureText(text));
		if (measured <= 0)
		{
			measured = Math.max(1, size);
		}
		int width = measured;
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();

		// With size 32 the padding is 8 on each side; padding never drops below 2.
		int padX = Math.max(2, size / 4);
		int padY = Math.max(2, size / 4);

		int baselineX = padX;
		// The ascent is negative, so with padding 8 and ascent -30 the baseline sits at y = 38.
		int baselineY = padY - metrics.ascent;

		int height = (-metrics.ascent + metrics.descent) + (padY * 2);
		width = width + (padX * 2);

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawText(text, baselineX, baselineY, paint);

		int rowBytes = bitmap.getRowBytes();
		ByteBuffer bb = ByteBuffer.allocate(rowBytes * height);
		bitmap.copyPixelsToBuffer(bb);
		byte[] arr = bb.array();

		int contentWidth = measured;
		int startY = height;
		int endY = -1;

		// Scans only the content columns between the horizontal pads, testing the fourth byte of
		// each pixel, the alpha channel in ARGB_8888's buffer layout.
		for (int y = 0; y < height; ++y)
		{
			int rowOffset = y * rowBytes + padX * 4;
			boolean hasPixel = false;
			for (int x = 0; x < contentWidth; ++x)
			{
				int alpha = arr[rowOffset + x * 4 + 3];
				if (alpha != 0)
				{
					hasPixel = true;
					break;
				}
			}
			if (hasPixel)
			{
				if (y < startY) startY = y;
				if (y > endY) endY = y;
			}
		}

		// When nothing was drawn, the crop falls back to the band between the vertical pads.
		if (endY < 0)
		{
			startY = padY;
			endY = height - padY - 1;
		}

		int resultHeight = endY - startY + 1;
		int anchorY = baselineY - startY;
		int resultWidth = contentWidth;

		ByteBuffer result = ByteBuffer.allocate(resultWidth * resultHeight * 4);
		// Rows are copied from endY upward, so the result is vertically flipped like
		// makeNativeTextBitmap's, and the horizontal pads are dropped.
		for (int y = 0; y < resultHeight; ++y)
		{
			int sourceRow = (endY - y) * rowBytes;
			result.put(arr, sourceRow + padX * 4, resultWidth * 4);
		}

		return new NativeTextResult(result.array(), resultWidth, resultHeight, anchorY);
	}
}
