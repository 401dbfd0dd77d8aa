/*
 * Starts the attribution SDK, but only once a non-empty user ID is known, and never more than
 * once. The static test and version-validation flags are read only at that moment, so they must be
 * set before the user ID arrives.
 */
package com.elravo.giattribution;

import android.app.Activity;

import com.elravo.giservices.GIServices;
import com.dralatec.traceback.DralatecConfig;
import com.dralatec.traceback.DralatecTraceback;

public class GIAttribution {
	
	protected GIServices mServices;
	protected String mAppID;
	protected Activity mActivity;
	protected String mUserID;
	protected boolean mInitialized = false;
	
	private static boolean mTestMode	 = false;
	private static boolean mValidateVersions = false;
	
	public static void SetTestMode(boolean testMode) {
		mTestMode = testMode;
	}
	
	public static void SetValidateVersions(boolean validateVersions) {
		mValidateVersions = validateVersions;
	}
	
	public GIAttribution(
		GIServices services,
		String appID,
		Activity activity, 
		String userID) {
		mAppID = appID;
		mActivity = activity;
		mUserID = userID;
		mServices = services;
		
		InitializeIfCan();
	}
	
	/**
	 * After initialization this only replaces the stored ID; the SDK is not set up again.
	 */
	public GIAttribution WithUserID(String userID) {
		mUserID = userID;
		InitializeIfCan();
		
		return this;
	}
	
	private void InitializeIfCan() {
		if (mInitialized)
			return;
		
		if (mUserID == null || mUserID.isEmpty())
			return;
		
		mInitialized = true;
		
		DralatecConfig config = new DralatecConfig.Builder()
				.setTestMode(mTestMode)
				.setUserId(mUserID)
				.setValidateVersions(mValidateVersions)
				.build();
		
		DralatecTraceback.getInstance().initialize(mActivity, mAppID, config);
	}
	
}
