/*
 * Opens and maintains the SQLite file "receipts.db", which holds two tables: purchases keyed by
 * receipt id, and payloads keyed by request id. A new install runs onCreate, which creates both
 * tables at schema version 2. A database at an older version goes through onUpgrade instead, and
 * the upgrade from version 1 adds the request_id column to purchases.
 */
package com.jalnolix.gsservices.billing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalnolix.gsservices.utils.Logger2;

public class ReceiptDatabaseHelper extends SQLiteOpenHelper {
    public final String createPurchasesSql = "create table purchases(receipt_id text primary key not null, user_id text not null, status text not null, request_id text not null );";
    public final String createPayloadsSql = "create table payloads(request_id text primary key not null, sku text not null, payload text not null );";

    public final String addRequestIdColumnSql = "alter table purchases add column request_id text;";

    public ReceiptDatabaseHelper(Context context) {
        // Version 2 is compared with the version stored in the file; a lower stored version makes
        // SQLiteOpenHelper call onUpgrade before the database is handed out.
        super(context, "receipts.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createPurchasesSql);
        db.execSQL(createPayloadsSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger2.info("GSPay [db helper]: onUpgrade: from version " + oldVersion + " to " + newVersion);
        // Only a stored version of 1 is migrated; any other oldVersion passes through without a
        // schema change.
        switch (oldVersion) {
            case 1:
                db.execSQL(addRequestIdColumnSql);
        }


    }
}
