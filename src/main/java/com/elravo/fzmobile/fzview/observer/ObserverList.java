package com.elravo.fzmobile.fzview.observer;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread-safe list of observers; each observer is held once.
 */
public final class ObserverList<T> {
    private final List<T> observers = new ArrayList<>();

    public synchronized void addObserver(T observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public synchronized void removeObserver(T observer) {
        observers.remove(observer);
    }

    /**
     * Returns a copy, so observers may remove themselves while the caller iterates.
     */
    public synchronized List<T> getObservers() {
        return new ArrayList<>(observers);
    }
}
