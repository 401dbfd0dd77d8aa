/*
 * Plain holder for one purchases-table row, filled by PurchaseDatabase.cursorToPurchaseRecord; its
 * fields are public, so the accessors add no checks.
 */
package com.jalnolix.gsservices.billing;

public class PurchaseRecord {
    public String receiptId;
    public String userId;
    /**
     * UNKNOWN when the stored status text names no PurchaseStatus constant.
     */
    public PurchaseStatus status;
    public String requestId;

    public String getReceiptId() {
        return receiptId;
    }

    public PurchaseStatus getStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }

    public void setReceiptId(String receiptId) {
        this.receiptId = receiptId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setStatus(PurchaseStatus status) {
        this.status = status;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
