/*
 * Checks both push paths under Robolectric. On the Firebase path, a registration token reaches the
 * engine and a messaging event becomes a posted notification with an Update action. On the GCM
 * path, registration is refused until a Play services package is installed. start() starts the
 * engine over a new Activity before each test. Engine calls are read through EngineLog and posted
 * notifications through the shadow NotificationManager. An EngineLog mark is taken just before
 * each action, so a wait only matches calls made after it.
 */
package com.garsanex.android.xgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.garsanex.android.xgen.gcm.GCMListenerService;
import com.garsanex.android.xgen.gcm.GCMRegistrationJobIntentService;
import com.garsanex.android.xgen.gplay.AndroidFirebasePushNotificationManager;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Await;
import testsupport.EngineLog;

/** Job 8: push tokens reach the engine, push messages become notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Activity activity;
    private NotificationManager notifications;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Runs before any push call in each test, so each test starts from an engine bound to a
        // new activity.
        new XGenEngineStarter(activity, "key");
        // Notifications are read back through this manager's shadow, which records each notify
        // call.
        notifications = activity.getSystemService(NotificationManager.class);
    }

    @Test
    public void firebaseTokenReachesTheEngineAndAMessageBecomesANotificationWithItsUpdateButton() throws Exception {
        // Marks the engine log here, so the await below can only match a callback made after this
        // registration.
        EngineLog log = EngineLog.mark();
        AndroidFirebasePushNotificationManager.registerDevice("sender");
        // getResult() is read at once, so the instance id task must already be complete at this
        // point.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // The engine call is recorded as the method name followed by its argument in parentheses,
        // so the whole string pins the exact token.
        assertEquals("gplay.AndroidFirebasePushNotificationManager.onTokenCallback(" + token + ")",
                log.await("gplay.AndroidFirebasePushNotificationManager.onTokenCallback", 1000));

        // A notification part with a body only: the title falls back to the app's name.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("gcm.notification.body", "A new version is out")
                .putExtra("buttonAction", "Update")
                .putExtra("buttonText", "Update");
        // Creating the service and starting it with this intent delivers the message the way a
        // Firebase messaging event would arrive.
        Robolectric.buildService(AndroidFirebasePushNotificationManager.class, message).create().startCommand(0, 1);
        // The test polls until at least one notification is recorded rather than asserting at
        // once.
        Await.until("the notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Game", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new version is out", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Checks the payload of the tap intent, not just its presence: its saved userInfo extra
        // must be "push".
        assertEquals("push", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("userInfo"));

        // Its "Update" button dismisses it and opens the store page (on the web: no store app).
        posted.actions[0].actionIntent.send();
        // Sending the action's PendingIntent queues work on the main looper, and idling runs the
        // cancel and the store launch before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.elravo.gplay.island2", store.getDataString());
    }

    @Test
    public void gcmRegistersOnlyWithPlayServicesAndAMessageBecomesANotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No Play services package is installed yet, so this registration must start no service
        // and show a dialog instead.
        AndroidPushNotificationManager.registerDevice("1234");
        // Idling lets the dialog be posted on the main thread before the test looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull("the user is told that Play services are missing", ShadowDialog.getLatestDialog());

        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Installing a package under the Play services name is enough for the second registration
        // to go ahead.
        shadowOf(app.getPackageManager()).installPackage(playServices);
        EngineLog log = EngineLog.mark();
        AndroidPushNotificationManager.registerDevice("1234");
        // Registration hands its work to GCMRegistrationJobIntentService through a started-service
        // intent, and the test runs that service itself with the same intent.
        Intent work = shadowOf(app).getNextStartedService();
        assertEquals(GCMRegistrationJobIntentService.class.getName(), work.getComponent().getClassName());
        Robolectric.buildService(GCMRegistrationJobIntentService.class, work).create().startCommand(0, 1);
        // The token callback must end with the GCM marker and the sender id given to
        // registerDevice, here 1234. The wait allows up to 3000 ms.
        String call = log.await("AndroidPushNotificationManager.onTokenCallback", 3000);
        assertNotNull(call);
        assertEquals(true, call.endsWith(":GCM:1234)"));

        // A GCM bundle carries title and body as top-level extras, unlike the gcm.notification.*
        // keys of the Firebase message.
        Bundle data = new Bundle();
        data.putString("title", "Daily bonus");
        data.putString("body", "Come back for it");
        Robolectric.buildService(GCMListenerService.class, new Intent().putExtras(data)).create().startCommand(0, 1);
        Await.until("the notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals("Daily bonus", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
