/*
 * Receives GSConsent's ready signal and each notified category or vendor status change.
 */
package com.jalnolix.gsconsent;

public interface ConsentListener
{
	void onStarted();
	void onCategoryStatusChanged(ConsentCategory category, ConsentStatus status, String reason);
	void onVendorStatusChanged(ConsentVendor vendor, ConsentStatus status, String reason);
}
