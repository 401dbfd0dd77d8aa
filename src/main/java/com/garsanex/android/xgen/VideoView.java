/*
 * Plays video from either a URI or a file descriptor on a SurfaceView, through a MediaPlayer that
 * is created, prepared, started, paused and released by tasks on a background HandlerThread.
 * Client callbacks and surface resizing are posted back to the thread that built the view.
 * Playback opens once both a source and a surface holder exist: setting a source and
 * surfaceCreated each call openVideo, which posts creation of a fresh player. Player, prepared
 * flag, pending-start flag and sizes are shared across threads under the view's monitor, and each
 * posted task re-enters synchronized on the view. A start() before preparation only records a
 * request, which onPrepared or surfaceChanged carries out once video and surface sizes agree.
 */
package com.garsanex.android.xgen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileDescriptor;
import java.io.IOException;

public class VideoView extends SurfaceView 
{
    /**
     * Used for the data source, the pause broadcast and the error dialog.
     */
    private Context mContext;
    
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; openVideo returns early while this is
     * null.
     */
    private SurfaceHolder mSurfaceHolder = null;
    /**
     * Bound to the looper of the constructing thread, so client listeners and setFixedSize run
     * there rather than on the player thread.
     */
    private Handler mOriginalThreadHandler;
    /**
     * Created and released only inside tasks on the player thread, while holding the view's lock.
     */
    private MediaPlayer mMediaPlayer = null;
    /**
     * Taken from the prepared player; zero until then, which makes onMeasure fall back to the
     * measure-spec sizes.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Last size reported by surfaceChanged, compared with the video size to decide when to start.
     */
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private Uri mUri;
    /**
     * At most one of mUri and mFd is set; each setter clears the other.
     */
    private FileDescriptor mFd;
    /**
     * Records a start() that arrived before the player was prepared.
     */
    private boolean mStartWhenPrepared;
    private boolean mIsPrepared;
    /**
     * Kept in the range 0 to 1 by setAudioVolume and applied to the player only when it finishes
     * preparing.
     */
    private float mVolume = 1.0f;

    private OnPreparedListener mOnPreparedListener;
    
    /**
     * Posts to the player thread; every player call except those made from player callbacks goes
     * through here.
     */
    private Handler mMediaPlayerHandler;
    private HandlerThread mMediaPlayerHandlerThread;
    
    public VideoView(Context context) 
    {
        super(context);
        initialize(context);
    }

