/*
 * Stores purchase state in SQLite through ReceiptDatabaseHelper, using a purchases table keyed by
 * receipt and request ids and a payloads table that maps request ids to SKU and payload. Every
 * public operation first calls openDatabaseIfNeeded, so the connection opens lazily and reopens
 * after closeDatabase. Reads build a query, treat an empty cursor as no record and convert the row
 * with a cursorTo helper. Write failures and most read failures are logged and turned into null,
 * empty or false results instead of exceptions. updatePurchaseStatus moves a purchase between
 * PurchaseStatus values, optionally only from an expected status.
 */
package com.jalnolix.gsservices.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.jalnolix.gsservices.utils.Logger2;

public class PurchaseDatabase {

    /**
     * Null until the first operation; replaced whenever it is null or closed.
     */
    public SQLiteDatabase database;
    public final ReceiptDatabaseHelper dbHelper;
    /**
     * Columns read back into a PurchaseRecord; cursorToPurchaseRecord looks them up by name, so
     * their order here does not matter.
     */
    public final String[] receiptColumns = {"receipt_id",
                                             "user_id",
                                             "status",
                                             "request_id"};

    public final String[] payloadColumns = {"request_id",
                                             "sku",
                                             "payload"};

    public PurchaseDatabase(Context context) {
        Logger2.info("GSPay [db]: GIPurchaseDatabase: created");
        dbHelper = new ReceiptDatabaseHelper(context);
    }

    /**
     * Callers invoke this outside their try blocks, so a failure to open the database reaches the
     * caller as a SQLException.
     */
    public void openDatabaseIfNeeded() throws SQLException {
        boolean isOpened = database != null && database.isOpen();
        Logger2.info("GSPay [db]: Open database if needed (already opened: " + isOpened + ")");
        if(!isOpened) database = dbHelper.getWritableDatabase();
    }

    public void closeDatabase() {
        Logger2.info("GSPay [db]: Close database");
        // Closing through the helper leaves the database field pointing at a closed handle; the
        // isOpen check then makes the next operation reopen it.
        dbHelper.close();
    }

    public void insertPurchase(String receiptId, String userId, PurchaseStatus status, String requestId) {
        Logger2.info("GSPay [db]: CreatePurchase:" +
                "\nreceiptID: " + receiptId +
                "\nuserID: " + userId +
                "\nstatus: " + status +
                "\nrequestID: " + requestId);

        openDatabaseIfNeeded();

        final ContentValues values = new ContentValues();
        values.put("receipt_id", receiptId);
        values.put("user_id", userId);
        // Status is stored as the constant's name, and cursorToPurchaseRecord turns it back with
        // valueOf.
        values.put("status", status.toString());
        values.put("request_id", requestId);

        // Any insert failure is logged and swallowed, so the caller cannot tell a stored row from
        // a discarded one; the log message treats it as a duplicate receipt.
        try {
            database.insertOrThrow("purchases", null, values);
        }
        catch (Exception ex) {
            Logger2.info("GSPay [db]: CreatePurchase: A purchase with given receipt id already exists, simply discard the new purchase record: " + ex.getMessage());
        }
    }

    /**
     * Links a request id to the SKU and payload that getPayload, getSkuByRequest and the
     * getLastSaved lookups read back.
     */
    public void insertPayload(String requestId, String sku, String payload) {
        Logger2.info("GSPay [db]: CreatePayload:" +
                "\nrequestID: " + requestId +
                "\nSKU: " + sku +
                "\npayload: " + payload);

        openDatabaseIfNeeded();

        final ContentValues values = new ContentValues();
        values.put("request_id", requestId);
        values.put("sku", sku);
        values.put("payload", payload);

        // As in insertPurchase, a failed payload insert is only logged.
        try {
            database.insertOrThrow("payloads", null, values);
        }
        catch (Exception ex) {
            Logger2.info("GSPay [db]: CreatePurchaseInfo: A purchase with given request id already exists, simply discard the new purchase record: " + ex.getMessage());
        }
    }


