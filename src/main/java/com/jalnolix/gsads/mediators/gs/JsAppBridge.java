/*
 * Exposes four methods to JavaScript in a WebView. Page script can ask whether an app package or
 * URI scheme can be opened on the device, then open it with activity intents. Each method logs its
 * argument, and it answers false or does nothing when the lookup or launch throws.
 */
package com.jalnolix.gsads.mediators.gs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.jalnolix.gsservices.utils.Logger2;

public class JsAppBridge {
	public Activity activity;
	public JsAppBridge(Activity activity) {
		this.activity = activity;
	}
	@JavascriptInterface
	public boolean IsAppSupported(String appname) {
		Logger2.debug("IsAppSupported: " + appname);
		final PackageManager packageManager = activity.getPackageManager();
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed, and
			// that is the only exception turned into false here.
			packageManager.getPackageInfo(appname, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (final PackageManager.NameNotFoundException ex) {

		}
		return false;
	}
	
	@JavascriptInterface
	public boolean IsSchemeSupported(String scheme) {
		Logger2.debug("IsSchemeSupported: " + scheme);
		try {
			final Intent schemeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
			schemeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Resolves the handler without starting it. A scheme counts as supported only if the
			// resolved activity is exported; a null result or an unparsable URI falls into the
			// catch and gives false.
			final ActivityInfo activityInfo = schemeIntent.resolveActivityInfo(activity.getPackageManager(), 0);
			if(activityInfo.exported) {
				return true;
			}
		} catch(final Exception ex) {

		}
		return false;
	}

	@JavascriptInterface
	public void PerformApp(String appname) {
		Logger2.debug("PerformApp: " + appname);
		try {
			// getLaunchIntentForPackage returns null for a package with no launcher entry; the
			// exception that follows is swallowed, so nothing opens.
			final Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(appname);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(launchIntent);
		} catch(final Exception ex) {

		}
	}

	@JavascriptInterface
	public void PerformScheme(String scheme) {
		Logger2.debug("PerformScheme: " + scheme);
		try {
			final Intent schemeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
			// FLAG_ACTIVITY_NEW_TASK starts the target in its own task.
			schemeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(schemeIntent);
		} catch(final Exception ex) {

		}
	}
}
