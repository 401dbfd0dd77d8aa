/*
 * Names the consent backends GSConsent can run: none, or Google's UMP.
 */
package com.jalnolix.gsconsent;

public enum ConsentImpl
{
	NONE,
	UMP
}
