/*
 * Static bridge between the native engine and an FzView overlay. Native-declared methods carry
 * rewards and show state back to the engine, while the public methods forward lifecycle, key,
 * payment, level, token and push settings to the view's controller. initFzMobile must come first:
 * init builds the view in a posted UI-thread runnable, so fzView stays null until that runs, and
 * most forwarding methods check for that. The push preference is saved in shared preferences and
 * mirrored in sObj, which startFzMobile and init apply. setFzMobileParams and stopFzMobile set the
 * controller flag directly.
 */
package com.garsanex.android.xgen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.fzview.observer.FzObserver;
import com.elravo.fzmobile.service.GameValuesProvider;

public class AndroidFunzayManager
{
    /**
     * Values of showFunzay's part argument; any other value shows nothing.
     */
    private static final int MAIN_TAB = 0;
    private static final int SUPPORT_NEW_TICKET_TAB = 1;

    /**
     * Defaults until setFzMobileParams overwrites them; PUSHES_ALLOWED is the fallback whenever
     * sObj holds no Boolean.
     */
    private static boolean NOTIFICATIONS_ALLOWED = true;
    private static boolean PUSHES_ALLOWED = true;

    /**
     * Assigned on the UI thread by init's runnable and set back to null there if FzView.init
     * throws.
     */
    private static FzView fzView;
    /**
     * Engine render view registered through setView; GIObserver pauses it when the overlay shows
     * and resumes it when it hides.
     */
    private static XGenSurfaceView renderView;

    private static Intent intent;


    /**
     * Implemented in native code; giveRewardToUser and gicShow are the Java wrappers the observer
     * calls.
     */
    private static native void onUserReward(String currency, int amount);

    private static native void onGiCShow(boolean visible);



    /**
     * Holds the push preference. init stores a Boolean read from preferences, while setObj stores
     * the flag it saves, or null; only a Boolean is applied directly by startFzMobile and the init runnable.
     * Volatile because it is written and read on different threads.
     */
    private static volatile Object sObj;

    public static void giveRewardToUser(String currency, int amount)
    {
        onUserReward(currency, amount);
    }

    public static void gicShow(boolean visible)
    {
        onGiCShow(visible);
    }

    public static void setView(XGenSurfaceView view)
    {
        renderView = view;
    }

    public static XGenSurfaceView getView()
    {
        return renderView;
    }

