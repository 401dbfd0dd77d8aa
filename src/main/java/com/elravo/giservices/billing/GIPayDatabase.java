/*
 * Keeps in-app purchase state in a local SQLite database reached through GIPayDbHelper, using a
 * "purchases" table (receipt id, user id, status) and a "payloads" table (request id, SKU,
 * payload). openDatabase must run before any read or write, because the database handle stays null
 * until then; closeDatabase closes it again through the helper. Every query and insert sits inside
 * a try block, so failures are logged and turned into a default result rather than thrown. Lookups
 * return null when no row matches and an empty string or null record when the query itself throws.
 * Status travels as the enum's name and is parsed back with valueOf.
 */
package com.elravo.giservices.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elravo.giservices.utils.GILogger;

public class GIPayDatabase
{
	/**
	 * Null until openDatabase is called. Calling a query method earlier is not fatal: the
	 * NullPointerException is caught inside that method's try block, and the method returns its
	 * default.
	 */
	private SQLiteDatabase		database;
	private final GIPayDbHelper	dbHelper;
	
	/**
	 * The index comments show the projection order, but the cursor helpers look columns up by
	 * name, so reordering these arrays does not change what they read.
	 */
	private final String[]		purchaseColumns	=
			{
					"receipt_id", // 0
					"user_id", // 1
					"status" // 2
			};
	
	private final String[]		payloadColumns	=
			{
					"request_id", // 0
					"sku", // 1
					"payload" // 2
			};
	
	/**
	 * Only creates the helper; the database is not opened here.
	 */
	GIPayDatabase(Context context)
	{
		GILogger.d("GIPay [db]: GIPurchaseDatabase: created");
		dbHelper = new GIPayDbHelper(context);
	}
	
	/**
	 * Expects a cursor already positioned on a row. If the column is absent, getColumnIndex gives
	 * -1, getString throws, and the method returns an empty string.
	 */
	private String CursorToSKU(Cursor cursor)
	{
		String res = "";
		try
		{
			res = cursor.getString(cursor.getColumnIndex("sku"));
		}
		catch (Exception ex)
		{
			GILogger.e("GIPay [db]: CursorToSKU: something went wrong: " + ex.getMessage());
		}
		return res;
	}
	
	/**
	 * The status is stored as its enum name (the enum does not override toString), which
	 * cursorToPurchaseRecord later parses with valueOf.
	 */
	public void CreatePurchase(String receiptID, String userID, GIPayPurchaseRecordStatus status)
	{
		GILogger.d("GIPay [db]: CreatePurchase: receiptID: " + receiptID);
		GILogger.d("GIPay [db]: CreatePurchase: userID: " + userID);
		GILogger.d("GIPay [db]: CreatePurchase: status: " + status);
		
		ContentValues values = new ContentValues();
		values.put("receipt_id", receiptID);
		values.put("user_id", userID);
		values.put("status", status.toString());
		
		try
		{
			// insertOrThrow is used instead of insert so that a failing row, such as one breaking
			// a table constraint, raises an exception. The catch then logs it and keeps the
			// existing row.
			database.insertOrThrow("purchases", null, values);
		}
		catch (Exception ex)
		{
			GILogger.d("GIPay [db]: CreatePurchase: A purchase with given receipt id already exists, simply discard the new purchase record: "
					+ ex.getMessage());
		}
	}
	
	/**
	 * Reads every payload row with no ordering and takes the SKU from the last row the cursor
	 * returns.
	 */
	public final String GetLastSavedSKU()
	{
		GILogger.d("GIPay [db]: GetLastSavedSKU");
		
		String sku = "";
		
		try
		{
			Cursor cursor = database.query(
					"payloads",
					payloadColumns,
					null,
					null,
					null,
					null,
					null);
			
			cursor.moveToLast();
			
			// A cursor with zero rows reports isAfterLast as true after the failed moveToLast, so
			// this branch is the "table empty" case, and it returns null.
			if (cursor.isAfterLast())
			{
				GILogger.e("GIPay [db]: GetLastSavedSKU: no record found...");
				cursor.close();
				return null;
			}
			
			sku = CursorToSKU(cursor);
			
			cursor.close();
		}
		catch (Exception ex)
		{
			GILogger.d("GIPay [db]: GetLastSavedSKU: exception, will return empty SKU: " + ex.getMessage());
		}
		
		GILogger.d("GIPay [db]: GetLastSavedSKU: record found, SKU: " + sku);
		
		return sku;
	}
	
