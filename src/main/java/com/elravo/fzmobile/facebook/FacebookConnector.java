package com.elravo.fzmobile.facebook;

/**
 * Hands the game's Facebook login result (an access token, or the error) to the FunZay page.
 */
public interface FacebookConnector {
    void connect(String accessToken, Throwable error);
}
