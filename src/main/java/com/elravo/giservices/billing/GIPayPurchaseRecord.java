/*
 * Mutable holder for one row of the purchases table, carrying receipt id, user id and status.
 * cursorToPurchaseRecord fills it through the setters, and callers read it through the getters,
 * with no validation.
 */
package com.elravo.giservices.billing;

public class GIPayPurchaseRecord
{
	private String						receiptID;
	private String						userID;
	private GIPayPurchaseRecordStatus	status;
	
	public String GetReceiptID()
	{
		return this.receiptID;
	}
	
	public GIPayPurchaseRecordStatus GetStatus()
	{
		return this.status;
	}
	
	public String GetUserID()
	{
		return this.userID;
	}
	
	public void SetReceiptID(String receiptID)
	{
		this.receiptID = receiptID;
	}
	
	public void SetStatus(GIPayPurchaseRecordStatus status)
	{
		this.status = status;
	}
	
	public void SetUserID(String userID)
	{
		this.userID = userID;
	}
}
