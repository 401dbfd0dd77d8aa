/*
 * Collects metrics per level for the current user and turns them into one JSON object. Each level
 * number, as a string key, maps to a UserMetrics holding its LevelData and metrics. setLevel makes
 * sure the current and the next level both exist. addMetricInProgress filters metrics through
 * NetworkStorage before filing them, and the currency methods update the LevelData of level+1.
 * count tallies accepted metrics and new levels, and size reports it. Other helpers copy higher
 * levels from another storage or move people-data metrics into this one.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.data.metrics.aggregated.people.PeopleDataMetric;
import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.utils.encoding.UrlEncoder;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MetricsStorage implements Serializable {

	private static final long serialVersionUID = 5L;

	public static final String NAME = "MetricsStorage";

    //Формат { "LevelNo" : "UserLevelMetrics" }
    private HashMap<String, UserMetrics> userMetrics;
    private String userId;
    private String prevUserId;
    /**
     * Raised by accepted metrics and new levels; nothing here lowers it, including clearAll.
     */
    private int count = 0;

    public MetricsStorage(){
    	userMetrics = new HashMap<String, UserMetrics>();
    	// A new storage always starts with levels "1" and "2".
    	setLevel(1, null, false);
    }

	public synchronized boolean addMetric(int level, Metric metric){
		return addMetricInProgress(level, metric, null);
	}
	
	/**
	 * Any progress names are URL-encoded and attached as "inProgress": to every record for an
	 * aggregated metric, otherwise as a plain metric parameter.
	 */
	public synchronized boolean addMetricInProgress(int level, Metric metric, ArrayList<String> progresses) {
        boolean result = false;
        if (metric != null && userMetrics != null) {
        	if (progresses != null && progresses.size() > 0) {
				ArrayList<String> encodeArray = new ArrayList<String>();
				for (String string : progresses) {
					encodeArray.add(UrlEncoder.encode(string, "UTF-8"));
				}
				if (metric instanceof AggregatedMetric<?>) {
					((AggregatedMetric<?>)metric).addRecordParameter("inProgress", encodeArray);
				} else {
					metric.addParameter("inProgress", encodeArray);
				}
			}
        	NetworkStorage networkStorage = SDKClient.getInstance().getNetworkStorage();
            // With no NetworkStorage available every metric is refused and false is returned.
            if (networkStorage != null && networkStorage.isMetricAllowed(metric)) {
            	String key = String.valueOf(level);
				if (userMetrics.get(key) == null) {
                    // A level seen for the first time is created not new and with no balance.
                    userMetrics.put(String.valueOf(level), new UserMetrics(level, false, null));
                }
                result = userMetrics.get(key).addMetric(metric);
                
                //Logging
            	boolean isCustomEvent = metric instanceof CustomEvent;
            	if (result) {
					CoreLog.i("ElteNix", "Event Add: " + metric.getMetricName() + (isCustomEvent ? " '" + ((CustomEvent)metric).getEventName()+"'" : ""));
				} else {
					CoreLog.i("ElteNix", "Failed add " + metric.getMetricName() + " event");
				}

                // Only accepted metrics raise the count.
                if (result) {
                    this.count++;
                }
            }
        }
        return result;
	}

	/**
	 * this() already created levels 1 and 2, so MetricsStorage(5) holds keys "1", "2", "5" and
	 * "6".
	 */
	public MetricsStorage(int level) {
		this();
		setLevel(level, null, false);
	}

	public boolean hasMetricCode(String metricCode){
		boolean result = false;
    	for (Map.Entry<String, UserMetrics> e : userMetrics.entrySet()) {
    		if (e.getValue().hasMetricCode(metricCode)){
    			result = true;
    			break;
    		}
    	}
    	return result;
	}

	private void putLevelData(JSONObject obj, LevelData levelData) throws Exception {
		// A level whose timestamp is still 0, one never marked new, contributes no level data at
		// all, balances included.
		if (levelData.getTimestamp() != 0){
			obj.put("timestamp", levelData.getTimestamp());
			if (levelData.getSessionId() != 0){
				obj.put("sessionId", levelData.getSessionId());
			}
			if (levelData.getBalance().size() > 0){
				JSONObject balance = new JSONObject();
				for(Map.Entry<String, Integer> e : levelData.getBalance().entrySet()) {
					balance.put(UrlEncoder.encode(e.getKey(),"UTF-8"), e.getValue());
				}
				obj.put("balance", balance);
			}
			if (levelData.getEarned().size() > 0){
				JSONObject earned = new JSONObject();
				for(Map.Entry<String, Integer> e : levelData.getEarned().entrySet()) {
					earned.put(UrlEncoder.encode(e.getKey(),"UTF-8"), e.getValue());
				}
				obj.put("earned", earned);
			}
			if (levelData.getSpent().size() > 0){
				JSONObject spent = new JSONObject();
				for(Map.Entry<String, Integer> e : levelData.getSpent().entrySet()) {
					spent.put(UrlEncoder.encode(e.getKey(),"UTF-8"), e.getValue());
				}
				obj.put("spent", spent);
			}
			if (levelData.getBought().size() > 0){
				JSONObject bought = new JSONObject();
				for(Map.Entry<String, Integer> e : levelData.getBought().entrySet()) {
					bought.put(UrlEncoder.encode(e.getKey(),"UTF-8"), e.getValue());
				}
				obj.put("bought", bought);
			}
		}
	}

	public void addBought(int levelNo, int value, String currencyName){
		// Currency totals go to the level above levelNo: addBought(3, ...) updates key "4". That
		// key must exist, as setLevel(3, ...) makes sure it does. addEarned and addSpent follow
		// the same rule.
		String key = String.valueOf(levelNo + 1);
		userMetrics.get(key).addBought(currencyName, value);
	}
	
	public void copyLevelsFrom(int beginLevel, MetricsStorage copyFrom){
		for (Map.Entry<String, UserMetrics> e : copyFrom.userMetrics.entrySet()) {
			// Only levels strictly above beginLevel are copied, and copies replace any entry with
			// the same key here.
			if (e.getValue().getLevelData().getLevel() > beginLevel){
				UserMetrics userMetrics = e.getValue().copy();
				this.userMetrics.put(e.getKey(), userMetrics);
			}
		}
	}
	
	/**
	 * Each level's contents are cleared, but the level keys and count remain.
	 */
	public void clearAll(){
		for (UserMetrics u : userMetrics.values()) {
			u.clear();
		}
	}
	
	public void absorbPeopleData(MetricsStorage metricsStorage){
    	 // "pl" is the code under which people-data metrics are stored.
    	 if (metricsStorage.hasMetricCode("pl")) {
             for (Map.Entry<String, UserMetrics> e : metricsStorage.userMetrics.entrySet()) {
            	 String level = e.getKey();
            	 UserMetrics value =  e.getValue();
            	 PeopleDataMetric peopleDataMetric = (PeopleDataMetric) value.getAggregatedMetrics().get("pl");
            	 if (peopleDataMetric == null) {
    				continue;
    			}
            	 // Removing it from the source makes this a move, so the data is not sent twice.
            	 value.getAggregatedMetrics().remove("pl");
            	 UserMetrics thisUserMetrics = userMetrics.get(level);
            	 if (thisUserMetrics == null) {
					// A missing level is created here, not new and with no balance.
					thisUserMetrics = new UserMetrics(value.getLevelData().getLevel(), false, null);
					userMetrics.put(level, thisUserMetrics);
				}
            	 if (!thisUserMetrics.getAggregatedMetrics().containsKey("pl")) {
					thisUserMetrics.addMetric(peopleDataMetric);
				} else {
					((PeopleDataMetric)thisUserMetrics.getAggregatedMetrics().get("pl")).addEntry(peopleDataMetric);
				}
             }
         }
	}

	public void addEarned(int levelNo, int value, String currencyName){
		String key = String.valueOf(levelNo + 1);
		userMetrics.get(key).addEarned(currencyName, value);
	}

	public void addSpent(int levelNo, int value, String currencyName){
		String key = String.valueOf(levelNo + 1);
		userMetrics.get(key).addSpent(currencyName, value);
	}

	public String getPrevUserId() {
		return prevUserId;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * setLevel(3, bal, true) creates or updates key "3", creates "4" if absent and adds 1 to
	 * count.
	 */
	public void setLevel(int currentLevel, HashMap<String, Integer> balance, boolean isNew) {
		String currentLevelKey = String.valueOf(currentLevel);
		int nextLevel = currentLevel + 1;
		String nextLevelKey = String.valueOf(nextLevel);

		if (!this.userMetrics.containsKey(currentLevelKey)){
			this.userMetrics.put(currentLevelKey, new UserMetrics(currentLevel, isNew, balance));
		} else {
			// For an existing level, setNew only takes effect the first time and setBalance
			// ignores null.
			this.userMetrics.get(currentLevelKey).getLevelData().setNew(isNew);
			this.userMetrics.get(currentLevelKey).getLevelData().setBalance(balance);
		}

		if (!this.userMetrics.containsKey(nextLevelKey)){
			this.userMetrics.put(nextLevelKey, new UserMetrics(nextLevel, false, null));
		}

		if (isNew) {
            this.count++;
        }
	}

	public void setPrevUserId(String prevUserId) {
		this.prevUserId = prevUserId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Reports the running count, not a fresh sum of the stored metrics.
	 */
	public synchronized int size(){
		return count;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, UserMetrics> e : userMetrics.entrySet()) {
				LevelData levelData = e.getValue().getLevelData();
				ArrayList<Metric> metrics = e.getValue().getMetrics();
				HashMap<String, AggregatedMetric> aggregatedMetrics = e.getValue().getAggregatedMetrics();

				// Levels with no metrics are skipped even when they carry level data.
				if (e.getValue().getMetricsCount() == 0) continue;

				JSONObject levelJson = new JSONObject();
				putLevelData(levelJson, levelData);

				JSONObject eventsJson = new JSONObject();
				if (metrics.size() > 0){
					for (Metric m : metrics) {
						// Plain metrics with the same code are collected into one array under that
						// code.
						if (!eventsJson.has(m.getMetricCode())) {
							eventsJson.put(m.getMetricCode(), new JSONArray());
						}
						eventsJson.getJSONArray(m.getMetricCode()).put(m.toJSON());
					}
				}

				if (aggregatedMetrics.size() > 0) {
					for (Map.Entry<String, AggregatedMetric> m : aggregatedMetrics.entrySet()) {
						AggregatedMetric am = m.getValue();
						if (!eventsJson.has(am.getMetricCode())) {
							// The aggregated metric's "entries" array goes under its code, unless
							// a plain metric already used that code. If its toJSON lacks
							// "entries", get throws and the loop ends with what was built so far.
							eventsJson.put(am.getMetricCode(), am.toJSON().get("entries"));
						}
					}
				}

				if (eventsJson.length() > 0) {
					levelJson.put("events", eventsJson);
				}

				if (levelJson.length() > 0) {
					json.put(String.valueOf(e.getKey()), levelJson);
				}
			}
		} catch (Exception e) {
			// The error is logged and the partly filled object is returned.
			CoreLog.e(NAME, "", e);
		}
		return json;
	}

    @Override
    public String toString() {
        return "MetricsStorage{" +
                "userMetrics=" + userMetrics +
                '}';
    }
}
