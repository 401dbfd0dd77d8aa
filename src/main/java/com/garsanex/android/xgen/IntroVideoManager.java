/*
 * Plays a bundled intro video over the whole activity and reports once, through Listener, when the
 * intro should end. addVideoView adds a PlayerView to the content and builds an ExoPlayer for the
 * raw resource logo_splash, then starts it. A tap, the end of playback or a setup failure each
 * lead to finishIntro, and the finished flag lets only the first of these through. Set the
 * listener before addVideoView, because a setup failure calls finishIntro immediately.
 * releasePlayerAndView tears down the view and player and also marks the intro finished, so later
 * taps or end events stay silent.
 */
package com.garsanex.android.xgen;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

public class IntroVideoManager {
    /**
     * Caps in milliseconds given to the player builder for how long release and surface detach may
     * wait.
     */
    private static final long RELEASE_TIMEOUT_MS = 300;
    private static final long DETACH_SURFACE_TIMEOUT_MS = 300;
    private PlayerView playerView = null;
    private ExoPlayer player = null;
    private Listener listener = null;
    private boolean finished = false;

    /**
     * Detaches the player from the view before removing the view. The player field is cleared
     * before stop and release, so it is already null if either call throws; any failure is logged
     * and not rethrown.
     */
    public void releasePlayerAndView() {
        finished = true;
        try {
            if(playerView != null)
            {
                playerView.setPlayer(null);
                ViewGroup parent = (ViewGroup) playerView.getParent();
                if (parent != null) {
                    parent.removeView(playerView);
                }

                playerView = null;
            }

            if(player != null){
                ExoPlayer currentPlayer = player;
                player = null;
                currentPlayer.stop();
                currentPlayer.release();
            }
        } catch (Exception e) {
            Log.e("XGEN", "IntroVideoManager: release failed", e);
        }
    }

    public void addVideoView(AppCompatActivity activity){
        playerView = new PlayerView(activity);
        activity.addContentView(playerView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));

        playerView.setUseController(false);
        playerView.setResizeMode(4);
        playerView.setOnClickListener(v->finishIntro());

        try {
            player = new ExoPlayer.Builder(activity).setReleaseTimeoutMs(RELEASE_TIMEOUT_MS).setDetachSurfaceTimeoutMs(DETACH_SURFACE_TIMEOUT_MS).build();
            playerView.setPlayer(player);

            Uri sourceUri = Uri.parse("android.resource://" + activity.getPackageName() + "/raw/logo_splash");

            MediaItem mediaItem = MediaItem.fromUri(sourceUri);
            player.setMediaItem(mediaItem);
            player.setPlayWhenReady(true);
            player.prepare();
            // Falls back to 0.1 when the preference is absent; a stored 0.5 becomes volume 0.5f.
            float volume = (float) AndroidSystemService.getDoublePreference("introVideoVolume", 0.1);
            player.setVolume(volume);

            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    // 4: playback ended
                    if (state == 4) {
                        // Posted to the main looper, so finishIntro runs in a later message after
                        // this callback has returned.
                        finishIntroAsync();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            finishIntro();
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The first caller wins; later taps, end events or failures return here without notifying the
     * listener again.
     */
    private void finishIntro() {
        if (finished) return;
        finished = true;

        if (listener != null) {
            listener.onPlayerRelease();
        }
    }

    private void finishIntroAsync() {
        mainHandler.post(this::finishIntro);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onPlayerRelease();
    }
}
