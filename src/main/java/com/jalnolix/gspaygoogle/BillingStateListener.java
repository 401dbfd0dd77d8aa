/*
 * Keeps the Play Billing client connected and mirrors its readiness in a flag that other code
 * reads. tryStartConnection first forces the flag to match billingClient.isReady, then starts a
 * connection only if the client is not ready. The setup result arrives later in
 * onBillingSetupFinished, which sets the flag. On a disconnect or failed setup, the reconnecting
 * flag lets only one background retry loop start; it retries every 5 seconds until an attempt is
 * accepted or the flag shows ready, then clears reconnecting. Each change of the ready flag is
 * followed by a DelayedTask that calls payGoogle.onReadyChanged.
 */
package com.jalnolix.gspaygoogle;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.jalnolix.gsservices.utils.BackgroundTask;
import com.jalnolix.gsservices.utils.DelayedTask;
import com.jalnolix.gsservices.utils.Logger2;

import java.util.concurrent.atomic.AtomicBoolean;

public class BillingStateListener implements BillingClientStateListener {

    public final GSPayGoogle payGoogle;

    /**
     * Our view of readiness, set true only by a successful setup or by syncing with the client, so
     * it may briefly differ from billingClient.isReady.
     */
    public AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * True while a retry loop started by a disconnect or failed setup is running; compareAndSet on
     * it keeps a second loop from being spawned.
     */
    public AtomicBoolean reconnecting = new AtomicBoolean(false);
    /**
     * Holds the last setup failure text, or a connected note after success.
     */
    public String stateDescription = "Initial state";

    public BillingStateListener(GSPayGoogle payGoogle)
    {
        Logger2.info("GSPayGoogle [billing client state listener]: created");
        this.payGoogle = payGoogle;
    }

    public String getStateDescription()
    {
        return stateDescription;
    }

    public boolean isReady()
    {
        return ready.get();
    }

    public final boolean isClientReady()
    {
        return payGoogle.billingClient.isReady();
    }

    /**
     * The log shows the old value, because the message is built before the set.
     */
    public void setReady(boolean newValue)
    {
        Logger2.info("GSPayGoogle [billing client state listener]: ReadySet: " + ready + " -> " + newValue);
        ready.set(newValue);
        new DelayedTask(payGoogle::onReadyChanged);
    }

    public void reconnect()
    {
        updateConnection();
    }

    public void endConnection()
    {
        if (isClientReady()) {
            Logger2.info("GSPayGoogle [billing client state listener]: Stop: end connection");
            payGoogle.billingClient.endConnection();
        }
    }

    /**
     * Returns true only when startConnection was called and did not throw; an already ready client
     * or an exception gives false. True means the request was accepted, not that setup finished.
     */
    public final boolean tryStartConnection()
    {
        Logger2.info("GSPayGoogle [billing client state listener]: TryStartConnection...");
        boolean startedNow = false;
        boolean isReadyClient = isClientReady();
        boolean isReadyFlag = isReady();

        if (isReadyClient != isReadyFlag) {
            Logger2.warn("GSPayGoogle [billing client state listener]: TryStartConnection: actual readiness ("
                    + isReadyClient + ") != our flag  (" + isReadyFlag + "), let's force flag");
            setReady(isReadyClient);
        }

        if (!isReadyClient) {
            try {
                payGoogle.billingClient.startConnection(this);
                startedNow = true;
            } catch (Exception ex) {
                Logger2.info("GSPayGoogle [billing client state listener]: TryStartConnection: exception during attempt to start: " + ex.getMessage());
            }
        }

        Logger2.info("GSPayGoogle [billing client state listener]: TryStartConnection: started = " + startedNow);

        return startedNow;
    }

    /**
     * If no start was made now, because the client is already ready or the call threw, this hands
     * over to the retry loop, which ends at once when the flag shows ready.
     */
    public final void updateConnection()
    {
        Logger2.info("GSPayGoogle [billing client state listener]: UpdateConnection");
        if (!tryStartConnection()) {
            updateConnectionNow();
        }
    }

    public final void updateConnectionNow()
    {
        updateConnectionAsync(0);
    }

