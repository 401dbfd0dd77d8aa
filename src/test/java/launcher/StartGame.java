package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.garsanex.android.xgen.XGenMainActivity;
import com.jalnolix.gsservices.GameServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import standin.StandinServer;

/**
 * README's start command (not one of the tests): the host's part only. Android (Robolectric)
 * creates XGenAndroidApplication, then takes XGenMainActivity through create, start, resume and
 * visible, runs the main looper a while, then pauses, stops and destroys it. The engine stand-in
 * prints each native call it receives. The SDK's servers are the stand-in server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The device can play the intro clip: its decoder reports two seconds of video.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                Uri.parse("android.resource://" + app.getPackageName() + "/raw/logo_splash")),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        try (StandinServer server = new StandinServer()) {
            ActivityController<XGenMainActivity> game = Robolectric.buildActivity(XGenMainActivity.class).create();
            GameServices.setServerUrl(server.url("main"));
            GameServices.setFallbackUrl(server.url("fallback"));
            game.start().resume().visible();
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            game.pause().stop().destroy();
            Thread.sleep(500);
        }
    }
}
