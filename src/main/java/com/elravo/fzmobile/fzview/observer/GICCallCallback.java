package com.elravo.fzmobile.fzview.observer;

/**
 * Takes the page's result of FzController.GICCall back to the game.
 */
public interface GICCallCallback {
    void callbackResult(String result);
}