    public VideoView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize(context);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        Log.i("@@@@", "onMeasure");
        // getDefaultSize returns the video size when the spec is UNSPECIFIED and the spec size for
        // AT_MOST or EXACTLY.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mVideoWidth > 0 && mVideoHeight > 0) 
        {
            // Compares the two aspect ratios by cross-multiplying, so no division happens before a
            // branch is chosen.
            if (mVideoWidth * height  > width * mVideoHeight) 
            {
                Log.i("@@@", "image too tall, correcting");
                // Example: video 1920x1080 in 1000x1000 gives 1920000 > 1080000, so height becomes
                // 1000*1080/1920 = 562 with integer division.
                height = width * mVideoHeight / mVideoWidth;
            } 
            else if (mVideoWidth * height  < width * mVideoHeight) 
            {
                Log.i("@@@", "image too wide, correcting");
                // Example: video 640x480 in 1000x600 gives 384000 < 480000, so width becomes
                // 600*640/480 = 800.
                width = height * mVideoWidth / mVideoHeight;
            } 
            else 
            {
                Log.i("@@@", "aspect ratio is correct: " + width+"/"+height+"="+mVideoWidth+"/"+mVideoHeight);
            }
        }
        Log.i("@@@@@@@@@@", "setting size: " + width + 'x' + height);
        setMeasuredDimension(width, height);
    }
    
    /**
     * The player handler is created before the surface callback is registered, because surface
     * callbacks reach openVideo, which posts to that handler.
     */
    private void initialize(Context context)
    {
        mContext = context;
        // A Handler built with no looper argument binds to the current thread's looper, so the
        // view must be constructed on a looper thread.
        mOriginalThreadHandler = new Handler();
        initMediaPlayerHandler();
        initVideoView();
    }
    
    private void initMediaPlayerHandler() 
    {
        mMediaPlayerHandlerThread = new HandlerThread("MediaPlayerThread");
        mMediaPlayerHandlerThread.start(); 
        mMediaPlayerHandler = new Handler(mMediaPlayerHandlerThread.getLooper());
    }

    @Override
    protected void onAttachedToWindow()
    {
        // Detaching quits the player thread, so a view attached again gets a new one.
        if (mMediaPlayerHandlerThread == null)
            initMediaPlayerHandler();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Queued after any stop posted when the surface went away, so the player is released
        // before the thread quits.
        final HandlerThread thread = mMediaPlayerHandlerThread;
        // Clearing the field lets onAttachedToWindow know a new thread is needed; the local copy
        // keeps the thread for the quit below.
        mMediaPlayerHandlerThread = null;
        mMediaPlayerHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (VideoView.this)
                {
                    _stopPlayback();
                }
                // quit() drops any tasks still queued behind this one.
                thread.quit();
            }
        });
    }

    private void initVideoView() 
    {
        mVideoWidth = 0;
        mVideoHeight = 0;
        // Surface creation opens the video and surface destruction stops it, through mSHCallback.
        getHolder().addCallback(mSHCallback);
        // Push buffers were needed for MediaPlayer output on older platform versions; later
        // versions set the type automatically.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }
    
    public void setVideoPath(String path)
    {
        // The string is parsed as a URI, so a bare file path becomes a URI without a scheme.
        setVideoURI(Uri.parse(path));
    }

    /**
     * Resets the prepared flag and any pending start; if no surface exists yet, openVideo returns
     * and surfaceCreated opens the video later.
     */
    public synchronized void setVideoURI(Uri uri)
    {
        mUri = uri;
        mFd = null;
        mStartWhenPrepared = false;
        mIsPrepared = false;
        openVideo();
        requestLayout();
        invalidate();
    }

    public synchronized void setVideoFD(FileDescriptor fd)
    {
        mFd = fd;
        mUri = null;
        mStartWhenPrepared = false;
        mIsPrepared = false;
        openVideo();
        requestLayout();
        invalidate();
    }
    
    /**
     * Must run on the player thread with the lock held. Does nothing without a player; a failed
     * stop is ignored so release still happens, after which the player is null and unprepared.
     */
    private void _stopPlayback()
    {
        try 
        {
            if (mMediaPlayer != null) 
            {
                try
                {
                    if (mMediaPlayer.isPlaying()) 
                        mMediaPlayer.stop();
                }
                catch (Exception ex)
                {
                }
                mMediaPlayer.release();
                mMediaPlayer = null;
                mIsPrepared = false;
            }
        } 
        catch (Exception ex) 
        {
            
        }
    }    
    
    public void stopPlayback()
    {
        // Asynchronous: the player is released after this returns, once the task runs.
        mMediaPlayerHandler.post(new Runnable()
        {
            @Override
            public void run() 
            {
                synchronized (VideoView.this) 
                {
                    _stopPlayback();
                }
            }            
        });
    }

    public synchronized void setAudioVolume(float volume)
    {
        // Example: 1.5 becomes 1.0 and -0.2 becomes 0.0.
        mVolume = volume;
        if (mVolume > 1.0f)
        	mVolume = 1.0f;
        if (mVolume < 0.0f)
        	mVolume = 0.0f;
    }

    private synchronized void openVideo()
    {
        if ( ((mUri == null) && (mFd == null)) || (mSurfaceHolder == null))
        {
            return;
        }

        //
        // pause music player  
        // 
        Intent i = new Intent("com.android.music.musicservicecommand");
        // Asks any music service that listens for this action to pause before the video opens.
        i.putExtra("command", "pause");
        mContext.sendBroadcast(i);
        
        mMediaPlayerHandler.post(new Runnable() 
        {
            @Override
            public void run() 
            {
                synchronized (VideoView.this) 
                {
                    try 
                    {
                       // Releases any earlier player first, so at most one player exists.
                       _stopPlayback();
                       
                        mMediaPlayer = new MediaPlayer();
                        mMediaPlayer.setOnPreparedListener(mPreparedListener);
                        // Set here as well because _stopPlayback clears the flag only when a
                        // player existed.
                        mIsPrepared = false;
                        mMediaPlayer.setOnCompletionListener(mCompletionListener);
                        mMediaPlayer.setOnErrorListener(mErrorListener);
                        // Reads the source when the task runs, so the source set most recently
                        // before then is used.
                        if (mUri != null) 
                            mMediaPlayer.setDataSource(mContext, mUri);
                        else if (mFd != null) 
                            mMediaPlayer.setDataSource(mFd);

                        // Checked again because the surface may have been destroyed between
                        // posting and running this task.
                        if (mSurfaceHolder != null) 
                            mMediaPlayer.setDisplay(mSurfaceHolder);

                      mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mMediaPlayer.setScreenOnWhilePlaying(true);
                        // Returns at once; mPreparedListener runs when preparation finishes. A
                        // failure before this is only logged and leaves an unprepared player.
                        mMediaPlayer.prepareAsync();
                    } 
                    catch (IOException ex) 
                    {
                        // For a file descriptor source mUri is null, so the log names no content.
                        Log.w("VideoView", "Unable to open content: " + mUri, ex);
                    } 
                    catch (IllegalArgumentException ex) 
                    {
                        Log.w("VideoView", "Unable to open content: " + mUri, ex);
                    }
                    catch (Exception ex) 
                    {   
                        Log.w("VideoView", "Unable to open content: " + mUri, ex);
                    
                    }
                }  
            }
        });
    }

    /**
     * MediaPlayer delivers events on the looper of the thread that created it, here the player
     * thread, so this runs there and hands client work to the original thread.
     */
    MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() 
    {
        public void onPrepared(MediaPlayer mp) 
        {
            synchronized (VideoView.this) 
            {
                mIsPrepared = true;
                if (mMediaPlayer != null && mOnPreparedListener != null) 
                {
                    // Notifies the client on the original thread; the prepared flag is already
                    // set, so a start() made from this callback takes effect immediately.
                    mOriginalThreadHandler.post(new Runnable() 
                    {
                        @Override
                        public void run()
                        {
                            mOnPreparedListener.onPrepared();
                        }
                    });
                }
                
                // Ignore setting the volume on Xiaomi devices
                if (Build.MANUFACTURER.toLowerCase().equals("xiaomi"))
                    Log.d("VideoView", "skip setting media player volume on Xiaomi devices");
                else
                {
                    // Skipped when the lower-cased manufacturer string matches the one tested
                    // above; otherwise the same volume goes to both channels.
                    mp.setVolume(mVolume, mVolume);
                    Log.d("VideoView", "set media player volume " + mVolume);
                }
                
                mVideoWidth = mp.getVideoWidth();
                mVideoHeight = mp.getVideoHeight();

                if (mVideoWidth != 0 && mVideoHeight != 0) 
                {
                    mOriginalThreadHandler.post(new Runnable() 
                    {
                        @Override
                        public void run()
                        {
                            // Runs on the original thread; resizing the surface produces a
                            // surfaceChanged with the video size, which starts a requested
                            // playback. Example: video 640x360 on a 1080x1920 surface leads to
                            // surfaceChanged(640, 360).
                            getHolder().setFixedSize(mVideoWidth, mVideoHeight);
                        }
                    });
                    // If the surface already has the video size, no surfaceChanged follows, so the
                    // start must happen here.
                    if (mSurfaceWidth == mVideoWidth && mSurfaceHeight == mVideoHeight) 
                    {
                        // We didn't actually change the size (it was already at the size
                        // we need), so we won't get a "surface changed" callback, so
                        // start the video here instead of in the callback.
                        if (mStartWhenPrepared) 
                        {
                            mMediaPlayer.start();
                        }
                    }
                } 
                else 
                {
                    Log.d("VideoView", "Couldn't get video size after prepare(): " + mVideoWidth + '/' + mVideoHeight);
                    // With no video size, as for audio-only content, there is no resize to wait
                    // for, so a requested start happens at once.
                    if (mStartWhenPrepared)
                    {
                        mMediaPlayer.start();
                    }
                }
            }
        }
    };

    public interface OnPreparedListener
    {
        /**
         * Called when the media
         * file is ready for playback.
         *
         */
        void onPrepared();
    }
    
    /**
     * The listener runs on the original thread after each prepare in which a player exists.
     */
    public synchronized void setOnPreparedListener(OnPreparedListener listener)
    {
        mOnPreparedListener = listener;
    }
    
    public interface OnCompletionListener
    {
        /**
         * Called when the end of a media
         * file is reached in playback.
         *
         */
        void onCompletion();
    }

    private OnCompletionListener mOnCompletionListener;
    
    public synchronized void setOnCompletionListener(OnCompletionListener listener)
    {
        mOnCompletionListener = listener;
    }
    
    public interface OnErrorListener
    {
        /**
         * Called to indicate an error.
         *
         * @param errorType The error type
         * @param arg1 Additional error info
         *
         */
        void onError(int errorType, int arg1);
    }

    private OnErrorListener mOnErrorListener;
    
    public synchronized void setOnErrorListener(OnErrorListener listener)
    {
      mOnErrorListener = listener;      
    }

    private MediaPlayer.OnCompletionListener mCompletionListener =
        new MediaPlayer.OnCompletionListener() 
        {
        public void onCompletion(MediaPlayer mp) 
        {
            synchronized (VideoView.this) 
            {
                if (mOnCompletionListener != null) 
                {
                    // Captured under the lock so a later setter call does not change which
                    // listener the posted task calls.
                    final OnCompletionListener onCompletionListener = mOnCompletionListener;
                    mOriginalThreadHandler.post(new Runnable() 
                    {
                        @Override
                        public void run()
                        {
                            onCompletionListener.onCompletion();
                        }
                    });
                }
            }
        }
    };

    private MediaPlayer.OnErrorListener mErrorListener =
        new MediaPlayer.OnErrorListener() 
        {
        // Returning true in every path means MediaPlayer does not go on to call the completion
        // listener itself.
        public boolean onError(MediaPlayer mp, final int frameworkErr, final int implErr) 
        {
            Log.d("VideoView", "Error: " + frameworkErr + "," + implErr);
            synchronized (VideoView.this) 
            {
                // With a client listener, the error goes only to it on the original thread and no
                // dialog is shown.
                if (mOnErrorListener != null) 
                {
                    final OnErrorListener what = mOnErrorListener;
                    mOriginalThreadHandler.post(new Runnable() 
                    {
                        @Override
                        public void run()
                        {
                            what.onError(frameworkErr, implErr);
                        }
                    });
                    return true;
                }

                // A dialog needs a window, so a detached view only logs the error.
                if (getWindowToken() != null) 
                {
                    mContext.getResources();

                    new AlertDialog.Builder(mContext)
                        .setTitle("Error")
                        .setMessage("There is an unknown error")
                        .setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                // Pressing Ok reports the error to the client as a completion, on
                                // the original thread.
                                public void onClick(DialogInterface dialog, int whichButton) 
                                {
                                    synchronized (VideoView.this) 
                                    {
                                        if (mOnCompletionListener != null) 
                                        {
                                            final OnCompletionListener onCompletionListener = mOnCompletionListener;
                                            mOriginalThreadHandler.post(new Runnable() 
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    onCompletionListener.onCompletion();
                                                }
                                            });
                                        }
                                    }
                                }
                        })
                        .setCancelable(false)
                    .show();
                }
            }
            
            return true;
        }
    };

    SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() 
    {
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) 
        {
            synchronized (VideoView.this) 
            {
                mSurfaceWidth = w;
                mSurfaceHeight = h;
                // Starts only when the player is prepared, a start was requested and the new
                // surface size equals the video size.
                if (mIsPrepared && mStartWhenPrepared &&
                    mVideoWidth == w && mVideoHeight == h) 
                {
                    mMediaPlayerHandler.post(new Runnable() 
                    {
                        @Override
                        public void run() 
                        {
                            synchronized (VideoView.this) 
                            {
                                mMediaPlayer.start(); 
                            }
                        }
                    });
                }
            }
        }

        public void surfaceCreated(SurfaceHolder holder) 
        {
            synchronized (VideoView.this) 
            {
                // openVideo is also synchronized; the lock is reentrant, so calling it while
                // holding the view's lock is fine.
                mSurfaceHolder = holder;
                openVideo();
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder)
        {
            synchronized (VideoView.this) 
            {
                mSurfaceHolder = null;
                // Only posts the release; the player is released later on the player thread.
                stopPlayback();
            }
        }
    };
    
    /**
     * Start playing the video.
     */
    public synchronized void start()
    {
        // When ready, clears the request and posts the start; otherwise only records the request
        // for onPrepared or surfaceChanged.
        if (mMediaPlayer != null && mIsPrepared) 
        {
            mStartWhenPrepared = false;
            mMediaPlayerHandler.post(new Runnable() 
            {
                @Override
                public void run() 
                {
                    synchronized (VideoView.this) 
                    {
                        if (mMediaPlayer != null)
                            mMediaPlayer.start();
                    }
                }            
            });
        } 
        else 
            mStartWhenPrepared = true;        
    }

    /**
     * Pause the video.
     */
    public synchronized void pause()
    {
        if (mMediaPlayer != null && mIsPrepared) 
        {
            mMediaPlayerHandler.post(new Runnable() 
            {
                @Override
                public void run() {
                    synchronized (VideoView.this) 
                    {
                        // Checked again on the player thread because the player may have been
                        // released or stopped after posting.
                        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) 
                            mMediaPlayer.pause();
                    }
                }            
            });
        }
        // Cleared in both branches, so pausing also cancels a start that was waiting for
        // preparation.
        mStartWhenPrepared = false;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Returning false leaves touch events unconsumed, so they reach other handlers.
        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) 
    {
        return false;
    }
}
