/*
 * Lists the consent categories whose statuses GSConsent tracks and reports.
 */
package com.jalnolix.gsconsent;

public enum ConsentCategory
{
	PERSONALIZED_ADS,
	SURVEYS
}
