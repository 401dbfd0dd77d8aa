/*
 * Drives XGenMainActivity through Robolectric and checks what reaches the engine, read from
 * EngineLog: lifecycle and memory calls, launch intents as system events, the intro video and its
 * sound gain, and the AndroidSystemService calls and their callbacks. A local server is started
 * before each test, and the SDK's main and fallback URLs point at it. Tests mark the log first and
 * then await or count calls after that mark.
 */
package com.garsanex.android.xgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import androidx.media3.ui.PlayerView;

import com.jalnolix.gsservices.GameServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import standin.StandinServer;
import testsupport.EngineLog;

/**
 * Jobs 1, 2, 5 and 6 through XGenMainActivity as Android starts it. Only the kill-valve test
 * destroys the activity: the next create in the same process would end it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StandinServer server;

    @Before
    public void startServer() throws Exception {
        // Each test gets a new server, closed in stopServer.
        server = new StandinServer();
        // The device's decoder knows the intro clip: one second of video.
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Gives the splash resource a 1000 ms duration, so the intro ends once the looper has been
        // advanced past it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("android.resource://" + pkg + "/raw/logo_splash")), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Android creates the activity; the SDK's servers are the stand-in on this machine. */
    private ActivityController<XGenMainActivity> create(Intent launch) {
        ActivityController<XGenMainActivity> game = Robolectric.buildActivity(XGenMainActivity.class, launch).create();
        // Points the SDK's main and fallback URLs at paths on the local server.
        GameServices.setServerUrl(server.url("main"));
        GameServices.setFallbackUrl(server.url("fallback"));
        return game;
    }

    private static void idle() {
        // Runs every task queued on the main looper now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachLifecycleStepAndLowMemoryReachTheEngine() throws Exception {
        ActivityController<XGenMainActivity> game = create(null);
        // Drains the tasks queued by create before the log is marked, so only the later calls are
        // checked.
        idle();
        EngineLog log = EngineLog.mark();
        game.start().resume().visible();
        game.pause().stop().restart();
        // Both a critical trim and onLowMemory reach the engine as onLowMemory, hence the count of
        // 2 below.
        game.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        game.get().onLowMemory();
        for (String step : new String[] {"onstart()", "resume()", "pause()", "onstop()", "onrestart()"}) {
            // Each step must show up within 2000 ms.
            assertNotNull(step, log.await("XGenEngineStarter." + step, 2000));
        }
        List<String> calls = log.calls();
        assertTrue(calls.indexOf("XGenEngineStarter.onstart()") < calls.indexOf("XGenEngineStarter.onstop()"));
        assertEquals(2, calls.stream().filter(c -> c.equals("XGenEngineStarter.onLowMemory()")).count());
    }

    @Test
    public void launchIntentsBecomeSystemEvents() throws Exception {
        EngineLog log = EngineLog.mark();
        // A push launch: userInfo becomes a server notification event and the data URI becomes a
        // uri event.
        Intent fromPush = new Intent(Intent.ACTION_MAIN).putExtra("userInfo", "push").setData(Uri.parse("island2://gift/7"));
        ActivityController<XGenMainActivity> game = create(fromPush);
        // A new intent with only userInfo becomes a local notification event.
        game.newIntent(new Intent().putExtra("userInfo", "chest"));
        List<String> calls = log.calls();
        assertTrue(calls.contains("XGenEngineStarter.onSystemEvent({\"type\":\"notification\", \"source\":\"server\"})"));
        assertTrue(calls.contains("XGenEngineStarter.onSystemEvent({\"type\":\"uri\", \"data\":\"island2://gift/7\"})"));
        assertTrue(calls.contains("XGenEngineStarter.onSystemEvent({\"type\":\"notification\", \"source\":\"local\"})"));
    }

    @Test
    public void introVideoPlaysOverTheEngineAndItsEndReleasesItWithFullGain() throws Exception {
        EngineLog log = EngineLog.mark();
        ActivityController<XGenMainActivity> game = create(null).start().resume().visible();
        ViewGroup content = game.get().findViewById(android.R.id.content);
        // The intro player is the top child of the content view while it plays.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof PlayerView);
        // No gain is set while the intro plays.
        assertEquals(0, log.calls().stream().filter(c -> c.startsWith("XGenEngineStarter.setMasterSoundGain")).count());

        // 1500 ms is past the intro's 1000 ms, so it ends; gain goes back to 1 and the player view
        // is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("XGenEngineStarter.setMasterSoundGain(1)", log.await("XGenEngineStarter.setMasterSoundGain", 1000));
        for (int i = 0; i < content.getChildCount(); i++) {
            assertTrue(!(content.getChildAt(i) instanceof PlayerView));
        }
    }

    @Test
    public void systemServicesAnswerTheEngine() throws Exception {
        XGenMainActivity activity = create(null).start().resume().visible().get();
        EngineLog log = EngineLog.mark();

        // The request code 7 passes through to Android and comes back in the engine callback.
        AndroidSystemService.requestPermission("CAMERA", 7);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(7, new String[] {"android.permission.CAMERA"}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("AndroidSystemService.onRequestPermissionsResultCallback(7, true)",
                log.await("AndroidSystemService.onRequestPermissionsResultCallback", 1000));

        AndroidSystemService.openAppSettings();
        // Answers with the request code of the settings screen it just started.
        activity.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, 0, null);
        assertNotNull(log.await("AndroidSystemService.onOpenAppSettingsCallback()", 1000));

        AndroidSystemService.showMessage("Saved", "Your progress is saved", "OK", 42);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing the positive button reports true together with the message id 42.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("AndroidSystemService.onMessageCallBack(true, 42)", log.await("AndroidSystemService.onMessageCallBack", 1000));

        NativeTextResult text = AndroidSystemService.makeNativeTextBitmap("Level 5", 24, 1, 1, 1, 1, 0, 0, 0, 0);
        assertTrue(text.sizeX > 0 && text.sizeY > 0);
        // Four bytes per pixel, e.g. a 100 × 30 bitmap needs 12000 bytes.
        assertEquals(text.sizeX * text.sizeY * 4, text.data.length);

        File shot = new File(activity.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            out.write(new byte[] {1, 2, 3});
        }
        Intent send = new Intent("android.intent.action.SEND").setType("image/png");
        // Registers a handler for image/png SEND intents, so the package manager resolves one for
        // the share.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, new android.content.pm.ResolveInfo());
        AndroidSystemService.shareImage("Share", "image/png", shot.getPath(), "", "My island");
        // The started intent is a chooser; the SEND intent is inside EXTRA_INTENT.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is served through a content provider under files/, and reading it back gives
        // the 3 bytes written above.
        assertEquals("content://com.elravo.gplay.island2.provider/files/shot.png", stream.toString());
        assertEquals(3, activity.getContentResolver().openInputStream(stream).readAllBytes().length);

        // A video plays over the paused engine view; its end reaches the engine.
        File clip = new File(activity.getFilesDir(), "clip.mp4");
        // Gives the clip a 500 ms duration so it can end under the looper.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        AndroidSystemService.playVideo(clip.getPath(), 9);
        idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        VideoView video = (VideoView) content.getChildAt(content.getChildCount() - 1);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(video)).getFakeSurfaceHolder();
        // Robolectric's fake holder never creates the surface itself, so every registered callback
        // is called by hand.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        // Up to 20 rounds of 100 ms looper time plus a 50 ms sleep, stopping once the completion
        // call appears.
        for (int i = 0; i < 20 && log.calls().stream().noneMatch(c -> c.startsWith("AndroidSystemService.onVideoCompleted")); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals("AndroidSystemService.onVideoCompleted(9)", log.await("AndroidSystemService.onVideoCompleted", 1000));
    }

    @Test
    @SuppressWarnings("removal")
    public void aRecreatedActivityEndsTheProcess() throws Exception {
        // Takes the first activity all the way to destroy, so the next create is a recreation.
        create(null).start().resume().visible().pause().stop().destroy();
        // the process's exit is refused here, so the test sees it asked for
        System.setSecurityManager(new SecurityManager() {
            // The empty override permits everything else, including removing this manager
            // afterwards.
            @Override public void checkPermission(java.security.Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            create(null);
            // Reached only if the recreated activity did not ask to exit.
            org.junit.Assert.fail("the recreated activity went on");
        } catch (SecurityException e) {
            // Exit status 0 is expected.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restores the default manager, so later tests can exit normally.
            System.setSecurityManager(null);
        }
    }
}
