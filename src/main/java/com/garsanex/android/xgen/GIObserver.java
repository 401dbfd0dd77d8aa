/*
 * Receives FzView callbacks and turns them into engine actions. Rewards go to native code through
 * AndroidFunzayManager. Showing the overlay sets the engine frame rate to 3 and pauses the
 * registered render view, and hiding resets the rate and resumes that view. Game calls from the
 * page can toggle a native flag.
 */
package com.garsanex.android.xgen;

import com.elravo.fzmobile.facebook.FacebookConnector;
import com.elravo.fzmobile.fzview.FzNotification;
import com.elravo.fzmobile.fzview.observer.FzObserver;
import com.elravo.fzmobile.fzview.observer.GameCallCallback;

import java.util.List;

import org.json.JSONArray;

public class GIObserver  implements FzObserver {

    @Override
    public void onUserReward(String currency, int amount)
    {
        AndroidFunzayManager.giveRewardToUser(currency, amount);
    }

    @Override
    public void onShow()
    {
        try
        {
            XGenEngineStarter.getInstance().setFrameRate(3);

            XGenSurfaceView sv = AndroidFunzayManager.getView();

            if (sv != null)
                sv.onPause();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onHide()
    {
        try
        {
            XGenEngineStarter.getInstance().resetFrameRate();

            XGenSurfaceView sv = AndroidFunzayManager.getView();

            if (sv != null)
                sv.onResume();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotification(FzNotification ntf) {

    }

    /**
     * The connector is told of failure with a null token at once, so no login flow starts.
     */
    @Override
    public void onFacebookTokenRequested(String fbApplicationId, List permissions, FacebookConnector connector)
    {
        // Facebook login is not supported: report an error to the connector
        connector.connect(null, new Error("Not implemented yet"));
    }

    /**
     * Only fz_soundMute with at least one argument is acted on: its first element is read as a
     * boolean and passed to gicShow. Every call, handled or not, answers a non-null callback with
     * the string "false".
     */
    @Override
    public void onGameCall(String methodName, JSONArray arguments, GameCallCallback callback)
    {
        // Game call from html view
        if (methodName.equals("fz_soundMute") && arguments.length() > 0)
        {
            try
            {
                boolean visible = arguments.getBoolean(0);
                AndroidFunzayManager.gicShow(visible);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }


        if (callback != null)
        {
            callback.callbackResult("false");
        }
    }
}