    /**
     * Looks up the first purchase row with the given receipt id and returns it only if its stored
     * user id matches case-insensitively. A stored "Player7" matches a request for "player7",
     * while a stored null user id never matches. Returns null when no row exists or the ids
     * differ.
     */
    public final PurchaseRecord getPurchaseRecord(String receiptId, String userId){
        Logger2.info("GSPay [db]: GetPurchaseRecord:" +
                "\nreceiptID: " + receiptId +
                "\nuserID: " + userId);

        openDatabaseIfNeeded();

        PurchaseRecord record = null;

        try {
            final Cursor cursor = database.query("purchases",
                    receiptColumns,
                    "receipt_id = ?",
                    new String[] {receiptId},
                    null,
                    null,
                    null);

            cursor.moveToFirst();
            // On an empty result moveToFirst fails and the cursor reports isAfterLast; this class
            // uses that as its no-record test throughout.
            if(cursor.isAfterLast()) {
                Logger2.info("GSPay [db]: GetPurchaseRecord: no record found...");
                cursor.close();
                return null;
            }
            else {
                record = cursorToPurchaseRecord(cursor);
                cursor.close();

                // The null check keeps equalsIgnoreCase off a missing user id; a receipt match
                // alone is not enough to return the row.
                if(record.getUserId() != null && record.getUserId().equalsIgnoreCase(userId)) {
                    Logger2.info("GSPay [db]: GetPurchaseRecord: record found (status: " + record.getStatus() +")");
                    return record;
                }
                else {
                    Logger2.info("GSPay [db]: GetPurchaseRecord: userID doesn't match...");
                    return null;
                }
            }
        }
        catch (Exception ex){
            Logger2.error("GSPay [db]: GetPurchaseRecord: exception, return null record: " + ex.getMessage());
            // record is still null here unless the failure came after the row was converted.
            return record;
        }
    }

    /**
     * Same lookup keyed by request id, with no user check; when several rows match, only the first
     * is returned.
     */
    public final PurchaseRecord getPurchaseRecordByRequest(String requestId) {
        Logger2.info("GSPay [db]: GetPurchaseRecordWithRequest: requestID: " + requestId);

        openDatabaseIfNeeded();

        PurchaseRecord record = null;

        try {
            final Cursor cursor = database.query("purchases",
                    receiptColumns,
                    "request_id = ?",
                    new String[] {requestId},
                    null,
                    null,
                    null);

            cursor.moveToFirst();
            if(cursor.isAfterLast()) {
                Logger2.info("GSPay [db]: GetPurchaseRecordWithRequest: no record found...");
                cursor.close();
                return null;
            }
            else {
                record = cursorToPurchaseRecord(cursor);
                cursor.close();

                Logger2.info("GSPay [db]: GetPurchaseRecordWithRequest: record found (status: " + record.getStatus() +  ", receipt: " + record.getReceiptId() + ")");
                return record;
            }
       }
       catch (Exception ex ) {
            Logger2.error("GSPay [db]: GetPurchaseRecordWithRequest: exception, return null record: " + ex.getMessage());
            return record;
        }
    }

    /**
     * Three outcomes: the stored payload, null when no row has this request id, or an empty string
     * when the query throws.
     */
    public final String getPayload(String requestId) {
        Logger2.info("GSPay [db]: GetPayload: requestID: " + requestId);

        openDatabaseIfNeeded();

        String identifier = "";

        try {
            final Cursor cursor = database.query("payloads",
                    payloadColumns,
                    "request_id = ?",
                    new String[] {requestId},
                    null,
                    null,
                    null);

            cursor.moveToFirst();
            if(!cursor.isAfterLast()) {
                identifier = cursorToPayload(cursor);
                cursor.close();
            }
            else {
                Logger2.info("GSPay [db]: GetPayload: no record found...");
                cursor.close();
                return null;
            }
        }
        catch (Exception ex) {
            Logger2.error("GSPay [db]: GetPayload: exception, will return empty payload: " + ex.getMessage());
        }

        // Also reached after an exception, so the found message is logged with the empty payload.
        Logger2.info("GSPay [db]: GetPayload: record found, payload: '" + identifier + "'");
        return identifier;
    }

