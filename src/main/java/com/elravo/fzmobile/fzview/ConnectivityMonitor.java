package com.elravo.fzmobile.fzview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Watches the network while the view is shown; when it comes back, a failed login is retried.
 */
final class ConnectivityMonitor extends BroadcastReceiver {
    private final FzView fzView;
    private boolean started;

    ConnectivityMonitor(FzView fzView) {
        this.fzView = fzView;
    }

    boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) fzView.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    void start() {
        if (!started) {
            started = true;
            fzView.getContext().getApplicationContext().registerReceiver(this,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    void stop() {
        if (started) {
            started = false;
            fzView.getContext().getApplicationContext().unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sticky state given at registration is no change; a login may still be running.
        if (!isInitialStickyBroadcast() && isConnected()) {
            fzView.retryLogin();
        }
    }
}
