package com.jalnolix.gsads.timers;

import com.jalnolix.gsservices.UserProperties2;
import com.jalnolix.gsservices.settings.SettingsStore;
import com.jalnolix.gsservices.utils.Logger2;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Frequency-capping state for one named placement: a timing list, a view count and window
 * timestamps in epoch seconds, plus optional rules and a timer group.
 */
public class Placement {

    public List<Timing> timings;
    public long lastWindow;
    public long firstWindow;
    public List<PlacementRule> rules = new LinkedList<>();
    public String placementName;
    public int viewCount;
    public String timerGroup = "";

    /**
     * Overrides rules and timings from the "timers" settings object keyed by placementName; any
     * JSON error is swallowed, so a missing entry or timing list leaves earlier values in place.
     */
    public void load(PlacementManager pm, SettingsStore config) {
        JSONObject settings = pm.getTimerSettings(config);
        if (settings != null) {
            try {
                Logger2.log("Loading " + placementName + " placement rules");
                JSONObject p = settings.getJSONObject(placementName);
                if (p.has("timergroup")) {
                    timerGroup = p.getString("timergroup");
                    pm.registerPlacement(timerGroup);
                }
                // Rules are replaced only after the placement entry was found, so a bad entry
                // keeps the previous rules. An entry without rules has none.
                rules = new LinkedList<PlacementRule>();
                JSONArray array = p.has("rules") ? p.getJSONArray("rules") : new JSONArray();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // "v" stays untyped so PlacementRule can choose string equality or integer
                    // comparison.
                    PlacementRule rule = new PlacementRule(o.getString("p"), o.get("v"), o.getInt("e"));
                    rules.add(rule);
                    Logger2.log("- " + rule.key + " / " + rule.value + " / " + rule.comparison);
                }
                // Timings are replaced only once a "timing" list is found; without one the
                // strategy's timings stay.
                JSONArray timingsArr = p.getJSONArray("timing");
                timings = new LinkedList<Timing>();
                for (int i = 0; i < timingsArr.length(); i++) {
                    Timing t = new Timing();
                    t.seconds = timingsArr.getInt(i);
                    timings.add(t);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * All rules must match; an empty rule list always passes.
     */
    public boolean checkRules(UserProperties2 user) {
        for (PlacementRule rule : rules)
            if (!rule.matches(user))
                return false;
        return true;
    }


}
