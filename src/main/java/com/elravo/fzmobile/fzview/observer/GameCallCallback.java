package com.elravo.fzmobile.fzview.observer;

/**
 * Takes the game's answer to a page's game call back to the page.
 */
public interface GameCallCallback {
    void callbackResult(String result);
}
