/*
 * Tests GSInhouseActivity and VideoCache directly, outside the ad flow. screen() writes a
 * meta.json into the cache directory and launches the activity with mode, video, meta and
 * final-page extras, so each case controls what the screen reads. The cache tests fill
 * VideoCache's fields by hand. Outcomes are read from the activity's result code and intent, or
 * from files in the app's cache directory.
 */
package com.jalnolix.gsads.mediators.gs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.jalnolix.gsads.AdLoadCallback;
import com.jalnolix.gsservices.settings.AdsSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules the in-house job rests on: the screen's results, the cache's validity, its path checks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InhouseAdsTest {
    /**
     * Created with each test instance, so every test gets its own activity.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The meta text is written as given and need not be JSON; one case passes "no meta".
     */
    GSInhouseActivity screen(int mode, String meta) throws Exception {
        File metaFile = new File(activity.getCacheDir(), "meta.json");
        try (FileOutputStream out = new FileOutputStream(metaFile)) {
            out.write(meta.getBytes());
        }
        return Robolectric.buildActivity(GSInhouseActivity.class, new Intent(activity, GSInhouseActivity.class)
                .putExtra("gs_ad_mode", mode).putExtra("gs_video_url", activity.getCacheDir() + "/v.mp4")
                .putExtra("gs_meta_url", metaFile.getPath()).putExtra("gs_final_url", "file:///index.html")).setup().get();
    }

    @Test
    public void screenResults() throws Exception {
        // Back skips the video only after meta.json's skip seconds
        GSInhouseActivity screen = screen(0, "{\"skip\":5}");
        // At position 0, five seconds before the skip time, the back press is ignored.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        // Seeking to 5000 ms reaches the 5 s skip threshold, so the second back press finishes
        // with RESULT_CANCELED.
        screen.video.seekTo(5000);
        screen.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        // a video that can't play ends the show as failed
        screen = screen(0, "no meta");
        // Calling the video's error listener directly simulates a playback error, and the screen
        // answers RESULT_FIRST_USER.
        shadowOf(screen.video).getOnErrorListener().onError(null, 1, 0);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(screen).getResultCode());
        // a web ad closed before its page loaded gives no reward
        screen = screen(2, "");
        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // give_reward is read with a default of -1, so the extra must be present and equal to 0.
        assertEquals(0, shadowOf(screen).getResultIntent().getIntExtra("give_reward", -1));
    }

    @Test
    public void cacheIsValidOnlyWhileFreshWithBothFiles() throws Exception {
        // Passing null leaves context unset, so it is assigned next, and the test fills cacheJson
        // and the timestamp itself instead of loading them.
        VideoCache cache = new VideoCache(null);
        cache.context = activity;
        cache.cacheJson = "{\"final_id\":\"f\",\"video_id\":\"v\"}";
        cache.cacheTimestamp = Calendar.getInstance().getTimeInMillis();
        // final_id f maps to f.zip and video_id v to v.mp4 in the cache directory. With only the
        // zip present the cache is not valid.
        new File(activity.getCacheDir(), "f.zip").createNewFile();
        assertFalse(cache.isCacheValid());
        new File(activity.getCacheDir(), "v.mp4").createNewFile();
        assertTrue(cache.isCacheValid());
        // maxGsCacheTime is in seconds, so one second past it is subtracted in milliseconds, which
        // makes the entry just stale.
        cache.cacheTimestamp -= (AdsSettings.maxGsCacheTime + 1) * 1000;
        assertFalse(cache.isCacheValid());
    }

    @Test
    public void assetIdsAndZipEntriesStayInsideTheCache() throws Exception {
        VideoCache cache = new VideoCache(null);
        cache.context = activity;
        // An id containing ../ would put the asset outside the cache directory, so downloadAssets
        // must fail with Invalid asset id and never report loaded.
        cache.finalId = "../f";
        cache.videoId = "v";
        // A one-element array lets the anonymous callback store a result that the test reads after
        // the call.
        String[] error = new String[1];
        cache.downloadAssets(new AdLoadCallback() {
            @Override public void onLoaded() { error[0] = "loaded"; }
            @Override public void onFailed(String e) { error[0] = e; }
        });
        assertEquals("Invalid asset id", error[0]);

        File zip = new File(activity.getCacheDir(), "f.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // An entry named ../evil.html would unpack one level above the f/ target, straight
            // into the cache directory.
            out.putNextEntry(new ZipEntry("../evil.html"));
            out.write(1);
        }
        assertThrows(IOException.class, () -> cache.unzip(zip.getPath(), activity.getCacheDir() + "/f/"));
        // Nothing may be written before the error is thrown, so the escaped path must not exist.
        assertFalse(new File(activity.getCacheDir(), "evil.html").exists());
    }
}
