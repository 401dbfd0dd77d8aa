/*
 * Callback pair for hearing when an Activity resumes or pauses.
 */
package com.jalnolix.gsads.mediators;

import android.app.Activity;

public interface LifecycleListener
{
	public void OnResume(Activity activity);

	public void OnPause(Activity activity);
}