    /**
     * Stores both flags, then applies only the push flag to an existing view on the UI thread. A
     * null activity or any failure to post is caught and logged, but the flags are already stored
     * by then.
     */
    public static void setFzMobileParams(final boolean notifications, final boolean pushes)
    {
        NOTIFICATIONS_ALLOWED = notifications;
        PUSHES_ALLOWED = pushes;

        try
        {
            Activity activity = XGenEngineStarter.getActivity();

            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (fzView != null)
                    {
                        fzView.getController().setPushesAllowed(pushes);
                    }
                }
            });

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The level stays an int here and GIValueProvider turns it into text. Exceptions raised before
     * the runnable is posted are logged and leave fzView null, while exceptions inside the
     * runnable are not caught by this method.
     */
    public static void initFzMobile(String host, String consumer_key, String secret_key, String version, String playerId, String supportId, int playerLevel)
    {
        try
        {
            GameValuesProvider provider = new GIValueProvider(host, consumer_key, secret_key, version, playerId, supportId, playerLevel);
            FzObserver observer = new GIObserver();

            init(observer, provider);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Turns pushes off in the controller without changing PUSHES_ALLOWED or sObj, so a later
     * startFzMobile restores the saved flag.
     */
    public static void stopFzMobile()
    {
        try
        {
            Activity activity = XGenEngineStarter.getActivity();

            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (fzView != null)
                    {
                        fzView.getController().setPushesAllowed(false);
                    }
                }
            });

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reapplies the saved push choice: a Boolean in sObj wins, otherwise PUSHES_ALLOWED is used.
     */
    public static void startFzMobile()
    {
        try
        {
            Activity activity = XGenEngineStarter.getActivity();

            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (fzView != null)
                    {
                        if(sObj != null && sObj instanceof Boolean){


                            Boolean push_flag = (Boolean)sObj;

                            fzView.getController().setPushesAllowed(push_flag);

                        }
                        else {
                            fzView.getController().setPushesAllowed(PUSHES_ALLOWED);
                        }
                    }
                }
            });

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * An Integer maps to true, a Double to false, and any other non-null value to true. Null is
     * stored as null and returns without saving or applying anything. Unlike the posting methods,
     * this touches the controller on the caller's thread.
     */
    public static void setObj(Object result){
        sObj = result;
        boolean push_flag = true;

        if(sObj != null){

            if (sObj instanceof Integer) {
                push_flag = true;
            }
            else if(sObj instanceof Double){
                push_flag = false;
            }
            // Replaces the raw result with the derived Boolean, which is what startFzMobile and
            // init's runnable check for.
            sObj = Boolean.valueOf(push_flag);

            if(fzView != null)
            {
                fzView.getController().setPushesAllowed(push_flag);
            }
/// save push flag
            Activity main_a = XGenEngineStarter.getActivity();
            // Same file and key that init reads back with default true, so the choice survives
            // restarts; commit writes synchronously.
            SharedPreferences userDetails = main_a.getSharedPreferences("show_f_flag", Activity.MODE_PRIVATE);
            SharedPreferences.Editor edit = userDetails.edit();
            edit.putBoolean("show", push_flag);
            edit.commit();

            // If either setFzMobileParams flag is off, the controller gets PUSHES_ALLOWED rather
            // than the saved flag. For example, with notifications false, pushes true and a Double
            // result, false is saved but the controller ends at true.
            if((!NOTIFICATIONS_ALLOWED || !PUSHES_ALLOWED) && fzView != null){
                fzView.getController().setPushesAllowed(PUSHES_ALLOWED);
            }

        }


    }

    /**
     * The saved flag is read on the caller's thread before posting, and with no saved value it
     * defaults to true. Building the view, attaching it, registering the observer and calling
     * FzView.init all happen later on the UI thread.
     */
    private static void init(FzObserver observer, GameValuesProvider values)
    {

        Activity activity = XGenEngineStarter.getActivity();
//////////////get push flag
        SharedPreferences appPrefs = activity.getSharedPreferences("show_f_flag", Activity.MODE_PRIVATE);
        boolean pushFlag = appPrefs.getBoolean("show",true);
        sObj = new Boolean(pushFlag);
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                final Activity main_a = XGenEngineStarter.getActivity();
                LayoutInflater inflater = (LayoutInflater) main_a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // The view is built from the activity captured before posting, while main_a,
                // fetched again, is the one that receives it.
                fzView = new FzView(activity);
                FrameLayout.LayoutParams  lay = new FrameLayout.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                fzView.setLayoutParams(lay);

                // Attached over the activity's existing content at full width and height.
                main_a.addContentView(fzView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

                fzView.addObserver(observer);
                try
                {
                    fzView.init(values);
                }
                catch (Exception e)
                {
                    // A bad host fails here, on the UI thread: the view goes and fzView stays null.
                    e.printStackTrace();
                    ((ViewGroup) fzView.getParent()).removeView(fzView);
                    fzView = null;
                    return;
                }

                // In the usual order sObj already holds the Boolean stored above; PUSHES_ALLOWED
                // applies only if setObj stored null in between.
                if(sObj != null && sObj instanceof Boolean){

                    Boolean push_flag = (Boolean)sObj;

                    fzView.getController().setPushesAllowed(push_flag);
                }
                else {
                    fzView.getController().setPushesAllowed(PUSHES_ALLOWED);
                }

                checkForUpdates();
            }
        });
    }

    public static FzView getFzView()
    {
        return fzView;
    }

    /**
     * fzView.onResume runs on the calling thread, and only the relayout is posted to the UI
     * thread.
     */
    public static void onResume()
    {
        try
        {
            if (fzView != null)
            {
                fzView.onResume();

                Activity activity = XGenEngineStarter.getActivity();
                activity.runOnUiThread(new Runnable()
                {
                    public void run() { fzView.requestLayout(); }
                });

                checkForCrashes();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void onPause()
    {
        try
        {
            if (fzView != null)
            {
                Log.d("XGEN", "AndroidFunzayManager onPause");
                fzView.onPause();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Unbinds the static connection and stops the service described by intent. A failure, such as
     * unbinding a connection that was never bound, is caught and logged.
     */
    public static void onDestroy()
    {
        try
        {
            if (connection != null)
            {
                Log.v("connection", String.valueOf(connection));

                Activity activity = XGenEngineStarter.getActivity();
                activity.unbindService(connection);
                activity.stopService(intent);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the view's own result, or false when there is no view or the call throws.
     */
    public static boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = false;

        try
        {
            if (fzView != null)
            {
                result = fzView.onKeyDown(keyCode, event);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    public static void onMainActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            if (fzView != null)
            {
                fzView.onActivityResult(requestCode, resultCode, data);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the caller's thread and catches only NullPointerException, so other failures reach
     * the caller.
     */
    public static void setLevel(int level)
    {
        try
        {
            if (fzView != null)
            {
                fzView.getController().setPlayerLevel(level);
            }
        }
        catch (NullPointerException e)
        {
            Log.v("FunzayHelper", "FzView not initialized");

            e.printStackTrace();
        }
    }

    /**
     * isoCurrency is not forwarded; the controller receives null in its place, together with the
     * product, price and subject values.
     */
    public static void savePayment(final String productId, String isoCurrency, final double price, final String subjectCurrency, final double subjectAmount)
    {
        try
        {
            Activity activity = XGenEngineStarter.getActivity();

            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (fzView != null)
                    {
                        fzView.getController().savePayment(productId, null, price, subjectCurrency, subjectAmount);
                    }
                }
            });

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void setSupportId(final String id)
    {
        try
        {
            Activity activity = XGenEngineStarter.getActivity();

            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (fzView != null)
                    {
                        fzView.getController().setSupportId(id);
                    }
                }
            });

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void updatePushToken(final String token)
    {
        try
        {
            Activity activity = XGenEngineStarter.getActivity();

            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (fzView != null)
                    {
                        fzView.getController().updatePushToken(token);
                    }
                }
            });

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only logs, as does checkForUpdates after init.
     */
    private static void checkForCrashes()
    {
        Log.v("FunzayHelper", "Check for crashes");

    }

    private static void checkForUpdates()
    {
        Log.v("Funzai", "Check for updates");
    }

    /**
     * Part 0 opens the empty page and 1 the new support ticket page. The controller call runs on
     * the caller's thread with no null check, so a missing view throws inside the try and is
     * logged; the posted relayout then finds fzView null and skips.
     */
    public static void showFunzay(int part)
    {
        Activity activity = XGenEngineStarter.getActivity();

        Constants.Location location = null;

        switch (part)
        {
            case MAIN_TAB:
                location = Constants.Location.PAGE_EMPTY;
                break;
            case SUPPORT_NEW_TICKET_TAB:
                location = Constants.Location.PAGE_SUPPORT_NEW;
                break;
        }

        if (location != null)
        {
            try
            {
                fzView.getController().showFunzay(location);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (fzView != null)
                    {
                        fzView.requestLayout();
                    }
                }
            });

        }
    }

    /**
     * Posts the relayout, so it runs on the UI thread whichever thread calls this.
     */
    public static void requestLayout()
    {
        try
        {
            Activity activity = XGenEngineStarter.getActivity();

            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (fzView != null)
                    {
                        fzView.requestLayout();
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Both callbacks are empty; the object serves only as the handle that onDestroy unbinds.
     */
    private static ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been unexpectedly
            // disconnected - process crashed.
        }
    };

}
