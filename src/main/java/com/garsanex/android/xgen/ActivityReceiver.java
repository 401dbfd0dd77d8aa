/*
 * A broadcast receiver with no behaviour: getReceiver always returns null, setReceiver stores
 * nothing and onReceive ignores every intent it gets.
 */
package com.garsanex.android.xgen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ActivityReceiver extends BroadcastReceiver {
    public static ActivityReceiver getReceiver(Activity activity) {
        return null;
    }

    public static void setReceiver(Activity activity, ActivityReceiver receiver) {}

    @Override
    public void onReceive(Context context, Intent intent) {}
}
