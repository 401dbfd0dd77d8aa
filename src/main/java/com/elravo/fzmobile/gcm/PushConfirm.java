/*
 * Records that a push notification was opened, reports it to the server, and builds the intent
 * that the tap should launch. confirm appends the push id to a comma-and-space separated list in
 * preferences and starts a background send. sendPushConfirmations walks that list, calls the click
 * callback URI once per id, and writes back only the ids that still need retrying. Both
 * read-modify-write steps lock on the PushConfirm class, so an append waits while a send pass is
 * running. getLaunchIntent picks the target from the push extras and forwards the remaining
 * extras.
 */
package com.elravo.fzmobile.gcm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.storage.AppPrefs;
import com.elravo.fzmobile.util.PackageUtils;
import com.elravo.fzmobile.http.HttpClient;
import com.elravo.fzmobile.http.HttpHeaders;
import com.elravo.fzmobile.http.HttpHeader;
import com.elravo.fzmobile.http.HttpStatusException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Help class for open push confirmations calculation and sending confirmations to server
*/
public class PushConfirm {
    private static final String PUSHES_CLIENT_TOKEN = "pushClientToken";
    private static final String PUSHES_TO_CONFIRM_STORAGE_KEY = "pushesConfirm";
    
    /**
     * Without a _PK extra nothing is recorded or sent, but the launch intent is still built.
     * Example: a stored "a1" plus id "b2" becomes "a1, b2".
     */
    public static Intent confirm(Context context, Intent intent) {
        if (intent.hasExtra("_PK")) {
            final String id = intent.getStringExtra("_PK");
            synchronized (PushConfirm.class) {
                String old = AppPrefs.getString(context, PUSHES_TO_CONFIRM_STORAGE_KEY, "");
                if (!old.equals("")) {
                    old += ", ";
                }
                old += id;
                AppPrefs.putString(context, PUSHES_TO_CONFIRM_STORAGE_KEY, old);
            }
            // Sends every stored id, not just this one, so earlier failed confirmations are
            // retried here too.
            sendPushConfirmations(context);
        }
        return PushConfirm.getLaunchIntent(context, intent);
    }
    
    public static void sendPushConfirmations(Context context) {
        // The application context is captured so the background task does not keep the caller's
        // context while it waits on the network.
        final Context baseContext = context.getApplicationContext();
        HttpClient.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (PushConfirm.class) {
                    String storage = AppPrefs.getString(baseContext,
                            PUSHES_TO_CONFIRM_STORAGE_KEY, "");
                    // An empty stored value splits into one empty string, which the loop skips.
                    List<String> array = new ArrayList<String>(Arrays.asList(storage
                            .split(", ")));
                    int httpCode = 0;
                    String id = null;
                    HttpClient c = HttpClient.getInstance();
                    HttpHeaders headers = new HttpHeaders();
                    String clientToken = AppPrefs.getString(baseContext,
                            PUSHES_CLIENT_TOKEN, null);
                    // A missing or empty token sends the requests without any Authorization
                    // header.
                    if (clientToken != null && clientToken.length() > 0) {
                        headers.add(new HttpHeader("Authorization", "token=" + clientToken));
                    }
                    for (int i = 0; i < array.size(); i++) {
                        id = array.get(i);
                        if (!"".equals(id)) {
                            String url = Constants.GCM_CLICK_CALLBACK_URI.toString()
                                    + id;

                            try {
                                httpCode = c.send(url, null, headers).statusCode;
                                // Remove if result code OK or 400 or 404
                                if (httpCode == 200) {
                                    array.remove(i);
                                    // stay on the same index after removal
                                    i--;
                                }

                            } catch (HttpStatusException e) {
                                // Statuses other than 400 and 404, and the IO errors below, keep
                                // the id for the next pass.
                                if (e.getStatusCode() == 400 || e.getStatusCode() == 404) {
                                    array.remove(i);
                                    i--;
                                }
                            } catch (IOException e) {
                                Logger.getLogger("PushConfirm").log(
                                        Level.INFO,
                                        MessageFormat.format(
                                                "Open push confirmation io error {0} for push id {1}",
                                                e.getMessage(), id));

                            }
                        }
                    }
                    // List.toString gives "[a1, b2]"; dropping the brackets leaves "a1, b2", the
                    // same separator confirm writes, and an empty list becomes an empty string.
                    // Example: for "a1, b2", where a1 gets 200 and b2 an IO error, "b2" is stored.
                    String newString = array.toString();
                    newString = newString.substring(1, newString.length() - 1);
                    AppPrefs.putString(baseContext, PUSHES_TO_CONFIRM_STORAGE_KEY, newString);
                }
            }
        });
    }

    /**
     * Chooses the launch target in this order: an installed package named by package_name, then an
     * http or https url opened with ACTION_VIEW, otherwise this app's own launch intent.
     */
    private static Intent getLaunchIntent(Context context, Intent intent) {
        Intent intentNew = null;
        if (intent.hasExtra("package_name") && PackageUtils.isPackageInstalled(context,
                intent.getStringExtra("package_name"))) {
            intentNew = context.getPackageManager().getLaunchIntentForPackage(
                    intent.getStringExtra("package_name"));
        } else if (intent.hasExtra("url") && (intent.getStringExtra("url").startsWith("http://")
                || intent.getStringExtra("url").startsWith("https://"))) {
            intentNew = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(intent.getStringExtra("url")));
            intentNew.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            intentNew = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        intentNew.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The routing extras are stripped so only the push's other data reaches the launched
        // activity, and extras are attached only when something is left.
        List<String> keys = Arrays.asList("_PK","url","package_name");
        Bundle originExtras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        for (String key: keys) {
            if (originExtras.containsKey(key)) {
                originExtras.remove(key);
            }
        } 
        
        if (!originExtras.isEmpty()) {
            intentNew.putExtras(originExtras);
        }
        return intentNew;
    }
    
    
}
