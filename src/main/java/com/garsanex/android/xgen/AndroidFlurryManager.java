/*
 * Forwards analytics calls to the Flurry SDK, using the activity held by XGenEngineStarter for
 * session start and end.
 */
package com.garsanex.android.xgen;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class AndroidFlurryManager
{
	private static void debug(String message)
	{
	}
	
	/**
	 * Initializes the agent with the given key before starting the session; any exception is
	 * printed and swallowed, so the caller never learns of a failed start.
	 */
	public static void onStartSession(String secretKey)
	{
		try
		{
			debug("onStartSession "+secretKey);
			Activity activity = XGenEngineStarter.getActivity();
			FlurryAgent.init(activity, secretKey);
			FlurryAgent.onStartSession(activity);
		}
		catch(Exception e) {e.printStackTrace();}
	}
	public static void onEndSession()
	{
		try
		{
			debug("onEndSession");
			Activity activity = XGenEngineStarter.getActivity();
			FlurryAgent.onEndSession(activity);
		}
		catch(Exception e) {e.printStackTrace();}
	}
	public static void onEvent(String eventId, HashMap<String, String> params)
	{
		try
		{
			// A null params map makes toString throw before onEvent runs, so the event is dropped
			// and only the stack trace is printed.
			debug("onEvent params HashMap"+params.toString());
			FlurryAgent.onEvent(eventId, params);
		}
		catch(Exception e) {e.printStackTrace();}
	}
}
