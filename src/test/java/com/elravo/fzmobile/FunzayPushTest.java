/*
 * The push path is driven through real components under Robolectric. A broadcast with the GCM
 * receive action reaches the manifest's receiver, which starts GCMIntentService, and receive runs
 * that service by hand and collects what NotificationManager shows. Opening a notification feeds
 * its saved intent to FzService. Confirmations travel over the SDK's HTTP thread to a local
 * server. The server's openedPushes list and the pushesConfirm preference show whether each
 * confirmation was sent or kept for later. The click URI is a static in Constants, so it is
 * pointed at every new server before that server is used.
 */
package com.elravo.fzmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.elravo.fzmobile.fzudid.FzUDID_service;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.gcm.GCMIntentService;
import com.elravo.fzmobile.gcm.PushConfirm;
import com.elravo.fzmobile.http.HttpClient;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.SimpleGameValuesProvider;
import com.elravo.fzmobile.storage.AppPrefs;

import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.FunzayServer;

/**
 * Funzay push (job 26): a GCM message becomes a notification; opening it confirms to the push
 * server (the stand-in host) and launches the app; the UDID service answers other apps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FunzayPushTest {
    private FunzayServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new FunzayServer(Collections.singletonMap("key1", "secret1"));
        // Confirmations go to this URI, so it must name this test's server before any notification
        // is opened.
        Constants.GCM_CLICK_CALLBACK_URI = URI.create(server.url() + "/event/open/");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
        // FzView sets the JVM's cookie handler; other tests' HTTP calls go without it
        CookieHandler.setDefault(null);
    }

    @Test
    public void pushMessageBecomesNotificationWhoseOpenConfirmsAndLaunchesTheApp() throws Exception {
        // sender selects the push path, fzmessage is the text, _PK is the id confirmed on open,
        // and bonus is an extra that the launched game receives.
        List<Notification> shown = receive(new Intent().putExtra("sender", "funzay")
                .putExtra("fzmessage", "Your castle is ready").putExtra("_PK", "p42").putExtra("bonus", "5"));
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Your castle is ready", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("funzay", notification.getChannelId());

        // The content intent is a PendingIntent. Its saved intent is what tapping would deliver,
        // and it is handed to FzService directly.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildIntentService(FzService.class, open).create().handleIntent();
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals("com.garsanex.android.xgen.XGenMainActivity", launched.getComponent().getClassName());
        assertEquals("5", launched.getStringExtra("bonus"));
        // _PK is removed before launch, so the game gets only the remaining extras.
        assertFalse(launched.hasExtra("_PK"));
        drainHttp();
        assertEquals(Collections.singletonList("p42"), server.openedPushes);
        // After a successful confirm the pending list is left as an empty string, not removed; the
        // null default would show a removal.
        assertEquals("", AppPrefs.getString(app, "pushesConfirm", null));
    }

    @Test
    public void pushWithOnlyItsTextAndAnImageNameIsShownAndItsOpenLaunchesTheApp() throws Exception {
        // Uses alert instead of fzmessage and adds an image name. The notification must still be
        // built and must still open the game.
        List<Notification> shown = receive(new Intent().putExtra("sender", "funzay")
                .putExtra("alert", "Come back").putExtra("img_uri", "castle.png"));
        assertEquals(1, shown.size());
        Robolectric.buildIntentService(FzService.class, shadowOf(shown.get(0).contentIntent).getSavedIntent()).create().handleIntent();
        assertEquals("com.garsanex.android.xgen.XGenMainActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void messagesFromOtherSendersMakeNoNotification() throws Exception {
        assertTrue(receive(new Intent().putExtra("sender", "game").putExtra("alert", "hi")).isEmpty());
    }

    @Test
    public void confirmationThatCannotBeSentIsKeptAndSentAtTheNextStart() throws Exception {
        // With the server down the confirm request fails, and its id stays in preferences.
        server.stop();
        PushConfirm.confirm(app, new Intent().putExtra("_PK", "p7"));
        drainHttp();
        assertEquals("p7", AppPrefs.getString(app, "pushesConfirm", null));

        // The view below is constructed but not inited, so no login happens and the server needs
        // no keys.
        server = new FunzayServer(Collections.<String, String>emptyMap());
        Constants.GCM_CLICK_CALLBACK_URI = URI.create(server.url() + "/event/open/");
        // Construction alone sends the kept confirmations again, and the pending list becomes
        // empty once they are delivered.
        new FzView(Robolectric.buildActivity(Activity.class).setup().get());
        drainHttp();
        assertEquals(Collections.singletonList("p7"), server.openedPushes);
        assertEquals("", AppPrefs.getString(app, "pushesConfirm", null));
    }

    @Test
    public void udidServiceAnswersABoundClientWithTheIdTheLoginSent() throws Exception {
        // Two views log in to the same host, each waiting for its login, so the udid sent each
        // time can be compared.
        for (int i = 0; i < 2; i++) {
            new FzView(Robolectric.buildActivity(Activity.class).setup().get())
                    .init(new SimpleGameValuesProvider("key1", "secret1", server.url(), "1.2", "7", "S-1"));
            drainHttp();
        }
        String udid = server.logins.get(0).get("udid");
        assertEquals("a host's id is made once", udid, server.logins.get(1).get("udid"));

        // The bind intent names the host, and the service answers with the id that the logins sent
        // for it.
        Intent bind = new Intent(FzUDID_service.ACTION_GET_UDID).putExtra(FzUDID_service.EXTRA_FZUDID_HOST, server.url());
        IBinder binder = Robolectric.buildService(FzUDID_service.class, bind).create().get().onBind(bind);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The reply starts with the same int that was written first here, followed by the id
        // string.
        data.writeInt(9);
        data.writeInt(0);
        // Rewinding lets the binder read from the start; the reply is rewound the same way before
        // it is read.
        data.setDataPosition(0);
        binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
        reply.setDataPosition(0);
        assertEquals(9, reply.readInt());
        assertEquals(udid, reply.readString());
    }

    /** Sends a GCM message through the manifest's GCM receiver; returns the notifications shown. */
    private List<Notification> receive(Intent message) {
        // setPackage limits the broadcast to this app, so its own manifest receiver gets it.
        app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records started services without running them. The loop drains that queue
        // and runs only GCMIntentService.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(GCMIntentService.class.getName())) {
                Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
            }
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** Waits until the SDK's HTTP thread has done what was queued before. */
    private static void drainHttp() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        HttpClient.getInstance().execute(done::countDown);
        // The 20-second cap turns a stuck HTTP thread into a failed assertion instead of a hung
        // test.
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }
}
