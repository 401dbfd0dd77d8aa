/*
 * Counts an adapter's auction wins per day and keeps the count in the shared ads preferences,
 * under keys prefixed by keyPrefix; subclasses define the current day.
 */
package com.jalnolix.gsads.rewarded;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.Logger2;

import java.util.Calendar;

public abstract class RewardedWinTracker implements RewardedAdapter {
    public int wins;
    public int winsDay;
    public String keyPrefix;

    public RewardedWinTracker(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    public int getWins() { return wins; }

    public abstract int currentDay();

    // The day that a cached price belongs to: year and day of the year.
    public static int cacheDay() {
        Calendar now = Calendar.getInstance();
        // Year times 1000 plus day of year, which never collides because a day of year stays below
        // 1000: the 45th day of year Y gives Y*1000+45.
        return now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
    }

    public synchronized void loadWins(Context ctx) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(AdsSettings.sharedFileName, Context.MODE_PRIVATE);
            wins = prefs.getInt(keyPrefix + "gi_wins", 0);
            winsDay = prefs.getInt(keyPrefix + "gi_wins_day", 0);
            // A stored day other than the current one resets the count to zero for the new day.
            if (winsDay != currentDay()) {
                winsDay = currentDay();
                wins = 0;
            }
        } catch (Exception e) {
            Logger2.error("Failed to load wins: " +e.getMessage());
        }
    }

    public void recordWin(Context ctx) {
        // The count is raised in memory first; if the save fails, it is logged and the in-memory
        // count is kept.
        wins++;
        try {
            saveWins(ctx);
        } catch (Exception e) {
            Logger2.error("Failed OnWon: " +e.getMessage());
        }
    }

    public synchronized void saveWins(Context ctx) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(AdsSettings.sharedFileName, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(keyPrefix + "gi_wins", wins);
            edit.putInt(keyPrefix + "gi_wins_day", winsDay);
            // commit writes synchronously, so this object's lock is held until the write finishes.
            edit.commit();
        } catch (Exception e) {
            Logger2.error("Failed to save wins: " +e.getMessage());
        }
    }
}
