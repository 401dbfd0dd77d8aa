/*
 * Handles the outcome of consuming a purchase. Before a consume, addReceipt stores the receipt
 * under its purchase token. When the consume succeeds, the receipt is looked up by token and its
 * status is checked through payGoogle for the current user. The outcome is only logged.
 */
package com.jalnolix.gspaygoogle;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.jalnolix.gsservices.billing.PurchaseStatus;
import com.jalnolix.gsservices.utils.Logger2;

import java.util.HashMap;
import java.util.Map;

public class PurchaseConsumeListener implements ConsumeResponseListener {

    public final GSPayGoogle payGoogle;
    /**
     * Holds one receipt per token; entries are only added or overwritten here, never removed.
     */
    public final Map<String, String> receipts = new HashMap<>(); // <purchase token, receipt>

    public PurchaseConsumeListener(GSPayGoogle payGoogle)
    {
        Logger2.info("GSPayGoogle [consume response listener]: created");
        this.payGoogle = payGoogle;
    }

    public void addReceipt(String token, String receipt) {
        Logger2.info("GSPayGoogle [consume response listener]: AddReceipt: token = '" + token + "'" +
                ", receipt = '" + receipt + "'");
        // A second receipt for the same token replaces the first, and the old one is logged.
        if (receipts.containsKey(token)) {
            Logger2.info("GSPayGoogle [consume response listener]: AddReceipt: overwriting an existing receipt for this token = '"
                    + receipts.get(token) + "'");
        }
        receipts.put(token, receipt);
    }

    @Override
    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
        Logger2.info("GSPayGoogle [consume response listener]: onConsumeResponse:"
                + "\nresult: " + payGoogle.describeResult(billingResult)
                + "\ntoken: " + purchaseToken);

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            // Without a stored receipt, the status check runs with an empty string.
            String receipt = "";
            if (receipts.containsKey(purchaseToken)) {
                receipt = receipts.get(purchaseToken);
            } else {
                Logger2.warn("GSPayGoogle [consume response listener]: AddReceipt: no receipt with this token " +
                        "was previosly added, cannot validate consumption: '" + purchaseToken + "'");
            }

            final PurchaseStatus purchaseStatus = payGoogle.GetPurchaseStatusWithReceipt(receipt, payGoogle.GetUserID());
            // Only CONSUMED counts as valid; any other status is logged as a warning, and nothing
            // else changes here.
            if (purchaseStatus == PurchaseStatus.CONSUMED) {
                Logger2.info("GSPayGoogle [consume response listener]: onConsumeResponse: successfully consumed valid purchase");
            } else {
                Logger2.warn("GSPayGoogle [consume response listener]: onConsumeResponse: consumed purchase status in a local database is non valid: "
                        + purchaseStatus.toString());
            }
        } else {
            Logger2.warn("GSPayGoogle [consume response listener]: onConsumeResponse: wasn't consumed properly");
        }
    }
}
