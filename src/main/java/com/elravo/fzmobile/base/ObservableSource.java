package com.elravo.fzmobile.base;

/**
 * A source that observers of type T subscribe to and leave.
 */
public interface ObservableSource<T> {
    void addObserver(T observer);

    void removeObserver(T observer);
}
