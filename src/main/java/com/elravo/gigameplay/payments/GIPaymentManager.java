/*
 * Keeps a queue of in-app purchase records (receipt JSON, signature, price, currency), persists it
 * in the encoded file gi.p and uploads the head of the queue to a validation endpoint. Payment
 * appends a record, saves the queue and calls TryToSend, which either starts an upload now or
 * schedules a retry on a separate thread. TryToSend moves paymentState from None to Uploading, and
 * SendPayment returns it to None once the queue is empty. Lifecycle, connectivity and settings
 * callbacks re-trigger sending, while a pause interrupts the retry thread and blocks new delayed
 * sends.
 */
package com.elravo.gigameplay.payments;

import android.app.Activity;

import com.elravo.gigameplay.GIGameplay;
import com.elravo.giservices.billing.GIPurchaseValidator;
import com.elravo.giservices.billing.GIPurchaseValidatorListener;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.utils.GIHTTPHelper;
import com.elravo.giservices.utils.GILogger;
import com.elravo.giservices.utils.GIUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GIPaymentManager implements GIPurchaseValidator {
	GIGameplay gameplay;
	List<PendingPayment> pendingPayments;
	PaymentState paymentState;
	int retryDelay;
	boolean paused;
		
	public GIPaymentManager(GIGameplay gi) {
		gameplay = gi;
		pendingPayments = new LinkedList<PendingPayment>();
		paymentState = PaymentState.None;
		retryDelay = AdsSettings.PAY_RETRY;
		sendQueued = false;
		sendThread = null;
		// Constructing the manager loads the saved queue, and that load attempts a send right
		// away.
		LoadPayments();
	}	

	public void LoadPayments() {
		GILogger.d("Loading payments");
		
		try {
			String data = gameplay.GetServices().LoadEncodedFile("gi.p");
			GILogger.d("Loaded: " + data);
			
			JSONObject root = new JSONObject(data);
			JSONArray arr = root.getJSONArray("payments");
			
			// The queue is replaced only after the payments array is found, so a missing or
			// unreadable file leaves the current queue untouched.
			pendingPayments = new LinkedList<PendingPayment>();			
			
			for (int i = 0; i < arr.length(); i++) {
				JSONObject p = arr.getJSONObject(i);
				PendingPayment pp = new PendingPayment (p.getString("json"), 
						p.getString("sign"),
						p.getString("price"),
						p.getString("currency"));
				pendingPayments.add(pp);
			}
			
			GILogger.d("Loaded " + pendingPayments.size() + " pending payments");
		} catch (Exception e) {
			GILogger.d("Failed to load payments: " + e.getMessage() );
		}
		
		// Runs even when loading failed; TryToSend returns early if the queue is empty.
		TryToSend(0);
	}

	public void SavePayments() {
		GILogger.d("Saving payments");
		try {
			JSONObject root = new JSONObject();
			JSONArray arr = new JSONArray();
			root.put("payments", arr);
			
			for (PendingPayment p : pendingPayments) {
				JSONObject obj = new JSONObject();
				obj.put("json", p.json);
				obj.put("sign", p.sign);
				obj.put("price", p.price);
				obj.put("currency", p.currency);
				arr.put(obj);
			}
			
			String data = root.toString();
			gameplay.GetServices().SaveEncodedFile("gi.p", data);
			GILogger.d("Saved: " + data);
		} catch (Exception e) {
			GILogger.d("Failed to save payments: " + e.getMessage());
		}
	}

	public void SendPayment() {
		if (pendingPayments.size() > 0) {
			GILogger.d("Trying to send payment");
			// Only the head of the queue is sent; PendingPaymentSendListener gets the outcome for
			// that entry.
			PendingPayment p = pendingPayments.get(0);
			Validate(p.json, p.sign, p.price, p.currency, new PendingPaymentSendListener(this, p));
		} else {
			// An empty queue ends an upload run, and state goes back to None so the next TryToSend
			// can start one.
			synchronized (paymentState) {
				if (paymentState == PaymentState.Uploading)
					paymentState = PaymentState.None;
			}
		}
	}
	
	Thread sendThread;
	boolean sendQueued;
	
	public void TryToSend(int delay) {
		
		// Checks run in order: queue blocked by settings, empty queue, no user ID yet. Any of them
		// drops the request without scheduling a retry.
		if (AdsSettings.PAY_QUEUE_BLOCKED == 1) {
			GILogger.d("Blocking pay queue");
			return;
		}

		if (pendingPayments.size() <= 0) {
			GILogger.d("Nothing to push - no payments");
			return;
		}

		if (gameplay.GetServices().GetUser().GetUserID() == null || 
				gameplay.GetServices().GetUser().GetUserID().isEmpty()) {
			GILogger.d ("Can't send payments prior to getting user id");
			return;
		}
		
		// A positive delay starts PaymentRetryTask on a new thread, at most one while sendQueued
		// is set and none while paused. A zero delay tries to send now.
		if (delay > 0) {
			if (sendQueued) {
				GILogger.d ("Pay already queued");
				return;
			}
			
			if (paused) {
				GILogger.d ("Pay in pause state - ignoring queue");
				return;
			}
			sendQueued = true;
			sendThread = new Thread(new PaymentRetryTask(this, delay));
			sendThread.start();
		}
		else {
			synchronized (paymentState) {
				// Only the None state may start an upload; a call in any other state is dropped.
				if (paymentState != PaymentState.None) {
					GILogger.d ("Can't send payment, state: " + paymentState);
					return;
				}
				paymentState = PaymentState.Uploading;
			}		
			
			SendPayment();
		}		
	}

	public void OnInternetAvailable() {
		TryToSend(0);
	}

	public void OnPause(Activity a) {
		GILogger.d("Pause pay received");
		paused = true;
		// Interrupts the retry thread, if one was started.
		Thread st = sendThread;
		if (st != null) {
			synchronized (st) {
				if (sendThread != null)
					sendThread.interrupt();
			}
		}
	}

	public void OnResume(Activity a) {
		GILogger.d("Resume pay received");
		paused = false;	
		TryToSend(0);
	}

	public void OnSettingsUpdated() {
		TryToSend(0);
	}
	
	public void Payment(String json, String sign, String price, String currency) {
		GILogger.d("Incoming payment: " + price);		
		PendingPayment p = new PendingPayment(json, sign, price, currency);
		pendingPayments.add(p);
		SavePayments();
		TryToSend(0);		
	}
	
	/**
	 * The ID is not stored here; a new user ID only unblocks the send that TryToSend gates on the
	 * user's ID.
	 */
	public void SetUserID(String id) {
		TryToSend(0);
	}

	@Override
	public void Validate(String json, String sign, String price, String currency, 
			GIPurchaseValidatorListener listener) {
		
		GILogger.d("Validating payment");
		JSONObject arg = new JSONObject();
		try {
			arg.put("pay_json", json);
			arg.put("pay_sign", sign);
		} catch (Exception e) {
			
		}
		
		// pay_json and pay_sign travel as encoded JSON in the c parameter; the remaining values
		// are plain form fields ending with store=gp.
		String data = "c=" + GIUtils.Encode(arg.toString());
		
		String url = AdsSettings.VALIDATE_URL;
		String key = "YOUR_VALIDATE_KEY";
		data += "&key=" + key + "&";
		data += "app=" + gameplay.GetServices().GetProjectID() + "&";
		data += "user=" + gameplay.GetServices().GetUser().GetUserID() + "&";
		data += "store=gp";
		
		GILogger.d("Getting url: " + url);
		// the validation key is masked so it does not end up in the log
		GILogger.d("With post data: " + data.replace(key, "***"));
		GIHTTPHelper helper = new GIHTTPHelper(url).SetPostData(data);		
		helper.MakeRequest(true, new ValidateResponseHandler(this, listener));
	}
}
