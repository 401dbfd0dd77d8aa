package com.elravo.giservices.billing;

import java.util.Set;

/**
 * Interface for receiving notifications about billing-related events from
 * GIServices
 */
public interface GIPayListener
{
	/**
	 * Called when purchase failed.
	 *
	 * @param reason
	 *        Failure reason
	 * @param requestID
	 *        ID of the failed request
	 * @param sku
	 *        Unique identifier of the product which we tried to purchase
	 * @param payload
	 *        Payload of the failed purchase
	 * @param receiptID
	 *        ID of the receipt
	 */
	public void OnPurchaseFailed(GIPayFailReason reason, String requestID, String sku, String payload, String receiptID);
	
	/**
	 * Called when purchase succeeded.
	 * 
	 * @param requestID
	 *        ID of the succeeded request
	 * @param sku
	 *        Unique identifier of the purchased product
	 * @param payload
	 *        Payload of the succeeded purchase
	 * @param receiptID
	 *        ID of the receipt
	 * @param additional
	 *        Additional purchase info
	 */
	public void OnPurchaseSucceeded(String requestID, String sku, String payload, String receiptID, String additional);
	
	/**
	 * Called when set user initialization result is received
	 * 
	 * @param userID ID of the user
	 * @param message Additional message
	 */
	public void OnUserSet(String userID, String message);
	
	/**
	 * Called when getting list of products allowed for purchasing was complete
	 *
	 * @param skuList
	 *        Set of available product ids
	 */
	public void OnProductsAvailable(Set<String> skuList);
}