    /**
     * Runs on a BackgroundTask so the sleeps and waits below do not block the caller;
     * delayBeforeUpdate is in milliseconds, and 0 or less skips the first sleep.
     */
    public final void updateConnectionAsync(long delayBeforeUpdate)
    {
        Logger2.info("GSPayGoogle [billing client state listener]: UpdateConnectionAsync");

        BillingStateListener self = this;
        new BackgroundTask(() -> {
            long threadId = Thread.currentThread().getId();

            Logger2.info("GSPayGoogle [billing client state listener]: UpdateConnectionAsync: " +
                    "entered (thread: " + threadId + ")");

            if (delayBeforeUpdate > 0) {
                try {
                    Logger2.info("GSPayGoogle [billing client state listener]: UpdateConnectionAsync: " +
                            "delay before start: " + delayBeforeUpdate + " (thread: " + threadId + ")");
                    Thread.sleep(delayBeforeUpdate);
                } catch (Exception ex) {
                    Logger2.warn("GSPayGoogle [billing client state listener]: UpdateConnectionAsync: " +
                            "exception during delay: " + ex.getMessage() + " (" + ex.toString() + ")");
                }
            }

            // Per-run handoff between the attempt scheduled on DelayedTask and this waiting
            // thread: the attempt stores its result and notifies under objectLock.
            AtomicBoolean atomicConnectionStarted = new AtomicBoolean(false);
            Object objectLock = new Object();

            Logger2.info("GSPayGoogle [billing client state listener]: UpdateConnectionAsync: " +
                    "after delay (thread: " + threadId + ")");

            do {
                Logger2.info("GSPayGoogle [billing client state listener]: UpdateConnectionAsync: " +
                        "run new attempt (thread: " + threadId + ")");

                final BillingStateListener listener = self;
                // The readiness check and start attempt go through DelayedTask instead of running
                // on this background thread.
                new DelayedTask(() -> {
                    boolean localStarted = false;
                    boolean isReadyFlag = listener.isReady();
                    if (isReadyFlag) {
                        Logger2.info("GSPayGoogle [billing client state listener]: UpdateConnectionAsync: "
                                + "already ready, skip connection attempt! (from thread: " + threadId + ")");
                        localStarted = true;
                    } else {
                        Logger2.info("GSPayGoogle [billing client state listener]: UpdateConnectionAsync: " +
                                "not ready, let's try to start connection (from thread: " + threadId + ")");
                        localStarted = listener.tryStartConnection();
                    }

                    synchronized (objectLock) {
                        Logger2.info("GSPayGoogle [billing client state listener]: UpdateConnectionAsync: " +
                                "notify waiter about start: " + localStarted + " (from thread: " + threadId + ")");
                        atomicConnectionStarted.set(localStarted);
                        objectLock.notify();
                    }
                });

                try {
                    synchronized (objectLock) {
                        Logger2.info("GSPayGoogle [billing client state listener]: UpdateConnectionAsync: " +
                                "wait for notification (thread: " + threadId + ")");
                        // Blocks until the scheduled attempt reports; an interruption is logged,
                        // and the loop then reads whatever result is stored.
                        objectLock.wait();
                    }

                } catch (Exception ex) {
                    Logger2.warn("GSPayGoogle [billing client state listener]: UpdateConnectionAsync: " +
                            "exception during waiting for try start: " + ex.getMessage() + " (" + ex.toString() + ")");
                }
                Logger2.info("GSPayGoogle [billing client state listener]: UpdateConnectionAsync: " +
                        "notification received: " + atomicConnectionStarted.get() + " (thread: " + threadId + ")");

                // An already ready client also counts as started, so the loop ends and the
                // reconnecting guard is released for the next disconnect.
                if (atomicConnectionStarted.get()) {
                    reconnecting.set(false);
                    break;
                }

                Logger2.info("GSPayGoogle [billing client state listener]: UpdateConnectionAsync: " +
                        "before waiting, (thread: " + threadId + ")");
                try {
                    Logger2.info("GSPayGoogle [billing client state listener]: UpdateConnectionAsync: " +
                            "waiting 5 seconds before new attempt to start connection... (thread: " + threadId + ")");
                    // Fixed 5000 ms pause between failed attempts, with no limit on the number of
                    // tries.
                    Thread.sleep(5000);
                } catch (Exception ex) {
                    Logger2.warn("GSPayGoogle [billing client state listener]: UpdateConnectionAsync: " +
                            "exception during waiting: " + ex.getMessage() + " (" + ex.toString() + ")");
                }

                // ...and repeat again and again until connected
            } while (true);
        });
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only the first disconnect while no loop runs starts one; later ones are ignored until
        // the loop clears reconnecting.
        if (reconnecting.compareAndSet(false, true)) {
            Logger2.info("GSPayGoogle [billing client state listener]: onBillingServiceDisconnected");
            setReady(false);
            updateConnectionAsync(5000);
        }
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        Logger2.info("GSPayGoogle [billing client state listener]: onBillingSetupFinished: "
                + payGoogle.describeResult(billingResult));

        // Any code other than OK is treated as a failed setup and retried after 5 seconds, under
        // the same single-loop guard as a disconnect.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            stateDescription = "Empty (it is connected)";
            setReady(true);
            Logger2.info("GSPayGoogle [billing client state listener]: onBillingSetupFinished: connected");
        }
        else {
            stateDescription = payGoogle.describeResult(billingResult);
            if (reconnecting.compareAndSet(false, true)) {
                setReady(false);
                updateConnectionAsync(5000);
            }
        }
    }


}
