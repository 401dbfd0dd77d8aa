/*
 * Confirms impressions with the server one at a time, in arrival order, and retries the head of a
 * FIFO queue until the server answers status OK. addImpression queues an impression, and sendNext
 * builds the request for the head without removing it. The HTTP callback removes the head on
 * success and chains to the next one; on error it sets CS_WAITING, and scheduleRetry sleeps on a
 * new thread with a growing delay. A retry while disabled, or a send while canLoad is false, drops
 * to CS_IDLE until enable or setCanLoad(true) starts sending again.
 */
package com.jalnolix.gsads.server;

import android.net.Uri;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.Hasher;
import com.jalnolix.gsservices.utils.HttpCallback;
import com.jalnolix.gsservices.utils.HttpRequest;
import com.jalnolix.gsservices.utils.Logger2;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class ImpressionConfirmer {
    public GSAds ads;
    public ConfirmState state;
    public List<PendingImpression> queue;
    /**
     * Seconds to wait before the next retry; it grows on each failure and is reset after a
     * success.
     */
    public int retryDelay;
    public boolean enabled;
    public boolean canLoad;

    public ImpressionConfirmer(GSAds ads) {
        this.retryDelay = AdsSettings.confirmTimeout;
        this.ads = ads;
        this.queue = new LinkedList<>();
        this.state = ConfirmState.CS_IDLE;
        this.enabled = true;
        this.canLoad = true;
    }

    /**
     * Does not stop a request in flight; the flag is checked when a retry wakes up.
     */
    public void disable() {
        this.enabled = false;
    }

    public void enable() {
        this.enabled = true;
        if (this.state == ConfirmState.CS_IDLE) {
            this.sendNext();
        }
    }

    /**
     * The delay is multiplied before the first wait and capped at five times confirmTimeout. For
     * example, with confirmTimeout 10 and confirmInc 2 the waits are 20, 40, 50, 50 seconds.
     */
    public void scheduleRetry() {
        this.retryDelay *= AdsSettings.confirmInc;
        if (this.retryDelay > AdsSettings.confirmTimeout * 5) {
            this.retryDelay = AdsSettings.confirmTimeout * 5;
        }
        Logger2.debug("Will retry in " + this.retryDelay);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(ImpressionConfirmer.this.retryDelay * 1000);
                } catch (Exception e) {
                }

                if (ImpressionConfirmer.this.enabled) {
                    ImpressionConfirmer.this.sendNext();
                } else {
                    // The impression stays queued; enable() starts sending again from idle.
                    ImpressionConfirmer.this.state = ConfirmState.CS_IDLE;
                }
            }
        }).start();
    }

    /**
     * The host is told of the impression with flag 0 before the queue check, so this happens even
     * when the queue is full and the impression is dropped. Missing custom values are passed as
     * "".
     */
    public void addImpression(String id, List<String> custom) {
        Logger2.debug("New Impression: " + id);

        this.ads.OnImpressionConfirm(id,
                custom.size() > 0 ? custom.get(0) : "",
                custom.size() > 1 ? custom.get(1) : "",
                custom.size() > 2 ? custom.get(2) : "",
                0);

        boolean idle;
        synchronized (this.queue) {
            if (this.queue.size() >= AdsSettings.confirmMaxQueue) {
                Logger2.debug("Confirm max queue reached");
                return;
            }

            this.queue.add(new PendingImpression(id, custom));
            // Reading the state under the queue lock pairs with the success callback, which sets
            // CS_IDLE under the same lock. A new impression is therefore either sent now or picked
            // up by the running chain.
            idle = this.state == ConfirmState.CS_IDLE;
        }

        if (idle) {
            this.sendNext();
        }
    }

    public void sendNext() {
        // Setting CS_IDLE here lets setCanLoad(true) or enable() restart sending later.
        if (!this.canLoad) {
            Logger2.debug("Can't send right now - can't load");
            this.state = ConfirmState.CS_IDLE;
            return;
        }

        PendingImpression impression = null;
        synchronized (this.queue) {
            if (this.queue.size() <= 0) {
                Logger2.debug("Confirm queue empty");
                return;
            }
            // The head is only read here; the success callback removes it, so a failed send
            // retries the same impression.
            impression = this.queue.get(0);
        }

        this.state = ConfirmState.CS_SENDING;
        // confirmUrl is joined directly to "app=", so it must already end where a query parameter
        // can begin.
        String url = AdsSettings.confirmUrl + "app=" + this.ads.GetProjectID();
        url += "&user=" + Uri.encode(this.ads.GetUser().getUserId());

        try {
            JSONObject json = new JSONObject();
            json.put("id", impression.impressionId);
            json.put("user", this.ads.GetUser().getUserId());
            JSONObject customInfo = new JSONObject();
            if (impression.customValues.size() > 0) {
                customInfo.put("c0", impression.customValues.get(0));
            }
            if (impression.customValues.size() > 1) {
                customInfo.put("c1", impression.customValues.get(1));
            }
            if (impression.customValues.size() > 2) {
                customInfo.put("c2", impression.customValues.get(2));
            }
            json.put("custom", customInfo);

            // The JSON payload holds id, user and up to three custom values as c0 to c2. If
            // building it throws, the request is still sent, without the q parameter.
            String encoded = Hasher.encode(json.toString());
            url += "&q=" + encoded;

        } catch (Exception e) {
            Logger2.debug("Failed to prepare confirm json");
        }

        Logger2.debug("Impression url: " + url);
        HttpRequest request = new HttpRequest(url);
        request.send(true, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                // Falls back to the raw response when it is not JSON
                String resp_status = result;
                try {
                    resp_status = (new JSONObject(result)).getString("status");
                } catch (Exception e) {
                }

                // Any status other than "OK", including a body that is not JSON, keeps the head
                // queued and schedules a retry.
                if(!resp_status.equals("OK")) {
                    Logger2.debug("Impression failed: " + resp_status);

                    ImpressionConfirmer.this.state = ConfirmState.CS_WAITING;
                    ImpressionConfirmer.this.scheduleRetry();
                } else {
                    Logger2.debug("Impression recorded");

                    synchronized (ImpressionConfirmer.this.queue) {
                        // Index 0 is still the impression that was sent, because this callback is
                        // the only place that removes entries.
                        PendingImpression impression = ImpressionConfirmer.this.queue.get(0);
                        ImpressionConfirmer.this.ads.OnImpressionConfirm(impression.impressionId,
                                impression.customValues.size() > 0 ? impression.customValues.get(0) : "",
                                impression.customValues.size() > 1 ? impression.customValues.get(1) : "",
                                impression.customValues.size() > 2 ? impression.customValues.get(2) : "",
                                1);
                        ImpressionConfirmer.this.queue.remove(0);
                    }
                    ImpressionConfirmer.this.retryDelay = AdsSettings.confirmTimeout;
                    boolean more;
                    synchronized (ImpressionConfirmer.this.queue) {
                        more = ImpressionConfirmer.this.queue.size() > 0;
                        if (!more) {
                            ImpressionConfirmer.this.state = ConfirmState.CS_IDLE;
                        }
                    }
                    if (more) {
                        ImpressionConfirmer.this.sendNext();
                    }
                }
            }

            @Override
            public void onError(String errorText) {
                Logger2.debug("Got error while impression: " + errorText);
                ImpressionConfirmer.this.state = ConfirmState.CS_WAITING;
                ImpressionConfirmer.this.scheduleRetry();
            }
        });
    }

    /**
     * Passing false does not cancel a request in flight; it takes effect at the next sendNext.
     */
    public void setCanLoad(boolean canLoad) {
        this.canLoad = canLoad;
        if (canLoad && this.state == ConfirmState.CS_IDLE) {
            this.sendNext();
        }
    }

    public enum ConfirmState {
        CS_IDLE,
        CS_SENDING,
        CS_WAITING
    }
}
