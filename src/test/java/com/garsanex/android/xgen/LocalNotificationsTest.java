/*
 * Tests one local notification from scheduling to clearing: AndroidLocalNotificationManager sets a
 * repeating alarm, the test fires the alarm's pending intent to post the notification, then load
 * and clearAll remove both the alarm and the notification.
 */
package com.garsanex.android.xgen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import testsupport.Await;

/** Job 7: a local notification is scheduled, saved, posted when its alarm fires, and cleared. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    /**
     * schedule takes title and text Base64-encoded; DEFAULT adds a trailing line break, which the
     * posted title must not keep.
     */
    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
    }

    @Test
    public void scheduledNotificationIsPostedByItsAlarmAndClearedAfterReload() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Starts the engine on a plain activity so the notification manager has a context.
        new XGenEngineStarter(activity, "key");
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Creates the "events" channel that the scheduled notification names.
        AndroidLocalNotificationManager.createNotificationChannel("events", "Events", "Game events");

        // A monthly repeat: 2592000 s is past what milliseconds in an int can hold.
        long at = System.currentTimeMillis() / 1000 + 3600;
        // Times are in seconds: trigger one hour from now, repeat every 2592000 s; "chest" is the
        // userInfo for the tap.
        AndroidLocalNotificationManager.schedule(at, 2592000, "events", b64("Chest"), b64("Your chest is ready"), "", "chest", "", 1);
        // The alarm may be set off the calling thread, so the test waits for it.
        Await.until("the alarm", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(at * 1000, alarm.getTriggerAtMs());
        // 2592000 × 1000 = 2,592,000,000 ms, above Integer.MAX_VALUE (2,147,483,647), so the
        // interval must be computed as a long.
        assertEquals(2592000000L, alarm.getIntervalMs());

        // Fires the alarm's pending intent by hand; idling the main looper lets its receiver post
        // the notification.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Chest", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your chest is ready", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("events", posted.getChannelId());
        // The tap intent carries the userInfo given to schedule.
        assertEquals("chest", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("userInfo"));

        // The next start reloads the saved notifications (here the single id 0), so clearAll
        // still finds the alarm and the notification.
        AndroidLocalNotificationManager.load();
        AndroidLocalNotificationManager.clearAll();
        Await.until("the alarm to be cancelled", () -> shadowOf(alarms).peekNextScheduledAlarm() == null);
        Await.until("the notification to be removed", () -> shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
