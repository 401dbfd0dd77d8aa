/*
 * Turns the floor entries stored in settings into Floor objects, and each one keeps its raw JSON
 * item. sortFloors later uses that item to swap in a value keyed by a floor id, then sorts the
 * list in ascending order. applyFloorOverride only has an effect on floors built by loadFloors,
 * because floors made directly by the constructor have null floorData.
 */
package com.jalnolix.gsads.mediators;

import com.jalnolix.gsservices.settings.SettingsStore;
import com.jalnolix.gsservices.utils.Logger2;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Floor {

    /**
     * Current floor value; applyFloorOverride resets it from floorData whenever floorData is set.
     */
    public int floor;
    public String id;
    public boolean active;
    /**
     * Raw JSON item this floor came from; null unless setFloorData was called.
     */
    public JSONObject floorData;

    public Floor(int floor, String id) {
        this.floor = floor;
        this.id = id;
        // New floors start inactive; only setActive changes this.
        this.active = false;
    }

    public boolean isActive() {
        return active;
    }

    /** Loads the floors stored under the given key from the SettingsStore. */
    public static List<Floor> loadFloors(SettingsStore settings, String key) {
        List<Floor> floors = new LinkedList<>();
        try {
            // Reads settings "floors" then the array under key; a missing key or wrong type throws
            // and the catch returns what was parsed so far.
            JSONArray floors_json = settings.getJSONObject("floors").getJSONArray(key);
            for (int i = 0; i < floors_json.length(); i++) {
                JSONObject item = floors_json.getJSONObject(i);
                // An entry without an int "floor" or a string "id" stops the loop, so later
                // entries are dropped. For example, [{floor:5,id:a},{id:b},{floor:7,id:c}] yields
                // only a.
                int f = item.getInt("floor");
                Floor floor_item = new Floor(f, item.getString("id"));
                // Keeps the whole item so override keys beyond "floor" and "id" stay readable.
                floor_item.setFloorData(item);
                floors.add(floor_item);
            }

        } catch (Exception e) {
            Logger2.debug("Failed loading floors: " + e.getMessage());
            return floors;
        }
        return floors;
    }

    /**
     * Applies the override for floorId to each floor, sorts the floors ascending
     * by floor value and logs the best one.
     */
    public static List<Floor> sortFloors(List<Floor> floors, String floorId) {
        // Overrides are applied before sorting so the order reflects the overridden values.
        for (Floor floor : floors) {
            floor.applyFloorOverride(floorId);
        }
        // Sorts in place, so the returned list is the same list that was passed in; the highest
        // floor ends up last.
        Collections.sort(floors, new Comparator<Floor>() {
            @Override
            public int compare(Floor o1, Floor o2) {
                return o1.floor - o2.floor;
            }
        });
        // The last element is the highest floor after the ascending sort.
        Logger2.debug("Sorted placements for " + floorId +
                " best " + floors.get(floors.size()-1).floor);
        return floors;
    }

    public void setFloorData(JSONObject floorData) {
        this.floorData = floorData;
    }

    public void applyFloorOverride(String floorId) {
        if (floorData != null) {
            try {
                // Resets to the base value first, so an override from an earlier floorId does not
                // carry over. With base 5 and "p1":9, calling with "p1" gives 9 and a later call
                // with "p2" gives 5.
                floor = floorData.getInt("floor");
                if (floorData.has(floorId)) {
                    floor = floorData.getInt(floorId);
                    Logger2.debug("Changed floor: " + floorId + "=" + floor);
                }
            } catch (Exception e) {
                // If a value is not an int, floor keeps what was last assigned, which is the base
                // value when only the override read failed.
                return;
            }
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
