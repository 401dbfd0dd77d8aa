package com.jalnolix.gsservices.billing;

/**
 * Failure reasons reported through BillingListener callbacks.
 */
public enum PurchaseError {
	CANCELLED,	// the user has cancelled a purchase
	VERIFICATION_FAILED,  // validation failed
	/**
	 * Carries no inline note of its own, unlike most entries.
	 */
	ALREADY_CONSUMED,
	ALREADY_OWNED,	// an item can't be purchased since it was already purchased but isn't consumed
	NOT_OWNED, // an item can't be consumed since it wasn't purchased
    INVALID_SKU,	// the provided item is not found in the store
	UNAVAILABLE_SKU,    // the provided item is not available
    TYPE_NOT_SUPPORTED,	// the product type is not supported
	NOT_SUPPORTED,
	CONSUME_FAILED,    // unable to consume an item
	COMMON,      // unspecified error
    DISABLED, // billing is disabled
	FAILED,  // billing request failed
	UNREADY,	// billing request failed since purchases aren't initialized
	NETWORK, // network connection problems
	DEVELOPER, // developer error
    UNKNOWN;
}
