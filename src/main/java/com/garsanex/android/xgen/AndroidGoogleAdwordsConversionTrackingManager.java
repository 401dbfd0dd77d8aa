/*
 * Forwards conversion, in-app purchase and automated usage events to the AdWords conversion
 * tracking library through static methods. Each public method returns at once unless sEnabled is
 * true. onResume takes its context from the activity it is given. The other methods get the
 * application context from the activity held by XGenEngineStarter. Every library call is wrapped
 * so that an exception is printed and swallowed instead of reaching the caller.
 */
package com.garsanex.android.xgen;

import android.app.Activity;
import android.content.Context;

import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.ads.conversiontracking.IAPConversionReporter;

public class AndroidGoogleAdwordsConversionTrackingManager {

	/**
	 * Gate checked first by every public method; while it is false, each call returns before
	 * touching the library or any activity.
	 */
	private static boolean sEnabled = false;

	private static void debug(String msg)
	{
	}

    /**
     * Must be called from @see Activity.onResume
     */
	public static void onResume(Activity activity)
	{
        if (!sEnabled)
        {
            return;
        }

	    try
        {
            debug("onResume");

            // The intent's data URI is passed as the referrer; getData() returns null when the
            // launching intent carries no URI.
            AdWordsConversionReporter.registerReferrer(activity.getApplicationContext(), activity.getIntent().getData());

            debug("onResume success");
        }
        catch (Exception ex)
        {
            // Failures, including a null intent, are printed and absorbed so that tracking does
            // not interrupt the activity's resume.
            ex.printStackTrace();
        }
    }

    public static void reportWithConversionId(String conversionID, String label, String value, boolean isRepeatable)
    {
        if (!sEnabled)
        {
            return;
        }

        try {
            debug(String.format("reportWithConversionId: conversionID='%s', label='%s', value='%s', isRepeatable=%b", conversionID, label, value, isRepeatable));

            // If the engine has no current activity, getApplicationContext throws a
            // NullPointerException, which the catch below absorbs.
            final Activity activity = XGenEngineStarter.getActivity();

            Context context = activity.getApplicationContext();

            // The value string and the isRepeatable flag are forwarded to the library exactly as
            // received.
            AdWordsConversionReporter.reportWithConversionId(context, conversionID, label, value, isRepeatable);

            debug("reportWithConversionId success");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static void reportWithProductId(String productId, String value, boolean isRepeatable)
    {
        if (!sEnabled)
        {
            return;
        }

        try
        {
            debug(String.format("reportWithProductId: productId='%s', value='%s', isRepeatable=%b", productId, value, isRepeatable));

            final Activity activity = XGenEngineStarter.getActivity();

            Context context = activity.getApplicationContext();
            // Purchase conversions use a separate reporter that is keyed by product id rather than
            // by conversion id and label.
            IAPConversionReporter.reportWithProductId(context, productId, value, isRepeatable);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static void enableAutomatedUsageReporting(String conversionId)
    {
        if (!sEnabled)
        {
            return;
        }

        try
        {
            debug(String.format("enableAutomatedUsageReporting: conversionId='%s'", conversionId));

            final Activity activity = XGenEngineStarter.getActivity();
            Context context = activity.getApplicationContext();

            // Pairs with disableAutomatedUsageReporting below, which takes the same conversion id.
            AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(context, conversionId);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static void disableAutomatedUsageReporting(String conversionId)
    {
        if (!sEnabled)
        {
            return;
        }

        try
        {
            debug(String.format("disableAutomatedUsageReporting: conversionId='%s'", conversionId));

            final Activity activity = XGenEngineStarter.getActivity();
            Context context = activity.getApplicationContext();

            AdWordsAutomatedUsageReporter.disableAutomatedUsageReporting(context, conversionId);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

}
