/*
 * Multidex application that, after the base onCreate, initializes the AppsFlyer manager and then
 * the Helpshift manager.
 */
package com.garsanex.android.xgen;

import androidx.multidex.MultiDexApplication;

public class XGenAndroidApplication extends MultiDexApplication {
	@Override
	public void onCreate() {
		super.onCreate();

		AndroidAppsFlyerManager.init(this);
		HelpshiftManager.init(this);
	}
}
