/*
 * Wraps one HTTP request: its URL, optional post body and the listener it reports to. MakeRequest
 * either hands the request to GIHTTPBatching or runs an HttpRequestTask through GIAsync. Success
 * and Failed pass the outcome to the listener, so they rely on MakeRequest having set it first.
 */
package com.elravo.giservices.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GIHTTPHelper {
	String url;
	String postData;
	private boolean decodeResponse;
	private GIHTTPListener listener;
	
		
	public GIHTTPHelper(String url) {
		this.url = url;
		this.postData = null;
		this.decodeResponse = false;
		this.listener = null;
	}
	
	public void Failed(String error) {		
		listener.OnError(error);
	}
	
	public String GetURL() {
		return url;
	}
	
	public void MakeRequest(boolean shouldDecode, GIHTTPListener listener) {
		this.decodeResponse = shouldDecode;
		this.listener = listener;		
		
		if(GIHTTPBatching.TryToBatch(this)) {
			GILogger.d("Request will be batched: "+url);
		} else {
			new GIAsync(new HttpRequestTask(this,listener));
		}
	}
	
	
	public GIHTTPHelper SetPostData(String postData) {
		this.postData = postData;
		return this;
	}
	
	public void Success(String rawResult) {
		if(decodeResponse) {
			listener.OnSuccess(GIUtils.Decode(rawResult));
		} else {
			listener.OnSuccess(rawResult);
		}
	}
	
	 final String readStream(InputStream is) {
	try {
	    ByteArrayOutputStream bo = new ByteArrayOutputStream();
	    int i = is.read();
	    while(i != -1) {
	        bo.write(i);
	        i = is.read();
	    }
	    return bo.toString();
	} catch (IOException e) {	    
	    // pass the read error on to the caller unchanged
	    throw GIHTTPHelper.<RuntimeException>sneakyThrow(e);
	}
	}	

	/**
	 * The cast to T is erased, so the checked exception is rethrown as it is without a throws
	 * clause. The RuntimeException return type only lets callers write throw.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