	/**
	 * The receipt id is matched in SQL, and the user id is checked afterwards. A stored null user
	 * id, a null userID argument or a different id all give null. Example: stored "Player1" and
	 * requested "player1" match, because the comparison ignores case.
	 */
	public final GIPayPurchaseRecord GetPurchaseRecord(String receiptID, String userID)
	{
		GILogger.d("GIPay [db]: GetPurchaseRecord: receiptID: " + receiptID);
		GILogger.d("GIPay [db]: GetPurchaseRecord: userID: " + userID);
		
		GIPayPurchaseRecord purchase = null;
		
		try
		{
			Cursor cursor = database.query(
					"purchases",
					purchaseColumns,
					"receipt_id = ?",
					new String[] { receiptID },
					null,
					null,
					null);
			
			// Only the first matching row is used if several rows share the receipt id.
			cursor.moveToFirst();
			
			if (cursor.isAfterLast())
			{
				GILogger.e("GIPay [db]: GetPurchaseRecord: no record found...");
				cursor.close();
				return null;
			}
			
			purchase = cursorToPurchaseRecord(cursor);
			cursor.close();
			
			if (purchase.GetUserID() == null || purchase.GetUserID().equalsIgnoreCase(userID) == false)
			{
				GILogger.d("GIPay [db]: GetPurchaseRecord: userID doesn't match...");
				return null;
			}
			
			GILogger.d("GIPay [db]: GetPurchaseRecord: record found (status: " + purchase.GetStatus() + ")");
		}
		catch (Exception ex)
		{
			GILogger.d("GIPay [db]: GetPurchaseRecord: exception, return null record: " + ex.getMessage());
		}
		
		return purchase;
	}
	
	public final String GetSKU(String requestID)
	{
		GILogger.d("GIPay [db]: GetSKU: requestID: " + requestID);
		
		String sku = "";
		
		try
		{
			Cursor cursor = database.query(
					"payloads",
					payloadColumns,
					"request_id = ?",
					new String[] { requestID },
					null,
					null,
					null);
			
			cursor.moveToFirst();
			
			if (cursor.isAfterLast())
			{
				GILogger.e("GIPay [db]: GetSKU: no record found...");
				cursor.close();
				return null;
			}
			
			sku = CursorToSKU(cursor);
			
			cursor.close();
		}
		catch (Exception ex)
		{
			GILogger.d("GIPay [db]: GetSKU: exception, will return empty SKU: " + ex.getMessage());
		}
		
		GILogger.d("GIPay [db]: GetSKU: record found, SKU: " + sku);
		
		return sku;
	}
	
	public final boolean HasPurchasesToRetryValidation()
	{
		GILogger.d("GIPay [db]: HasPurchasesToRetryValidation: started");
		
		String receiptID = "";
		
		try
		{
			// Only the first row whose status text equals VALIDATION_RETRY is read, and its
			// receipt id is used only in the log line below.
			Cursor cursor = database.query(
					"purchases",
					purchaseColumns,
					"status = ?",
					new String[] { GIPayPurchaseRecordStatus.VALIDATION_RETRY.toString() },
					null,
					null,
					null);
			
			cursor.moveToFirst();
			
			if (cursor.isAfterLast() == false)
			{
				GIPayPurchaseRecord record = cursorToPurchaseRecord(cursor);
				receiptID = record.GetReceiptID();
			}
			
			cursor.close();
		}
		catch (Exception ex)
		{
			GILogger.d("GIPay [db]: HasPurchasesToRetryValidation: exception, will return false: " + ex.getMessage());
		}
		
		GILogger.d("GIPay [db]: HasPurchasesToRetryValidation: record found, receiptID: " + receiptID);
		
		return true;
	}
	
	/**
	 * Works as a compare-and-set when currentStatus is given. Example: a row holding RECEIVED and
	 * the call (id, VALIDATED, CONSUMED) matches nothing, so 0 rows change and the result is
	 * false. With currentStatus null, the row is updated whatever its status.
	 */
	public boolean UpdatePurchaseStatus(String receiptID, GIPayPurchaseRecordStatus currentStatus, GIPayPurchaseRecordStatus newStatus)
	{
		GILogger.d("GIPay [db]: UpdatePurchaseStatus: receiptID: " + receiptID);
		GILogger.d("GIPay [db]: UpdatePurchaseStatus: status: " + currentStatus + " -> " + newStatus);
		
		int rowsAffected = 0;
		
		String where = "receipt_id = ?";
		String[] whereValues = new String[] { receiptID };
		
		if (currentStatus != null)
		{
			where += " and status = ?";
			whereValues = new String[] { receiptID, currentStatus.toString() };
		}
		
		ContentValues values = new ContentValues();
		// newStatus must be non-null: this toString call is outside the try block, so a null here
		// throws to the caller.
		values.put("status", newStatus.toString());
		
		try
		{
			rowsAffected = database.update(
					"purchases",
					values,
					where,
					whereValues);
		}
		catch (Exception ex)
		{
			GILogger.d("GIPay [db]: UpdatePurchaseStatus: exception during update: " + ex.getMessage());
		}
		
		GILogger.d("GIPay [db]: UpdatePurchaseStatus: updated: " + rowsAffected);
		
		return rowsAffected > 0;
	}
	
