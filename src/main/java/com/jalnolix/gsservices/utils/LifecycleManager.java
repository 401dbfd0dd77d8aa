/*
 * Two threads can write the state: the fetch's background thread and the caller of onPause. For
 * that reason every read and write of the four state fields goes through lock. Listeners sit in a
 * copy-on-write list, so adding one during a notification is allowed. update is the only writer.
 * It notifies only when some field differs, and it hands listeners the values it was called with
 * rather than the fields, which a later update may already have replaced.
 */
package com.jalnolix.gsservices.utils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.jalnolix.gsservices.GameServices;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The advertising id provider: loads the id and the limit-ad-tracking flag in the background at
 * start and on each resume, clears them on pause, and tells its listeners on the UI thread when
 * they change.
 */
public class LifecycleManager {
    private final GameServices services;
    private final Object lock = new Object();
    private final List<InitListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * This flag is kept apart from lock so that a load during a fetch returns at once. A resume
     * that arrives while a fetch is running is dropped, not queued.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);
    private boolean ready = false;
    private boolean available = false;
    private boolean limitAdTracking = false;
    /**
     * Never null, because load maps a null id to "", and update's equals call relies on that.
     */
    private String advertisingId = "";

    public LifecycleManager(GameServices services) {
        this.services = services;
        load();
    }

    public void addListener(InitListener listener) {
        listeners.add(listener);
    }

    public boolean isAdvertisingIdReady() { synchronized (lock) { return ready; } }
    public boolean isAdvertisingIdAvailable() { synchronized (lock) { return available; } }
    public boolean isLimitAdTrackingEnabled() { synchronized (lock) { return limitAdTracking; } }
    public String getAdvertisingId() { synchronized (lock) { return advertisingId; } }

    public void onResume() {
        load();
    }

    public void onPause() {
        update(false, false, false, "");
    }

    private void load() {
        if (!loading.compareAndSet(false, true)) {
            Logger2.info("LifecycleManager: advertising id is already loading");
            return;
        }
        new BackgroundTask(() -> {
            boolean success = false, lat = false;
            String id = "";
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(services.getContext());
                lat = info.isLimitAdTrackingEnabled();
                id = info.getId() != null ? info.getId() : "";
                success = true;
            } catch (Exception e) {
                Logger2.warn("LifecycleManager: cannot get the advertising id: " + e.getMessage());
            }
            // The flag is cleared before update so that a resume during the notification can start
            // a new fetch. A failed fetch still marks the state ready, with available false and an
            // empty id.
            loading.set(false);
            update(true, success, lat, id);
        });
    }

    private void update(boolean isReady, boolean result, boolean lat, String id) {
        synchronized (lock) {
            // For example, a pause after a successful load turns ready from true to false, so
            // changed is true and listeners hear available false. A second pause finds every field
            // equal and stays silent.
            boolean changed = ready != isReady || available != result || limitAdTracking != lat || !advertisingId.equals(id);
            ready = isReady;
            available = result;
            limitAdTracking = lat;
            advertisingId = id;
            if (!changed)
                return;
        }
        Logger2.info("LifecycleManager: advertising id: result = " + result + ", LAT = " + lat + ", id = " + id);
        // The loop runs later on the main thread, after the lock is released, so no listener runs
        // while the lock is held.
        new DelayedTask(() -> {
            for (InitListener listener : listeners)
                listener.setAdvertisingInfo(result, lat, id);
        });
    }
}
