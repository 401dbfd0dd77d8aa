// Stand-in for media3's Player interface (an AAR here), outside code, with the members that the
// shell and the stand-in PlayerView call.
package androidx.media3.common;

import android.view.SurfaceView;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    void setMediaItem(MediaItem mediaItem);

    void prepare();

    void setPlayWhenReady(boolean playWhenReady);

    void setVolume(float volume);

    void addListener(Listener listener);

    void setVideoSurfaceView(SurfaceView surfaceView);

    void clearVideoSurfaceView(SurfaceView surfaceView);

    void stop();

    void release();

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {
        }
    }
}
