/*
 * Collects typed key/value parameters for a custom event under a cap on their total number. Each
 * put method returns at once on a null key. Otherwise canAddParameter compares the combined size
 * of the three maps with the cap. On success the key, and for strings also the value, is
 * URL-encoded into numberParams or stringParams. Once the cap is reached the call is only logged.
 * The cap comes from NetworkStorage when one is available, otherwise it is 20.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.encoding.UrlEncoder;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.HashMap;

public final class CustomEventParams  implements Serializable{

	private static final String TAG = "CustomEventParams";
	
	private static final long serialVersionUID = 1L;
	/**
	 * Static, so each new instance's constructor overwrites it for every instance; the last one
	 * built sets the limit for all.
	 */
	private static int maxParams = 20;

	private HashMap<String, Number> numberParams = new HashMap<String, Number>();
	private HashMap<String, String> stringParams = new HashMap<String, String>();
	/**
	 * Counted toward the cap by getParamsCount; the put methods shown fill only numberParams and
	 * stringParams.
	 */
	private HashMap<String, Long> longParams = new HashMap<String, Long>();

	public HashMap<String, Long> getLongParams() {
		return longParams;
	}

	public CustomEventParams() {
		NetworkStorage networkStorage = SDKClient.getInstance().getNetworkStorage();
		maxParams = networkStorage == null ? 20 : networkStorage.getCustomEventParamsCount();
	}
	
	private boolean canAddParameter(){
		// With a cap of 20 and 19 stored, one more put is accepted and the next is refused. A put
		// that would only replace an existing key is refused too once the count reaches the cap.
		return (getParamsCount() < maxParams);
	}
	
	public HashMap<String, Number> getNumberParams() {
		return numberParams;
	}
	
	public int getParamsCount(){
		return numberParams.size() + stringParams.size() + longParams.size();
	}
	
	public HashMap<String, String> getStringParams() {
		return stringParams;
	}
	
	public void putDouble(String key, double value){
		// A null key returns before the cap check, so nothing is logged.
		if (key == null) return;
		if (canAddParameter()){
			putNumberValue(key, value);
		} else {
			CoreLog.i(TAG, "You have exceeded the maximum number of arguments for the event. " +
					"Maximum count is " + maxParams);			
		}
	}
	
	public void putFloat(String key, float value){
		if (key == null) return;
		if (canAddParameter()){
			putNumberValue(key, value);
		} else {
			CoreLog.i("ElteNix", "You have exceeded the maximum number of arguments for the event. " +
					"Maximum count is " + maxParams);
		}
	}

	public void putInteger(String key, int value){
		if (key == null) return;
		if (canAddParameter()){
			putNumberValue(key, value);
		} else {
			CoreLog.i("ElteNix", "You have exceeded the maximum number of arguments for the event. " +
					"Maximum count is " + maxParams);
		}
	}

	public void putLong(String key, long value){
		if (key == null) return;
		if (canAddParameter()){
			putNumberValue(key, value);
		} else {
			CoreLog.i("ElteNix", "You have exceeded the maximum number of arguments for the event. " +
					"Maximum count is " + maxParams);
		}
	}
	
	public void putString(String key, String value){
		if (key == null) return;
		if (canAddParameter()){
			putStringValue(key, value);
		} else {
			CoreLog.i("ElteNix", "You have exceeded the maximum number of arguments for the event. " +
					"Maximum count is " + maxParams);			
		}
	}
	
    /**
     * A null value is dropped without a log even though the cap check already passed.
     */
    private void putStringValue(String key, String value){
        if (key != null && value != null){
            try {
                // Keys are stored encoded, so lookups through getStringParams must use the encoded
                // form. If encoding fails, the error is logged and the parameter is dropped.
                stringParams.put(UrlEncoder.encode(key, "UTF-8"), UrlEncoder.encode(value, "UTF-8"));
            } catch (Exception e) {
                CoreLog.e("ElteNix", "", e);
            }
        }
    }
    
    private void putNumberValue(String key, Number value){
        if (key != null && value != null){
            try {
                // The value keeps the boxed type of the put method that was called: Double, Float,
                // Integer or Long.
                numberParams.put(UrlEncoder.encode(key, "UTF-8"), value);
            } catch (Exception e) {
                CoreLog.e("ElteNix", "", e);
            }
        }
    }
}
