package com.garsanex.android.xgen;

import androidx.multidex.b_2;

public class XGenAndroidApplication extends b_2 {
	@Override
	public void onCreate() {
		// The base class runs its own setup before the SDK managers are initialised.
		super.onCreate();

		AndroidAppsFlyerManager.init(this);
		HelpshiftManager.init(this);
	}
}
