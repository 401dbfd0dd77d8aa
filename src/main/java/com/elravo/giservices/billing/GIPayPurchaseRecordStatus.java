package com.elravo.giservices.billing;

/**
 * Enum class describing possible purchase record status
 */
public enum GIPayPurchaseRecordStatus
{
	RECEIVED,
	VALIDATION_RETRY,
	VALIDATED,
	CONSUMED,
	UNAVAILABLE,
	UNKNOWN
}
