/*
 * Keeps a persistent queue of payments and sends them to the purchase server strictly one at a
 * time, oldest first. Each change to the queue is saved to gi.p under the object's lock. trySend
 * starts a send only when none is in flight. Success removes the head and chains the next send.
 * Failure schedules at most one delayed retry on a background thread, unless paused; resuming
 * calls trySend again.
 */
package com.jalnolix.gsgameplay.payments;

import com.jalnolix.gsgameplay.GSGameplay;
import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.BackgroundTask;
import com.jalnolix.gsservices.utils.Hasher;
import com.jalnolix.gsservices.utils.HttpCallback;
import com.jalnolix.gsservices.utils.HttpRequest;
import com.jalnolix.gsservices.utils.Logger2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queues the payments the game provides on disk (gi.p) and sends them one at a time, oldest
 * first, to the purchase server. A failed send is retried after PAY_RETRY seconds, the wait
 * growing by PAY_INCREASE up to PAY_MAX_RETRY; PAY_QUEUE_BLOCKED holds the queue.
 */
public class GSPaymentManager {
    public static final String fileName = "gi.p";
    private final GSGameplay gameplay;
    /**
     * Index 0 is the payment being sent and stays in place until the server accepts it, so an
     * interrupted send is retried from the saved file.
     */
    private JSONArray pending = new JSONArray();
    /**
     * sending allows a single request in flight; retryQueued allows a single waiting retry thread;
     * paused stops failures from scheduling retries.
     */
    private boolean sending = false, retryQueued = false, paused = false;
    /**
     * Seconds before the next retry; reset to payRetry after any success.
     */
    private int retryDelay = AdsSettings.payRetry;

    public GSPaymentManager(GSGameplay gameplay) {
        this.gameplay = gameplay;
        try {
            String data = gameplay.GetServices().readEncodedFile(fileName);
            // An empty file means an empty queue; unreadable data leaves the empty array and is
            // only logged.
            if (!data.isEmpty())
                pending = new JSONObject(data).getJSONArray("payments");
        } catch (Exception e) {
            Logger2.warn("GSPaymentManager: failed to load payments: " + e.getMessage());
        }
    }

    public void providePayment(String productId, String priceCode, String localPriceString, String receipt) {
        Logger2.info("GSPaymentManager: incoming payment: " + productId + " " + localPriceString);
        try {
            synchronized (this) {
                // Appended and saved under the same lock, so the file always matches the queue.
                pending.put(new JSONObject().put("product_id", productId).put("price_code", priceCode)
                        .put("price", localPriceString).put("receipt", receipt));
                save();
            }
        } catch (Exception e) {
            Logger2.error("GSPaymentManager: cannot queue payment: " + e.getMessage());
        }
        trySend();
    }

    public synchronized void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused)
            trySend();
    }

    /** Sends the oldest payment unless one is on its way, the queue is held or no user id is known. */
    public void trySend() {
        GameServices services = gameplay.GetServices();
        String userId = services.getDataStore().getUserId();
        JSONObject payment;
        synchronized (this) {
            // With no user id the payment stays queued; SetUserID, settings updates and internet
            // return all call trySend again.
            if (sending || pending.length() == 0 || AdsSettings.payQueueBlocked == 1 || userId == null || userId.isEmpty())
                return;
            sending = true;
            payment = pending.optJSONObject(0);
        }
        // The payment goes encoded in c, alongside the project id, the user id and the store tag
        // "gp".
        String data = "c=" + Hasher.encode(payment.toString()) + "&app=" + services.getProjectId() + "&user=" + userId + "&store=gp";
        new HttpRequest(AdsSettings.purchaseUrl).setData(data).send(true, new HttpCallback() {
            @Override public void onSuccess(String body) {
                Logger2.info("GSPaymentManager: payment sent: " + body);
                synchronized (GSPaymentManager.this) {
                    // Head removal is safe because nothing else removes entries and sending blocks
                    // any second send until here.
                    pending.remove(0);
                    save();
                    sending = false;
                    retryDelay = AdsSettings.payRetry;
                }
                // Chains the next queued payment, if any.
                trySend();
            }
            @Override public void onError(String error) {
                Logger2.warn("GSPaymentManager: payment send failed: " + error);
                synchronized (GSPaymentManager.this) {
                    sending = false;
                    // Paused: no retry now, since setPaused(false) calls trySend. A retry already
                    // waiting covers this failure too.
                    if (retryQueued || paused)
                        return;
                    retryQueued = true;
                }
                final int delay = retryDelay;
                // With payRetry 5, payIncrease 2 and payMaxRetry 60, successive waits are 5, 10,
                // 20, 40, 60, 60 seconds.
                retryDelay = Math.min(retryDelay * AdsSettings.payIncrease, AdsSettings.payMaxRetry);
                new BackgroundTask(() -> {
                    try { Thread.sleep(delay * 1000L); } catch (InterruptedException ignored) { }
                    // Cleared before trySend, so a failure of this retry can queue the next one.
                    synchronized (GSPaymentManager.this) { retryQueued = false; }
                    trySend();
                });
            }
        });
    }

    private void save() {
        try {
            gameplay.GetServices().saveFile(fileName, new JSONObject().put("payments", pending).toString());
        } catch (Exception e) {
            Logger2.error("GSPaymentManager: failed to save payments: " + e.getMessage());
        }
    }
}