    /**
     * Mirrors getPayload but returns the sku column: the SKU, null for no row, or an empty string
     * on an exception.
     */
    public final String getSkuByRequest(String requestId) {
        Logger2.info("GSPay [db]: GetSKU: requestID: " + requestId);

        openDatabaseIfNeeded();

        String sku = "";

        try {
            final Cursor cursor = database.query("payloads",
                    payloadColumns,
                    "request_id = ?",
                    new String[] {requestId},
                    null,
                    null,
                    null);

            cursor.moveToFirst();
            if(!cursor.isAfterLast()) {
                sku = cursorToSku(cursor);
                cursor.close();
            }
            else {
                Logger2.info("GSPay [db]: GetSKU: no record found...");
                cursor.close();
                return null;
            }
        }
        catch (Exception ex) {
            Logger2.info("GSPay [db]: GetSKU: exception, will return empty SKU: " + ex.getMessage());
        }

        Logger2.info("GSPay [db]: GetSKU: record found, SKU: " + sku);
        return sku;
    }

    /**
     * Reads the request id from the row the unfiltered query returns last; with no ORDER BY, last
     * means last in the order SQLite hands rows back. Returns null for an empty payloads table and
     * an empty string on an exception.
     */
    public final String getLastSavedRequestId() {
        Logger2.info("GSPay [db]: GetLastSavedRequestID");

        openDatabaseIfNeeded();

        String last_id = "";

        try {
            final Cursor cursor = database.query("payloads",
                    payloadColumns,
                    null,
                    null,
                    null,
                    null,
                    null);

            // On an empty cursor moveToLast fails and isAfterLast is true, because Android's
            // cursor treats a zero-row result as after the last row.
            cursor.moveToLast();
            if(!cursor.isAfterLast()) {
                last_id = cursorToRequestId(cursor);
                cursor.close();
            }
            else {
                Logger2.info("GSPay [db]: GetLastSavedRequestID: no record found (no records at all)...");
                cursor.close();
                return null;
            }

        }
        catch (Exception ex) {
            Logger2.error("GSPay [db]: GetLastSavedRequestID: exception, will return empty requestID: " + ex.getMessage());
        }

        Logger2.info("GSPay [db]: GetLastSavedRequestID: record found, requestID: " + last_id);
        return last_id;
    }

    /**
     * Same last-row read as getLastSavedRequestId, taking the sku column instead.
     */
    public final String getLastSavedSku() {
        Logger2.info("GSPay [db]: GetLastSavedSKU");

        openDatabaseIfNeeded();

        String sku = "";

        try {
            final Cursor cursor = database.query("payloads",
                    payloadColumns,
                    null,
                    null,
                    null,
                    null,
                    null);

            cursor.moveToLast();
            if(!cursor.isAfterLast()) {
                sku = cursorToSku(cursor);
                cursor.close();
            }
            else {
                Logger2.warn("GSPay [db]: GetLastSavedSKU: no record found (no records at all)...");
                cursor.close();
                return null;
            }
        }
        catch (Exception ex) {
            Logger2.error("GSPay [db]: GetLastSavedSKU: exception, will return empty SKU: " + ex.getMessage());
        }

        Logger2.info("GSPay [db]: GetLastSavedSKU: record found, SKU: " + sku);
        return sku;
    }

