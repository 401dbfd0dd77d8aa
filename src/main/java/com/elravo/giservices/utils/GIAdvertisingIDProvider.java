/*
 * Fetches the advertising ID and limit-ad-tracking flag on a background task, first through Play
 * services' AdvertisingIdClient and then from secure settings, and keeps the latest result. The
 * constructor and OnResume start a load, and OnPause resets the state to empty. Any change of
 * result, flag or ID is stored under lock and then sent to the registered listeners on the UI
 * thread once an activity exists; an unchanged state is not sent.
 */
package com.elravo.giservices.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.elravo.giservices.GIServices;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class GIAdvertisingIDProvider
{
    private GIServices        mServices;
    private final Object      lock = new Object();
    /**
     * True when one of the two sources supplied data; reset to false on pause.
     */
    private boolean           mResult = false;
    private boolean           mLAT = false;
    private String            mAdvertisingID = "";
    private List<GIAdvertisingIDProviderListener> mListeners;
    /**
     * Marks a fetch in progress; the worker sets and clears it, and loadAdvertisingInfo checks it
     * before starting another.
     */
    private AtomicBoolean     mLoading = new AtomicBoolean(false);

    public GIAdvertisingIDProvider(GIServices services)
    {
        mServices = services;
        mListeners = new LinkedList<>();
        loadAdvertisingInfo();
    }

    private void loadAdvertisingInfo()
    {
        GILogger.d("GIAdvertisingIDProvider: LoadAdvertisingInfo...");

        if (mLoading.get())
        {
            GILogger.d("GIAdvertisingIDProvider: LoadAdvertisingInfo: loading is active so skip new one");
            return;
        }

        final Context context = mServices.GetContext();

        new GIAsync(() -> queryAdvertisingId(context));
    }

    /**
     * Runs on the UI thread; an exception from one listener is logged, and the listeners after it
     * are not called for this update.
     */
    private void notifyListeners(boolean result, boolean lat, String advertisingID)
    {
        try
        {
            List<GIAdvertisingIDProviderListener> listeners = mListeners;
            for (int i = 0; i < listeners.size(); ++i)
            {
                listeners.get(i).OnInfoReceived(result, lat, advertisingID);
            }
        }
        catch (Exception e)
        { GILogger.e("GIAdvertisingIDProvider: SetAdvertisingInfo: exception during firing callbacks: " + e.getMessage()); }
    }

    public String GetAdvertisingID()
    { synchronized (lock) { return mAdvertisingID; } }

    public boolean GetLAT()
    { synchronized (lock) { return mLAT; } }

    public boolean GetResult()
    { synchronized (lock) { return mResult; } }

    /**
     * A listener added after a change was sent hears only later changes; the current state is not
     * replayed.
     */
    public void ListenerAdd(GIAdvertisingIDProviderListener listener)
    { mListeners.add(listener); }

    public void OnPause()
    {
        GILogger.d("GIAdvertisingIDProvider: OnPause");

        // Clearing counts as a change when data was held, so listeners hear about the reset, and
        // the next OnResume load sends the fresh values again.
        setAdvertisingInfo(false, false, "");
    }

    public void OnResume()
    {
        GILogger.d("GIAdvertisingIDProvider: OnResume");

        loadAdvertisingInfo();
    }

    /**
     * Runs on the background task. Secure settings are tried only if AdvertisingIdClient throws; a
     * successful first call keeps its values even if the ID is empty.
     */
    private void queryAdvertisingId(Context context)
    {
        mLoading.set(true);

        boolean success;
        boolean lat;
        String id;

        // try loading advertising ID through AdvertisingIdClient
        success = false;
        lat = false;
        id = "";
        try
        {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            lat = adInfo.isLimitAdTrackingEnabled();
            // Both sources can return null here. A null ID is stored as an empty string before
            // setAdvertisingInfo is called.
            id = adInfo.getId();

            success = true;
        }
        catch (Exception e)
        { GILogger.e("GIAdvertisingIDProvider: LoadAdvertisingInfo: something wrong when loading advertising ID through AdvertisingIDClient: " + e.getMessage() + " (" + e.toString() + ")"); }

        // fall back to reading secure settings
        if (!success)
        {
            try
            {
                ContentResolver cr = context.getContentResolver();
                // getInt without a default throws SettingNotFoundException when the setting is
                // absent, so success stays false.
                lat = (Settings.Secure.getInt(cr, "limit_ad_tracking") != 0);
                id = Settings.Secure.getString(cr, "advertising_id");

                success = true;
            }
            catch (Exception e)
            { GILogger.e("GIAdvertisingIDProvider: LoadAdvertisingInfo: something wrong when loading advertising ID through secure settings: " + e.getMessage() + " (" + e.toString() + ")"); }
        }

        if (id == null)
            id = "";

        // If both sources fail, the state becomes false, false and an empty ID, the same as after
        // OnPause.
        setAdvertisingInfo(success, lat, id);
        GILogger.d("GIAdvertisingIDProvider: LoadAdvertisingInfo: advertising ID got: " + success);

        mLoading.set(false);
    }

    /**
     * Compares the new values with the stored ones under lock and replaces all three only if any
     * differs; sending then happens outside the lock, after the calling thread sleeps in
     * one-second steps until an activity exists.
     */
    private void setAdvertisingInfo(boolean result, boolean lat, String advertisingID)
    {
        boolean fire_event = false;

        synchronized (lock)
        {
            GILogger.d("GIAdvertisingIDProvider: SetAdvertisingInfo: current state: result = " + mResult + ", LAT = " + mLAT + ", ID = " + mAdvertisingID);
            GILogger.d("GIAdvertisingIDProvider: SetAdvertisingInfo: upcoming state: result = " + result + ", LAT = " + lat + ", ID = " + advertisingID);

            // advertisingID must not be null here, since compareTo would throw; queryAdvertisingId
            // and OnPause both pass non-null strings.
            if (mResult != result || mLAT != lat || mAdvertisingID.compareTo(advertisingID) != 0)
            {
                mResult = result;
                mLAT = lat;
                mAdvertisingID = advertisingID;

                fire_event = true;
            }
        }

        if (fire_event)
        {
            GILogger.d("GIAdvertisingIDProvider: SetAdvertisingInfo: state was updated, let's make callbacks");

            while (mServices.GetActivity() == null)
            {
                try
                {
                    GILogger.d("GIAdvertisingIDProvider: SetAdvertisingInfo: activity isn't set (GIServices.Init() wasn't called), waiting 1 sec...");
                    Thread.sleep(1000);
                }
                catch (Exception e)
                { GILogger.e("GIAdvertisingIDProvider: SetAdvertisingInfo: exception during sleep: " + e.getMessage() + " (" + e.toString() + ")"); }
            }

            // Passes the method's own arguments rather than the fields, so each posted callback
            // reports the state this call set even if a later update has changed the fields.
            mServices.GetActivity().runOnUiThread(() -> {
                notifyListeners(result, lat, advertisingID);
            });
        }
    }
}
