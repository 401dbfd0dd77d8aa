/*
 * Passes each event from the bridge to every registered observer in the order they were added.
 * Each pass walks a copy of the list, so an observer may remove itself while it is being notified.
 * With no observers the event is dropped, and game calls and token requests then get no answer.
 */
package com.elravo.fzmobile.fzview.observer;

import com.elravo.fzmobile.facebook.FacebookConnector;
import com.elravo.fzmobile.fzview.FzNotification;

import java.util.List;

import org.json.JSONArray;

/**
 * The game's observers of one FzView; the bridge notifies them of what the page sends.
 */
public final class FzObservable {
    /**
     * Holds each observer once; a null add and a repeated add are both ignored.
     */
    private final ObserverList<FzObserver> observers = new ObserverList<>();

    public void add(FzObserver observer) {
        observers.addObserver(observer);
    }

    public void remove(FzObserver observer) {
        observers.removeObserver(observer);
    }

    public void notifyUserReward(String currency, int amount) {
        for (FzObserver observer : observers.getObservers()) {
            observer.onUserReward(currency, amount);
        }
    }

    public void notifyShow() {
        for (FzObserver observer : observers.getObservers()) {
            observer.onShow();
        }
    }

    public void notifyHide() {
        for (FzObserver observer : observers.getObservers()) {
            observer.onHide();
        }
    }

    public void notifyNotification(FzNotification notification) {
        for (FzObserver observer : observers.getObservers()) {
            observer.onNotification(notification);
        }
    }

    public void notifyFacebookTokenRequested(String fbApplicationId, List permissions, FacebookConnector connector) {
        for (FzObserver observer : observers.getObservers()) {
            observer.onFacebookTokenRequested(fbApplicationId, permissions, connector);
        }
    }

    /**
     * Every observer gets the same callback, so with several observers the page's function may be
     * answered more than once.
     */
    public void notifyGameCall(String methodName, JSONArray arguments, GameCallCallback callback) {
        for (FzObserver observer : observers.getObservers()) {
            observer.onGameCall(methodName, arguments, callback);
        }
    }
}
