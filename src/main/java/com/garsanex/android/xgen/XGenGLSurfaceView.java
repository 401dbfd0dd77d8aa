/*
 * Engine view built on GLSurfaceView: it sets up an OpenGL ES 2 context with a custom config
 * chooser and an XGenGLRenderer, passes touch, generic-motion and key input to the engine, and
 * reports window insets through SafeAreaUtils. Frame-rate calls go to the renderer.
 * drainEngineLooperBlocking queues a drain of the engine looper onto the GL thread and waits for
 * it with a bounded timeout. A three-state flag cancels a drain that has not started by the
 * deadline, so it does not run late.
 */
package com.garsanex.android.xgen;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class XGenGLSurfaceView extends GLSurfaceView implements XGenSurfaceView
{
    private XGenGLRenderer renderer = null;

    /**
     * States for drainEngineLooperBlocking: the queued task and the waiting caller both try to
     * move the state out of PENDING with compareAndSet, so only one of them decides whether the
     * drain runs.
     */
    private static final int DRAIN_PENDING = 0;
    private static final int DRAIN_RUNNING = 1;
    private static final int DRAIN_ABANDONED = 2;

    private XGenEngineStarter engine;
    private Activity activity;

    public XGenGLSurfaceView(Activity activity, XGenEngineStarter engine)
    {
        super(activity);

        this.engine = engine;
        this.activity = activity;

        // GLSurfaceView requires the EGL version and config chooser to be set before setRenderer
        // below, or it throws.
        this.setEGLContextClientVersion(2);
        this.setEGLConfigChooser(new XGenGLConfigChooser());

        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        // The view is its own key, touch and generic-motion listener, and the handlers below pass
        // the events to the engine.
        this.setOnKeyListener(this);
        this.setOnTouchListener(this);
        this.setOnGenericMotionListener(this);
        this.setPreserveEGLContextOnPause(true);

        this.renderer = new XGenGLRenderer(activity);
        this.setRenderer(this.renderer);

        this.setFitsSystemWindows(true);

        Log.d("XGEN", "Android OpenGL surface view created");
    }

    @Override
    public boolean drainEngineLooperBlocking(long timeoutMs)
    {
        final AtomicInteger state = new AtomicInteger(DRAIN_PENDING);
        final CountDownLatch latch = new CountDownLatch(1);
        // The task runs on the GL thread and drains only if it wins the PENDING to RUNNING
        // transition, so a caller that has already given up sees no late drain.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (!state.compareAndSet(DRAIN_PENDING, DRAIN_RUNNING)) {
                    return;
                }
                try {
                    XGenEngineStarter.drainEngineLooper();
                } finally {
                    // Counted down in finally so the waiting caller is released even if the drain
                    // throws.
                    latch.countDown();
                }
            }
        });
        try {
            if (latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                return true;
            }
            // The first wait expired; if the task has not started yet, marking it ABANDONED makes
            // it return at once when it finally runs.
            if (state.compareAndSet(DRAIN_PENDING, DRAIN_ABANDONED)) {
                Log.w("XGEN", "drainEngineLooperBlocking: timed out before the drain started, abandoned (save proceeds undrained)");
                return false;
            }
            // The compareAndSet failed, so the drain is running; it gets one more timeoutMs, so
            // the total wait is at most twice timeoutMs (1000 ms for 500).
            if (latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                return true;
            }
            Log.e("XGEN", "drainEngineLooperBlocking: drain still running after the grace period, the inline save may race it");
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; state stays PENDING here, so the queued
            // task can still drain later.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        if(this.engine == null)
            return false;

        return this.engine.onTouch(view, event);
    }

    @Override
    public boolean onGenericMotion(View view, MotionEvent event)
    {
        if(this.engine == null)
            return false;

        return this.engine.onGenericMotion(view, event);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event)
    {
        if(this.engine == null)
            return false;

        // Volume keys return false so the system still changes the volume.
        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            return false;

        return XGenEngineStarter.onKey(view, keyCode, event);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets)
    {
        super.onApplyWindowInsets(insets);

        String logPrefix = "XGenGLSurfaceView::";
        // The safe area is recomputed from the current configuration each time insets are applied;
        // the insets are returned unchanged.
        SafeAreaUtils.dispatchWindowInsets(activity, engine, getResources().getConfiguration(), logPrefix);

        return insets;
    }

    @Override
    public void setFrameRate(int fps)
    {
        this.renderer.setFrameRate(fps);
    }

    @Override
    public void resetFrameRate()
    {
        this.renderer.resetFrameRate();
    }
}
