package com.jalnolix.gsconsent;

/**
 * A consent status of a category or vendor; UNKNOWN until the implementation reports one.
 */
public enum ConsentStatus
{
	GIVEN,
	NOT_GIVEN,
	UNKNOWN,
	NOT_REQUIRED
}
