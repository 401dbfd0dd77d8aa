/*
 * Tracks whether any network is connected and calls services.onInternetAvailable only on a change
 * from disconnected to connected. It uses the default network callback for changes and the active
 * NetworkInfo for direct queries.
 */
package com.jalnolix.gsservices.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.jalnolix.gsservices.GameServices;

/**
 * Watches the network: getState is the active network's type (ConnectivityManager.TYPE_*), -1
 * with none; when a network comes back the services are told (onInternetAvailable).
 */
public class ConnectionMonitor {
    private final ConnectivityManager connectivity;
    /**
     * volatile, so a write from a network callback is seen by the threads that read it.
     */
    private volatile boolean connected;

    public ConnectionMonitor(Context context, GameServices services) {
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Taken before registering, so the onAvailable that registration fires for an already
        // connected network does not count as a return.
        connected = isConnected();
        connectivity.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                // Only a change from disconnected to connected notifies; extra onAvailable calls
                // while connected do nothing.
                if (!connected) {
                    connected = true;
                    services.onInternetAvailable();
                }
            }
            @Override public void onLost(Network network) {
                // Rechecked rather than set to false, because another network may still be active.
                connected = isConnected();
            }
        });
    }

    public boolean isConnected() {
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public int getState() {
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // For example, TYPE_WIFI while on Wi-Fi, and -1 when no network is connected.
        return (info != null && info.isConnected()) ? info.getType() : -1;
    }
}
