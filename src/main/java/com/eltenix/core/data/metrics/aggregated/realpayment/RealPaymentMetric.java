/*
 * Holds real-money purchase records grouped by event name and merges them into one metric before
 * serialization. The constructor creates one RealPaymentData carrying payment id, price and
 * currency, stamps it with the session id and files it under the event name. addEntry copies
 * another instance's records into this map, and addRecordParameter applies a parameter to every
 * record. toJSON writes one object per name whose entries carry orderId, price, currencyCode,
 * timestamp and the record parameters.
 */
package com.eltenix.core.data.metrics.aggregated.realpayment;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.encoding.UrlEncoder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RealPaymentMetric extends AggregatedMetric<RealPaymentMetric> {

	private static final long serialVersionUID = 1L;

    /**
     * Each per-name list is a CopyOnWriteArrayList, so a loop over one list sees a snapshot and is
     * not disturbed by adds to that list; the outer HashMap gives no such guarantee.
     */
    private HashMap<String, CopyOnWriteArrayList<RealPaymentData>> purchases;

    @Override
    public boolean addEntry(RealPaymentMetric metric) {
        if (metric != null){
        	for (Map.Entry<String, CopyOnWriteArrayList<RealPaymentData>> e : metric.purchases.entrySet()) {
        		String key = e.getKey();
        		if (this.purchases.get(key) == null) {
					// A fresh list is created for an unseen name and the records are copied into
					// it, so the two metrics never share a list object.
					this.purchases.put(key, new CopyOnWriteArrayList<RealPaymentData>());
				}
        		this.purchases.get(key).addAll(e.getValue());
			}
        }
        // Returns false in every case, including after records were merged.
        return false;
    }

    public RealPaymentMetric(String eventName, String paymentId, float inAppPrice,  String inAppCurrencyISOCode){
        super("Real payment", "rp");
        RealPaymentData entry = new RealPaymentData(paymentId, inAppPrice, inAppCurrencyISOCode);
        // The session id is taken when the purchase is recorded, not when it is sent.
        entry.addRecordParameter("sessionId", SDKClient.getInstance().getUsersStorages().getDataStorage().getSessionId());
        this.purchases = new HashMap<String, CopyOnWriteArrayList<RealPaymentData>>();
        this.purchases.put(eventName, new CopyOnWriteArrayList<RealPaymentData>());
        this.purchases.get(eventName).add(entry);
    }

    @Override
    public void addRecordParameter(String paramName, Object paramVal) {
    	for (Map.Entry<String, CopyOnWriteArrayList<RealPaymentData>> e : this.purchases.entrySet()) {
    		for (RealPaymentData data : e.getValue()) {
    			data.addRecordParameter(paramName, paramVal);
    		}
    	}
    }

    @Override
    public int size() {
    	int result = 0;
    	for (CopyOnWriteArrayList<RealPaymentData> arrayList : this.purchases.values()) {
    		result += arrayList.size();
    	}
        return result;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
        	JSONArray entriesArray = new JSONArray();
            for (Map.Entry<String, CopyOnWriteArrayList<RealPaymentData>> e : this.purchases.entrySet()) {
            	JSONObject entries = new JSONObject();
            	entries.put("name", UrlEncoder.encode(e.getKey(), "UTF-8"));
				JSONArray entriesNested = new JSONArray();
                for (RealPaymentData entry : e.getValue()) {
                	JSONObject entryJson = new JSONObject();
					// Each purchase becomes a flat object with these four fields plus whatever
					// record parameters were added.
					entryJson.put("orderId", entry.getPaymentId());
					entryJson.put("price", entry.getInAppPrice());
					entryJson.put("currencyCode", entry.getInAppCurrencyISOCode());
					entryJson.put("timestamp", entry.getTimestamp());
					putDataProperties(entryJson, entry.getRecordParameters());
					entriesNested.put(entryJson);
				}
                entries.put("entries", entriesNested);
                entriesArray.put(entries);
			}
            json.put("entries", entriesArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
