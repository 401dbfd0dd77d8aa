/*
 * Engine view on a plain SurfaceView driven by an XGenRenderThread obtained from a static factory
 * instead of GLSurfaceView. It registers with the thread under a private owner token and gives the
 * thread each new surface with a generation number. When a surface goes away it fences the
 * release, waiting up to 200 ms for the thread to confirm. The paused and destroyed flags decide
 * whether rendering is enabled. onDestroy fences the live surface itself and records the outcome,
 * so a later surfaceDestroyed can retry an unconfirmed fence.
 */
package com.garsanex.android.xgen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Environment;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class XGenRenderSurfaceView extends SurfaceView implements SurfaceHolder.Callback2, XGenSurfaceView
{
    private static final String TAG = "XGEN";
    private static final String P = "XGenRSV-> ";

    /**
     * While this is false, the surface lifecycle stays at the platform default.
     */
    private static final boolean USE_SURFACE_FOLLOWS_ATTACHMENT = false;
    /**
     * Caps each wait on the calling thread, both surface fences and synchronous redraws.
     */
    private static final long SURFACE_FENCE_TIMEOUT_MS = 200;

    /**
     * Passed with every render-thread call to identify this view as its owner.
     */
    private final Object ownerToken = new Object();
    private final Activity activity;
    private final XGenEngineStarter engine;
    private final XGenRenderThread renderThread;
    /**
     * Starts true, so rendering stays disabled until onResume even if a surface arrives first.
     */
    private boolean paused = true;
    private boolean destroyed = false;
    private ActivityReceiver debugControl;
    /**
     * -1 means no live surface; set in surfaceCreated and cleared once the surface is fenced.
     */
    private long generation = -1;
    private long lastFencedGeneration = -1;
    private boolean lastFenceConfirmed = false;

    public XGenRenderSurfaceView(Activity activity, XGenEngineStarter engine)
    {
        super(activity);
        this.activity = activity;
        this.engine = engine;

        String[] searchPaths = bootSearchPaths(activity);

        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // density minus 0.5, clamped to [1, 4]: density 3.0 gives 2.5, density 1.0 gives 0.5 and
        // so 1, density 5.0 gives 4.5 and so 4.
        float contentScaleFactor = Math.min(4, Math.max(1, displayMetrics.density - 0.5f));
        Log.d(TAG, P + "density=" + displayMetrics.density + ", contentScaleFactor=" + contentScaleFactor);

        renderThread = XGenRenderThread.obtain(searchPaths, contentScaleFactor);
        renderThread.registerOwner(ownerToken, false);

        getHolder().addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnKeyListener(this);
        setOnTouchListener(this);
        setOnGenericMotionListener(this);
        setFitsSystemWindows(true);
        if (USE_SURFACE_FOLLOWS_ATTACHMENT && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        {
            applySurfaceFollowsAttachment();
        }
        ActivityReceiver.getReceiver(activity);

        Log.d(TAG, P + "Android OpenGL render view created");
    }

    /** The paths the engine searches for its data, handed to it at boot (also by XGenGLRenderer). */
    static String[] bootSearchPaths(Activity activity)
    {
        return new String[] {
                activity.getApplicationInfo().sourceDir,
                Environment.getExternalStorageDirectory().toString(),
                activity.getFilesDir().toString(),
                activity.getApplicationInfo().dataDir,
                activity.getApplicationInfo().nativeLibraryDir,
                activity.getApplicationInfo().publicSourceDir
        };
    }

    @TargetApi(android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private void applySurfaceFollowsAttachment()
    {
        // Reached only on API 34 and above.
        setSurfaceLifecycle(SURFACE_LIFECYCLE_FOLLOWS_ATTACHMENT);
        Log.d(TAG, P + "surface lifecycle follows attachment");
    }

    /**
     * Fences the render thread to release {@code gen}'s surface,
     * and records the outcome so a later surfaceDestroyed can tell
     * whether an unconfirmed release still has to be made.
     */
    private void fenceSurfaceRelease(long gen)
    {
        long start = SystemClock.uptimeMillis();
        CountDownLatch latch = new CountDownLatch(1);
        boolean submitted = renderThread.submitSurfaceGone(ownerToken, gen, latch);
        // If the thread did not accept the request, nothing is waiting, so the release counts as
        // confirmed.
        boolean confirmed = !submitted;
        if (submitted)
        {
            try
            {
                // An interrupt leaves confirmed false, so it is recorded as unconfirmed.
                confirmed = latch.await(SURFACE_FENCE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        // Recorded on every outcome, so surfaceDestroyed can tell whether a retry is needed.
        lastFencedGeneration = gen;
        lastFenceConfirmed = confirmed;

        long elapsed = SystemClock.uptimeMillis() - start;
        if (!confirmed)
        {
            Log.w(TAG, P + "surface release fence timed out, gen=" + gen + ", " + renderThread.describeFenceTimeout(elapsed));
        }
        else if (submitted)
        {
            Log.d(TAG, P + "surface released in " + elapsed + "ms, gen=" + gen);
        }
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets)
    {
        super.onApplyWindowInsets(insets);

        String logPrefix = "XGenRenderSurfaceView::";
        SafeAreaUtils.dispatchWindowInsets(activity, engine, getResources().getConfiguration(), logPrefix);

        return insets;
    }

    // --- SurfaceHolder.Callback ---

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // Each new surface gets a fresh generation from the thread's static counter, passed with
        // every later call for this surface.
        generation = XGenRenderThread.nextGeneration();
        Log.d(TAG, P + "surfaceCreated, gen=" + generation);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Covers a surfaceChanged that arrives with no current generation.
        if (generation < 0)
        {
            generation = XGenRenderThread.nextGeneration();
            Log.w(TAG, P + "surfaceChanged without surfaceCreated, gen=" + generation);
        }

        Log.d(TAG, P + "surfaceChanged " + width + "x" + height + ", format=" + format + ", gen=" + generation);

        renderThread.setSurface(ownerToken, generation, holder.getSurface(), width, height);
        // The surface is handed over on every change, but rendering is on only if resumed and not
        // destroyed, so a surface that arrives while paused waits for onResume.
        renderThread.setRenderEnabled(ownerToken, !paused && !destroyed);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        long gen = generation;
        // A negative generation means onDestroy has already fenced. Example: onDestroy fences gen
        // 5 and times out, leaving 5 and false, so this fences gen 5 again.
        if (gen < 0)
        {
            if (lastFencedGeneration >= 0 && !lastFenceConfirmed)
            {
                Log.d(TAG, P + "surfaceDestroyed after an unconfirmed onDestroy fence, fencing again");
                fenceSurfaceRelease(lastFencedGeneration);
            }
            return;
        }
        // Cleared before fencing, so a repeated callback takes the retry path and does not fence
        // twice.
        generation = -1;
        Log.d(TAG, P + "surfaceDestroyed, gen=" + gen);

        fenceSurfaceRelease(gen);
    }

    // --- SurfaceHolder.Callback2 ---

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder)
    {
        CountDownLatch latch = new CountDownLatch(1);
        boolean submitted = renderThread.submitRequestRedraw(ownerToken, generation, new Runnable() {
            @Override
            public void run() {
                latch.countDown();
            }
        });
        // If the thread did not accept the redraw, nothing will count the latch down, so this
        // returns without waiting.
        if (!submitted)
        {
            return;
        }
        try
        {
            if (!latch.await(SURFACE_FENCE_TIMEOUT_MS, TimeUnit.MILLISECONDS))
            {
                Log.w(TAG, P + "surfaceRedrawNeeded timed out");
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable drawingFinished)
    {
        // The platform's drawingFinished callback becomes the render thread's completion runnable.
        renderThread.submitRequestRedraw(ownerToken, generation, drawingFinished);
    }

    // --- Touch / Key / Motion ---

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        if (engine == null)
        {
            return false;
        }
        return engine.onTouch(view, event);
    }

    @Override
    public boolean onGenericMotion(View view, MotionEvent event)
    {
        if (engine == null)
        {
            return false;
        }
        return engine.onGenericMotion(view, event);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event)
    {
        if (engine == null)
        {
            return false;
        }
        // Volume keys return false so the system still changes the volume.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            return false;
        }
        return XGenEngineStarter.onKey(view, keyCode, event);
    }

    // --- XGenSurfaceView ---

    @Override
    public void setFrameRate(int fps)
    {
        // The frame rate is set on the render thread class as a whole, not for this view.
        XGenRenderThread.setFrameRateStatic(fps);
    }

    @Override
    public void resetFrameRate()
    {
        XGenRenderThread.resetFrameRateStatic();
    }

    @Override
    public boolean postLifecycleTask(Runnable task)
    {
        return renderThread.postLifecycleTask(task);
    }

    @Override
    public void onPause()
    {
        long start = SystemClock.uptimeMillis();
        // Pausing only stops rendering; the surface and its generation stay with the thread.
        paused = true;
        renderThread.setRenderEnabled(ownerToken, false);

        Log.d(TAG, P + "onPause returned in " + (SystemClock.uptimeMillis() - start) + "ms, maxFrameMs=" + renderThread.getMaxFrameMs());
    }

    @Override
    public void onResume()
    {
        // After onDestroy this does nothing, so rendering cannot be turned on again.
        if (destroyed)
        {
            return;
        }
        paused = false;
        renderThread.setRenderEnabled(ownerToken, true);
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        ActivityReceiver.setReceiver(activity, null);
        renderThread.setRenderEnabled(ownerToken, false);

        long gen = generation;
        // With a live surface, it is fenced now and generation cleared, so a later
        // surfaceDestroyed takes the retry path.
        if (gen >= 0)
        {
            generation = -1;
            Log.d(TAG, P + "onDestroy fencing gen=" + gen);
            fenceSurfaceRelease(gen);
        }
    }
}