	/**
	 * The closed handle stays in the database field, so openDatabase must be called again before
	 * further use. Until then, calls fail inside their try blocks and return defaults.
	 */
	void closeDatabase()
	{
		GILogger.d("GIPay [db]: Close database");
		dbHelper.close();
	}
	
	void openDatabase()
	{
		GILogger.d("GIPay [db]: Open database");
		// getWritableDatabase opens the database, or creates and upgrades it through the helper,
		// and the handle is kept for all later calls.
		database = dbHelper.getWritableDatabase();
	}
	
	/**
	 * Reading receipt or user id is not guarded here, so a missing column throws to the calling
	 * method, which catches it. A status text that valueOf cannot parse, including null, becomes
	 * UNKNOWN.
	 */
	private GIPayPurchaseRecord cursorToPurchaseRecord(Cursor cursor)
	{
		GIPayPurchaseRecord purchase = new GIPayPurchaseRecord();
		purchase.SetReceiptID(cursor.getString(cursor.getColumnIndex("receipt_id")));
		purchase.SetUserID(cursor.getString(cursor.getColumnIndex("user_id")));
		
		try
		{
			purchase.SetStatus(GIPayPurchaseRecordStatus.valueOf(cursor.getString(cursor.getColumnIndex("status"))));
		}
		catch (Exception ex)
		{
			GILogger.e("GIPay [db]: CursorToPurchaseRecord: exception: " + ex.getMessage());
			purchase.SetStatus(GIPayPurchaseRecordStatus.UNKNOWN);
		}
		
		return purchase;
	}
	
	/**
	 * Links a request id to its SKU and payload so that GetSKU and getPayload can look them up
	 * later by that id.
	 */
	void createPayload(String requestID, String sku, String payload)
	{
		GILogger.d("GIPay [db]: CreatePayload: requestID: " + requestID);
		GILogger.d("GIPay [db]: CreatePayload: SKU: " + sku);
		GILogger.d("GIPay [db]: CreatePayload: payload: " + payload);
		
		ContentValues values = new ContentValues();
		values.put("request_id", requestID);
		values.put("sku", sku);
		values.put("payload", payload);
		
		try
		{
			database.insertOrThrow("payloads", null, values);
		}
		catch (Exception ex)
		{
			GILogger.d("GIPay [db]: CreatePurchaseInfo: A purchase with given request id already exists, simply discard the new purchase record: "
					+ ex.getMessage());
		}
	}
	
	/**
	 * Uses the same lookup pattern as GetSKU: null when no row matches, and an empty string when
	 * the query throws.
	 */
	final String getPayload(String requestID)
	{
		GILogger.d("GIPay [db]: GetPayload: requestID: " + requestID);
		
		String payload = "";
		
		try
		{
			Cursor cursor = database.query(
					"payloads",
					payloadColumns,
					"request_id = ?",
					new String[] { requestID },
					null,
					null,
					null);
			
			cursor.moveToFirst();
			
			if (cursor.isAfterLast())
			{
				GILogger.e("GIPay [db]: GetPayload: no record found...");
				cursor.close();
				return null;
			}
			
			payload = cursorToPayload(cursor);
			
			cursor.close();
		}
		catch (Exception ex)
		{
			GILogger.d("GIPay [db]: GetPayload: exception, will return empty payload: " + ex.getMessage());
		}
		
		GILogger.d("GIPay [db]: GetPayload: record found, payload: '" + payload + "'");
		
		return payload;
	}
	
	/**
	 * Returns an empty string instead of throwing when the payload column cannot be read from the
	 * current row.
	 */
	private String cursorToPayload(Cursor cursor)
	{
		String res = "";
		try
		{
			res = cursor.getString(cursor.getColumnIndex("payload"));
		}
		catch (Exception ex)
		{
			GILogger.e("GIPay [db]: CursorToPayload: something went wrong: " + ex.getMessage());
		}
		return res;
	}
}
