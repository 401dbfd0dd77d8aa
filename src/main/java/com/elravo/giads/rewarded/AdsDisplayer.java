/*
 * Contract for one rewarded video source: request a video, check that it is ready, show it with a
 * listener, pass on activity results, and report its bidder, slot, expiry state and identifiers.
 */
package com.elravo.giads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elravo.giads.GIAds;
import com.elravo.giads.InterstitialRequest;

public interface AdsDisplayer {
	void RequestVideo(Context  context, InterstitialRequest request);
	boolean IsVideoPrepared();
	public void ShowVideo(GIAds  ads, Activity activity, AdsDisplayListener listener);
	void OnActivityResult(final int requestCode, final int resultCode, final Intent data);
	Bidder GetBidder();
	AdsSlot GetSlot();
	boolean IsOutofTime();
	String GetFID();
	String GetPlacement();
	String GetAdID();
}
