package com.elravo.fzmobile.fzview.observer;

import com.elravo.fzmobile.facebook.FacebookConnector;
import com.elravo.fzmobile.fzview.FzNotification;

import java.util.List;

import org.json.JSONArray;

/**
 * What the game hears from the FunZay page (see FzObservable).
 */
public interface FzObserver {
    void onUserReward(String currency, int amount);

    void onShow();

    void onHide();

    void onNotification(FzNotification notification);

    void onFacebookTokenRequested(String fbApplicationId, List permissions, FacebookConnector connector);

    /**
     * A call of a game method from the page; the answer goes back through callback.
     */
    void onGameCall(String methodName, JSONArray arguments, GameCallCallback callback);
}
