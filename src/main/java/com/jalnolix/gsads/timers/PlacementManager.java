/*
 * Tracks how often each ad placement was shown and decides when it may be shown again.
 * registerTimer builds a Placement from a built-in or caller delay table, seeds its counts from
 * saved, then lets Placement.load apply rules and timings from the server settings. shown records
 * a view, repeats it for the timer group and persists counts via saveCache. isPassed combines rule
 * checks with getRemainingWait, and both follow timerGroup recursively, so a group's rules and
 * wait also gate its members.
 */
package com.jalnolix.gsads.timers;

import android.content.Context;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsservices.settings.SettingsStore;
import com.jalnolix.gsservices.utils.Logger2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlacementManager {

    /**
     * Keyed by placement name; a name is registered once, and later registrations of it are only
     * logged.
     */
    public Map<String, Placement> placements;
    public GSAds ads;
    /**
     * Length of a counting window in seconds, 86400 from the constructor; once it passes since
     * firstWindow, the view counts start over.
     */
    public long resetPeriod;
    // seconds to wait before each successive view
    public final int[] gameplaySmallDelays = new int[]{0, 0, 60, 0, 420, 0, 1680, 0, 5100, 0, 13560, 0, 33540, 0, 32040};
    /**
     * GS_INHOUSE table: the first view is immediate, then 1, 2 and 3 hours after the previous
     * show; a fifth view waits for the window reset.
     */
    public final int[] inhouseDelays = new int[]{0, 3600, 7200, 10800};
    /**
     * Returned by getTimerSettings in place of the live "timers" object while it is set; the
     * constructor leaves it null.
     */
    public JSONObject cachedSettings;
    // saved counts by placement id: read at start, given to placements registered later, kept in each save
    public final Map<String, JSONObject> saved = new HashMap<>();

    public PlacementManager(GSAds ads) {
        this.ads = ads;
        this.placements = new HashMap<>();
        resetPeriod = 86400;
        cachedSettings = null;
    }

    /**
     * Unknown names are never passed, because isEligible returns false for them.
     */
    public boolean isPassed(String placementName) {
        if (!isEligible(placementName)) return false;
        return getRemainingWait(placementName) <= 0;
    }

    /**
     * Called by Placement.load for timer groups: a group not yet known gets the GAMEPLAY_SMALL
     * table.
     */
    public void registerPlacement(String placementName) {
        Placement p = getPlacement(placementName);
        if (p != null) {
            Logger2.log("Placement already registered: " + placementName);
        } else {
            registerTimer(placementName, PlacementStrategy.GAMEPLAY_SMALL, null);
        }
    }

    public Placement getPlacement(String placementName) {
        if (placements.containsKey(placementName)) {
            return placements.get(placementName);
        }
        return null;
    }

    public long currentTimeSeconds() {
        return Calendar.getInstance().getTimeInMillis() / 1000;
    }

    /**
     * Seconds until the placement may show again: the larger of its own wait and its group's.
     * Example: viewCount 2 under GAMEPLAY_SMALL needs 60 s since lastWindow; shown 45 s ago gives
     * 15, or the group's wait if larger. Unknown placements and null timing entries give 0.
     */
    public long getRemainingWait(String placementName) {
        Placement placement = getPlacement(placementName);
        long parentTimer = 0;

        if (placement != null) {

            // The chain of groups must end at a placement with an empty timerGroup for this
            // recursion to stop.
            if (placement.timerGroup != null && !placement.timerGroup.isEmpty())
                parentTimer = getRemainingWait(placement.timerGroup);

            // if we are outside of the reset period, starts from scratch
            long currentWindowAge = currentTimeSeconds() - placement.firstWindow;
            // A query alone clears expired counts, so this method changes state as well as reading
            // it.
            if (currentWindowAge >= resetPeriod) {
                placement.viewCount = 0;
                placement.lastWindow = 0;
                placement.firstWindow = 0;
            }

            // if its reached the end of the timing list, just wait until reset period is over

            if (placement.viewCount >= placement.timings.size()) {
                // After the last timing entry, the wait is what remains of the window since
                // firstWindow, unless the group waits longer.
                return Math.max(resetPeriod - currentWindowAge, parentTimer);
            }

            long waitTime = currentTimeSeconds() - placement.lastWindow;
            Timing t = placement.timings.get(placement.viewCount);

            if (t != null) {

                // Enough time has passed since the last show, so only the group's wait can hold it
                // back.
                if (waitTime >= t.seconds)
                    return parentTimer;
                return Math.max(t.seconds - waitTime, parentTimer);

            }
        }

        return 0;
    }


    /**
     * The cache is used only while it is set and block_timer_settings is 0, the default; otherwise
     * the store is asked on each call.
     */
    public JSONObject getTimerSettings(SettingsStore sc) {
        if (cachedSettings != null) {
            if (sc.getInt("block_timer_settings", 0) == 0)
                return cachedSettings;
        }
        return sc.getJSONObject("timers");
    }

    /**
     * Restores vc, fw and lw per placement id from the cache dir; placements registered later get
     * theirs when registered.
     */
    public final void readCache(Context context) {
        // Any failure, a missing file included, is logged and leaves the counts as they were.
        try {
            File f = new File(context.getCacheDir().getAbsolutePath(), "gsads_timers.txt");
            BufferedReader br = new BufferedReader(new FileReader(f));
            String line;
            String data = "";
            while ((line = br.readLine()) != null)
                data += line;
            Logger2.log("Readed placements data: " + data);
            br.close();
            JSONObject jo = new JSONObject(data);
            JSONArray ja = jo.getJSONArray("placements");
            for (int i = 0; i < ja.length(); i++) {
                JSONObject pl = ja.getJSONObject(i);
                // Every entry is kept in saved even before its placement is registered, so
                // registerTimer can seed from it and saveCache writes it back.
                saved.put(pl.getString("id"), pl);
                Placement p = getPlacement(pl.getString("id"));
                if (p != null) {
                    p.viewCount = pl.getInt("vc");
                    p.firstWindow = pl.getLong("fw");
                    p.lastWindow = pl.getLong("lw");
                }
            }
        } catch (Exception ex) {
            Logger2.log("Failed to read cache list: " + ex.getMessage());
        }
    }

    public final void saveCache(Context context) {
        try {
            // Current counts of registered placements overwrite their saved entries; entries of
            // ids not registered are written back unchanged.
            for (Placement p : placements.values())
                saved.put(p.placementName, new JSONObject().put("id", p.placementName).put("vc", p.viewCount)
                        .put("fw", p.firstWindow).put("lw", p.lastWindow));
            File f = new File(context.getCacheDir().getAbsolutePath(), "gsads_timers.txt");
            // false truncates the file, so each save replaces the whole list.
            PrintWriter out = new PrintWriter(new FileOutputStream(f, false));
            out.println(new JSONObject().put("placements", new JSONArray(saved.values())));
            out.close();
        } catch (Exception ex) {
            Logger2.log("Failed to save timers: " + ex.getMessage());
        }
    }

    /**
     * Records a show of the placement and of its timer group; the first show after the reset
     * period opens a new window.
     */
    public void shown(String placementName) {
        Placement p = getPlacement(placementName);
        if (p == null) {
            Logger2.log("Unknown placement: " + placementName);
            return;
        }
        long now = currentTimeSeconds();
        // Example: firstWindow 0, never shown, makes now minus 0 exceed 86400, so the first show
        // sets firstWindow to now and viewCount ends at 1.
        if (now - p.firstWindow >= resetPeriod) {
            p.firstWindow = now;
            p.viewCount = 0;
        }
        p.lastWindow = now;
        p.viewCount++;
        // Only the last placement of a group chain calls saveCache, which writes all placements,
        // members included.
        if (p.timerGroup != null && !p.timerGroup.isEmpty())
            shown(p.timerGroup);
        else
            saveCache(ads.GetContext());
    }

    public void refreshPlacements() {
        // The values are copied first because load can register group placements, adding to the
        // map while the loop runs.
        List<Placement> plc = new ArrayList<>(placements.values());
        for (int i = 0; i < plc.size(); i++)
            plc.get(i).load(this, ads.GetServices().getSettingsConfig());
    }

    public void start() {
        readCache(ads.GetContext());
    }

    /**
     * Rules of each group up the chain must hold as well as the placement's own; unknown names are
     * not eligible.
     */
    public boolean isEligible(String placementName) {
        Placement placement = getPlacement(placementName);

        if (placement != null) {

            if (placement.timerGroup != null && !placement.timerGroup.isEmpty())
                if (!isEligible(placement.timerGroup))
                    return false;

            return placement.checkRules(ads.GetUser());
        }

        return false;
    }

    /**
     * The timings argument is used only for CUSTOM, which needs a non-null array; the two built-in
     * strategies replace it with their tables.
     */
    public void registerTimer(String placementName, PlacementStrategy strategy, int[] timings) {
        Placement p = getPlacement(placementName);
        if (p != null) {
            Logger2.log("Placement already registered: " + placementName);
        } else {

            if (strategy == PlacementStrategy.GAMEPLAY_SMALL)
                timings = gameplaySmallDelays;

            if (strategy == PlacementStrategy.GS_INHOUSE)
                timings = inhouseDelays;

            Logger2.log("Registering placement: " + placementName + " with strategy: " + strategy);

            p = new Placement();
            p.placementName = placementName;
            JSONObject s = saved.getOrDefault(placementName, new JSONObject());
            // optInt and optLong give 0 for a placement never saved, which getRemainingWait and
            // shown treat as an expired window.
            p.viewCount = s.optInt("vc");
            p.firstWindow = s.optLong("fw");
            p.lastWindow = s.optLong("lw");

            p.timings = new LinkedList<>();

            for (int i = 0; i < timings.length; i++) {
                Timing t = new Timing();
                t.seconds = timings[i];
                p.timings.add(t);
            }

            placements.put(placementName, p);
            // Settings are applied last, so they can replace the strategy's timings and add rules.
            p.load(this, ads.GetServices().getSettingsConfig());
        }
    }

}