    /**
     * Works as a conditional update. When from is given, the row changes only if its current
     * status equals from: updating RECEIVED to VALIDATED on a row already VALIDATED changes 0 rows
     * and returns false. When from is null, the status is overwritten whatever it was. Returns
     * true when at least one row changed, and false on no match or an exception.
     */
    public boolean updatePurchaseStatus(String receiptId, PurchaseStatus from, PurchaseStatus to) {
        Logger2.info("GSPay [db]: UpdatePurchaseStatus: try to: " + from + " -> " + to + " (receiptID: " + receiptId + ")");
        openDatabaseIfNeeded();

        int count = 0;

        String query = "receipt_id = ?";
        String whereArgs[] = {receiptId};

        if(from != null) {
            // Adds the status test and rebuilds the arguments so the two placeholders bind
            // receiptId, then from, in that order.
            query += " and " + "status" + " = ?";
            whereArgs = new String[]{receiptId, from.toString()};
        }

        final ContentValues values = new ContentValues();
        values.put("status", to.toString());

        try {
            count = database.update("purchases",
                              values,
                              query,
                              whereArgs);

        }
        catch (Exception ex) {
            Logger2.error("GSPay [db]: UpdatePurchaseStatus: exception during update: " + ex.getMessage());
        }

        Logger2.info("GSPay [db]: UpdatePurchaseStatus: updated: " + (count > 0 ? "true" : "no"));
        return count > 0;
    }

    /**
     * True if at least one purchase row has status VALIDATION_RETRY; only the first match is read,
     * to log its receipt id. Returns false on an exception.
     */
    public final boolean hasPurchasesToRetryValidation() {
        Logger2.info("GSPay [db]: HasPurchasesToRetryValidation: started");
        openDatabaseIfNeeded();

        String receiptId = "";
        boolean found = false;

        try {
            final Cursor cursor = database.query("purchases",
                    receiptColumns,
                    "status = ?",
                    new String[] {PurchaseStatus.VALIDATION_RETRY.toString()},
                    null,
                    null,
                    null);

            cursor.moveToFirst();
            if(!cursor.isAfterLast()) {
                PurchaseRecord record = cursorToPurchaseRecord(cursor);
                receiptId = record.getReceiptId();
                found = true;
            }

            cursor.close();

        }
        catch (Exception ex) {
            Logger2.error("GSPay [db]: HasPurchasesToRetryValidation: exception, will return false: " + ex.getMessage());
        }

        Logger2.info("GSPay [db]: HasPurchasesToRetryValidation: record found, receiptID: " + receiptId);
        return found;
    }

    /**
     * Builds a record from the cursor's current row, which the caller must already have
     * positioned. A status text that names no PurchaseStatus constant, or a null status, makes
     * valueOf throw and is stored as UNKNOWN.
     */
    public final PurchaseRecord cursorToPurchaseRecord(Cursor cursor) {
        PurchaseRecord record = new PurchaseRecord();
        record.setReceiptId(cursor.getString(cursor.getColumnIndex("receipt_id")));
        record.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
        record.setRequestId(cursor.getString(cursor.getColumnIndex("request_id")));
        try {
            record.setStatus(PurchaseStatus.valueOf(cursor.getString(cursor.getColumnIndex("status"))));
        }
        catch (Exception ex){
            Logger2.error("GSPay [db]: CursorToPurchaseRecord: exception: " + ex.getMessage());
            record.setStatus(PurchaseStatus.UNKNOWN);
        }
        return record;
    }

    /**
     * Each of these single-column readers returns an empty string instead of throwing when the
     * column cannot be read.
     */
    public final String cursorToRequestId(Cursor cursor) {
        try {
            return cursor.getString(cursor.getColumnIndex("request_id"));
        }
        catch (Exception ex) {
            Logger2.error("GSPay [db]: CursorToRequestID: something went wrong: " + ex.getMessage());
            return "";
        }
    }


    public final String cursorToPayload(Cursor cursor) {
        try {
            return cursor.getString(cursor.getColumnIndex("payload"));
        }
        catch (Exception ex) {
            Logger2.error("GSPay [db]: CursorToPayload: something went wrong: " + ex.getMessage());
            return "";
        }
    }

    public final String cursorToSku(Cursor cursor) {
        try {
            return cursor.getString(cursor.getColumnIndex("sku"));
        }
        catch (Exception ex) {
            Logger2.error("GSPay [db]: CursorToSKU: something went wrong: " + ex.getMessage());
            return "";
        }
    }

}
