package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;

/**
 * The page's Facebook login. The game logs in with its own Facebook SDK and hands the token back
 * through a FacebookConnector (FzObserver.onFacebookTokenRequested).
 */
public final class FacebookSession {

    /**
     * The overlay starts no activity for Facebook itself, so no result is its own: the game's
     * Facebook SDK takes the activity results.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
