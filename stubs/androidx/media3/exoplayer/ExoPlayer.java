// Stand-in for media3's ExoPlayer (an AAR here), outside code: the player that its Builder makes
// hands on to the framework's MediaPlayer. Listeners hear the states idle, buffering, ready and
// ended on the thread that built the player; an error of the media brings it back to idle.
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface ExoPlayer extends Player {
    final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /** MediaPlayer releases synchronously, so there is no release to bound. */
        public Builder setReleaseTimeoutMs(long releaseTimeoutMs) {
            return this;
        }

        /** MediaPlayer detaches its surface synchronously, so there is no detach to bound. */
        public Builder setDetachSurfaceTimeoutMs(long detachSurfaceTimeoutMs) {
            return this;
        }

        public ExoPlayer build() {
            return new MediaPlayerBacked(context);
        }
    }

    final class MediaPlayerBacked implements ExoPlayer {
        private final Context context;
        private final MediaPlayer mediaPlayer = new MediaPlayer();
        private final List<Listener> listeners = new CopyOnWriteArrayList<>();
        private boolean playWhenReady;
        private boolean prepared;

        MediaPlayerBacked(Context context) {
            this.context = context;
            mediaPlayer.setOnPreparedListener(mp -> {
                prepared = true;
                setState(STATE_READY);
                if (playWhenReady) {
                    mediaPlayer.start();
                }
            });
            mediaPlayer.setOnCompletionListener(mp -> setState(STATE_ENDED));
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                prepared = false;
                setState(STATE_IDLE);
                return true;
            });
        }

        /**
         * Tells the listeners on every call, even when the state is unchanged (stop twice gives
         * idle twice), where ExoPlayer reports only changes.
         */
        private void setState(int state) {
            for (Listener listener : listeners) {
                listener.onPlaybackStateChanged(state);
            }
        }

        @Override
        public void setMediaItem(MediaItem mediaItem) {
            try {
                mediaPlayer.reset();
                prepared = false;
                // A URI that cannot be opened throws here at once, where ExoPlayer accepts it and
                // reports the failure later, during preparation.
                mediaPlayer.setDataSource(context, mediaItem.uri);
            } catch (IOException e) {
                throw new IllegalStateException("cannot open " + mediaItem.uri, e);
            }
        }

        @Override
        public void prepare() {
            setState(STATE_BUFFERING);
            mediaPlayer.prepareAsync();
        }

        @Override
        public void setPlayWhenReady(boolean playWhenReady) {
            this.playWhenReady = playWhenReady;
            if (prepared && playWhenReady) {
                mediaPlayer.start();
            } else if (prepared) {
                mediaPlayer.pause();
            }
        }

        @Override
        public void setVolume(float volume) {
            mediaPlayer.setVolume(volume, volume);
        }

        @Override
        public void addListener(Listener listener) {
            listeners.add(listener);
        }

        @Override
        public void setVideoSurfaceView(SurfaceView surfaceView) {
            mediaPlayer.setDisplay(surfaceView.getHolder());
        }

        @Override
        public void clearVideoSurfaceView(SurfaceView surfaceView) {
            // Clears the display whatever view is passed, where ExoPlayer clears it only when that
            // view is the one now set.
            mediaPlayer.setDisplay(null);
        }

        @Override
        public void stop() {
            if (prepared) {
                mediaPlayer.stop();
                prepared = false;
            }
            setState(STATE_IDLE);
        }

        @Override
        public void release() {
            listeners.clear();
            mediaPlayer.release();
        }
    }
}
