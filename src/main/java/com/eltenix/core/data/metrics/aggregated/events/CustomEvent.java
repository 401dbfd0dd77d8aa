/*
 * Groups custom-event entries by event name so that repeated events can be merged into one metric
 * and serialized together. The constructor builds one EventEntry from the parameters, stamps it
 * with the current session id and files it under the event name. addEntry folds another instance's
 * map into this one, and addRecordParameter stamps a parameter onto every stored entry. toJSON
 * emits one object per name holding that name's entries, and size counts entries across all names.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.encoding.UrlEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CustomEvent extends AggregatedMetric<CustomEvent> {

	private static final long serialVersionUID = 1L;
	
    private String eventName;
    /**
     * Event name to its entries. Merging keeps the keys unique, so two events with the same name
     * end up sharing one list.
     */
    private HashMap<String, ArrayList<EventEntry>> entries;
    
    public CustomEvent(String eventName, CustomEventParams parameters) {
    	this(eventName, parameters, false);
    }

    /**
     * inProgress is handed to EventEntry; the public constructor passes false.
     */
    private CustomEvent(String eventName, CustomEventParams parameters, boolean inProgress){
        super("Custom Event", "ce");
        this.eventName = eventName;
        EventEntry entry = new EventEntry(parameters, inProgress);
        // The session id is read when the event is built, so an entry keeps the session it was
        // created in even if it is merged later.
        entry.addRecordParameter("sessionId", SDKClient.getInstance().getUsersStorages().getDataStorage().getSessionId());
        this.entries = new HashMap<String, ArrayList<EventEntry>>();
        this.entries.put(eventName, new ArrayList<EventEntry>());
        this.entries.get(eventName).add(entry);
    }

    @Override
    public boolean addEntry(CustomEvent event) {
        boolean result = false;
        if (event != null){
        	for (Map.Entry<String, ArrayList<EventEntry>> e : event.entries.entrySet()) {
        		if (entries.get(e.getKey()) == null) {
        			// The other event's list object itself is stored, so both instances share that
        			// list from then on.
        			entries.put(e.getKey(), e.getValue());
        		} else {
        			entries.get(e.getKey()).addAll(e.getValue());
        		}
			}
        	// True for any non-null event, even one with no entries; false only for null.
        	result = true;
        }
        return result;
    }

    @Override
    public void addRecordParameter(String paramName, Object paramVal) {
    	for (ArrayList<EventEntry> arrayList : entries.values()) {
    		for (EventEntry entry : arrayList) {
    			entry.addRecordParameter(paramName, paramVal);
    		}
    	}
    }

    public String getEventName() {
        return eventName;
    }

    @Override
    public int size() {
        int result = 0;
        for (ArrayList<EventEntry> arrayList : entries.values()) {
    		result += arrayList.size();
    	}
        return result;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
        	JSONArray entriesArray = new JSONArray();
            for (Map.Entry<String, ArrayList<EventEntry>> e : entries.entrySet()) {
            	JSONObject entries = new JSONObject();
            	// Only the written name is URL-encoded as UTF-8; the map key stays as given.
            	entries.put("name", UrlEncoder.encode(e.getKey(), "UTF-8"));
				JSONArray entriesNested = new JSONArray();
                for (EventEntry entry : e.getValue()) {
                	JSONObject entryJson = entry.toJSON();
					// Record parameters such as sessionId are merged into the entry's own JSON
					// through the inherited putDataProperties.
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
