/*
 * Receives the outcome of a bid request: its values, or an error message.
 */
package com.jalnolix.gsads.mediators.gs;

public interface BidCallback {
	void onBidResult(int source, String finalId, String videoId, String finalUrl);
	void onBidFailed(String error);
}
