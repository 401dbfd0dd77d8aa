/*
 * Collects HTTP requests into one batched call. StartBatching moves state from FREE to STARTING,
 * and while STARTING, TryToBatch holds any request whose URL starts with AdsSettings.BASE_URL
 * instead of letting it be sent. EndBatching moves to FINALIZING and sends all held requests as a
 * single batch request, or returns to FREE when none were held. failBatch reports failure to every
 * held request and resets to FREE.
 */
package com.elravo.giservices.utils;

import com.elravo.giservices.settings.AdsSettings;

import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GIHTTPBatching {
	enum BatchState {
		FREE,
		STARTING,
		FINALIZING
	}	
	static BatchState state = BatchState.FREE;
	static List<GIHTTPHelper> batchedRequests = new LinkedList<GIHTTPHelper>();
	
	public static void EndBatching() {
		synchronized (GIHTTPBatching.class) {
			if(state!=BatchState.STARTING) {
				GILogger.d("Trying to end batch with non-starting state: "+state);
				return;
			}
			// Leaving STARTING here stops TryToBatch from adding more, so the list read below no
			// longer grows. It also means the batch request made in sendBatch is sent directly
			// instead of being held.
			state = BatchState.FINALIZING;
		}
		GILogger.d("Finalizing batch with requests: "+batchedRequests.size());
		if(batchedRequests.size()>0) {
			sendBatch();
		} else {
			synchronized (GIHTTPBatching.class) {
				state = BatchState.FREE;
			}
		}
	}
	
	public static void StartBatching() {
		synchronized (GIHTTPBatching.class) {
			if(state==BatchState.FREE) {
				state = BatchState.STARTING;
				GILogger.d("Waiting for batched requests");				
			} else {
				GILogger.d("Trying to start batch with non-free state: "+state);				
			}
		}		
	}
		
	public static boolean TryToBatch(GIHTTPHelper request) {
		synchronized (GIHTTPBatching.class) {
			if(state==BatchState.STARTING && isBatchable(request.GetURL())) {
				batchedRequests.add(request);
				return true;
			} else {
				return false;
			}
		}
	}
	
	static void failBatch() {
		GILogger.d("Batch failed");
		for(GIHTTPHelper helper : batchedRequests) {
			helper.Failed("Failed batch");
		}
		synchronized (GIHTTPBatching.class) {
			batchedRequests = new LinkedList<GIHTTPHelper>();
			state = BatchState.FREE;
		}
	}
	
	private static void sendBatch() {
		try {
			JSONObject batchObject = new JSONObject();		
			JSONArray requestsList = new JSONArray();
			for(GIHTTPHelper helper : batchedRequests) {
				JSONObject jsonObject = new JSONObject();
				// Each request becomes a func/params pair with the base URL removed:
				// BASE_URL+"event?a=1" gives func "event" and params "a=1". A URL without exactly
				// one '?' keeps the whole remainder as func with empty params.
				String url = helper.GetURL().substring(AdsSettings.BASE_URL.length());
				String parts[] = url.split("\\?"); 
				if(parts.length==2) {
					jsonObject.put("func", parts[0]);
					jsonObject.put("params",parts[1]);
				} else {
					jsonObject.put("func", url);
					jsonObject.put("params","");
				}
				requestsList.put(jsonObject);
			}
			batchObject.put("requests", requestsList);
			
			GILogger.d("Batch request: "+ batchObject.toString());
			new GIHTTPHelper(AdsSettings.BASE_URL+"batch?q="+URLEncoder.encode(batchObject.toString()))
				.MakeRequest(false, new BatchResponseListener());		
		} catch (Exception e) {
			GILogger.d("Failed to prepare batch request: "+e.getMessage());
			failBatch();
		}
	}
	
	/**
	 * This uses the same split rule as sendBatch, so a func/params pair from the batch maps back
	 * to the request it came from. The first match is returned, or null if there is none.
	 */
	static GIHTTPHelper findRequest(String method,String paramaters) {
		for(GIHTTPHelper helper : batchedRequests) {
			String url = helper.GetURL().substring(AdsSettings.BASE_URL.length());
			String parts[] = url.split("\\?"); 
			if(parts.length==2) {
				if(parts[0].equals(method) && parts[1].equals(paramaters)) return helper;
			} else {
				if(parts[0].equals(method) && paramaters.equals("")) return helper;
			}
		}
		return null;
	}
	
	private static boolean isBatchable(String url) {
		if(url.startsWith(AdsSettings.BASE_URL)) {
			return true;
		} else {
			return false;
		}
	}
}
