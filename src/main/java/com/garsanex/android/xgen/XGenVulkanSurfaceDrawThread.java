/*
 * Runs a high-priority thread that starts the native Vulkan renderer, draws frames in a loop and
 * tears the renderer down when stopped. The UI thread drives it through requestStart, setPause,
 * surfaceRebuild, surfaceDestroyed and requestStop. These talk to the loop through atomic flags
 * and three locks: lock guards the surface and size, startLock carries the start handshake, and
 * pauseLock carries pause and resume. requestStart must come first, since setPause does nothing
 * until the loop has reported itself active.
 */
package com.garsanex.android.xgen;

import android.app.Activity;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class XGenVulkanSurfaceDrawThread extends Thread {
    private Activity activity = null;
    
    // state flags shared between the UI thread and the draw thread
    private final AtomicBoolean threadIsActive = new AtomicBoolean(false);
    private final AtomicBoolean runFlag = new AtomicBoolean(false);
    private final AtomicBoolean pauseFlag = new AtomicBoolean(false);
    private final AtomicBoolean pauseSuccess = new AtomicBoolean(false);
    /**
     * Set by surfaceRebuild and cleared by the loop only after rebuildVulkan has run on a valid
     * surface.
     */
    private final AtomicBoolean needRebuildSurface = new AtomicBoolean(false);
    /**
     * Works as a token for the surface: whoever swaps it from true to false may use it, the loop
     * while drawing one frame and surfaceDestroyed while deleting it, so the two never overlap.
     */
    private final AtomicBoolean renderAvailable = new AtomicBoolean(false);

    private final float frameRate = 1/60.0f;

    public native void initVulkan(Object surface, int width, int height);
    public native void initVulkanXGenMain(String []parameters, Object surface, int width, int height);
    public native void deleteSurfaceVulkan();
    public native void completeWorkVulkan();
    public native void destroyVulkan();
    public native void rebuildVulkan(Object surface, int width, int height);
    public native void reshapeVulkan(int width, int height);
    public native void displayVulkan();
    public native void releaseNativeVulkanWindow();
    
    /**
     * Takes the holder's current surface and frame size, which stay in use until surfaceRebuild
     * replaces them; renderAvailable starts true so the first frame can be drawn.
     */
    public XGenVulkanSurfaceDrawThread(
            Activity activity,
            SurfaceHolder surfaceHolder,
            XGenEngineStarter engine)
    {
        super();
        this.activity = activity;
        this.engine = engine;
        this.surfaceHolder = surfaceHolder;
        surface = surfaceHolder.getSurface();
        width = surfaceHolder.getSurfaceFrame().width();
        height = surfaceHolder.getSurfaceFrame().height();
        renderAvailable.set(true);
        setPriority(MAX_PRIORITY);
        Log.d("XGEN", "Vulkan-> draw thread created");
    }
    
    public void surfaceDestroyed()
    {
        int count = 0;
        boolean taken = false;
        try {
            // wait up to about a second for the current frame to finish
            while (!(taken = renderAvailable.compareAndSet(true, false)) && count < 1000) {
                Thread.sleep(10);
                count += 10;
            }
            // The token is not handed back after deleting, so the loop stops drawing until a
            // rebuild sets it true again.
            if (taken) {
                deleteSurfaceVulkan();
            } else {
                // Without the token a frame may still be in progress, so only GPU work is finished
                // and the native window released.
                Log.d("XGEN", "Vulkan-> try pause without delete surface");
                completeWorkVulkan();
                releaseNativeVulkanWindow();
            }
        } catch (InterruptedException e) {
            Log.d("XGEN", "Vulkan-> surface destroyed call exception" + e.getMessage());
            return;
        }
    }
    
    /**
     * Blocks the caller until run has set threadIsActive and signalled startCondition; the while
     * loop covers spurious wakeups. If interrupted it logs and returns without that confirmation.
     */
    public void requestStart() {
        runFlag.set(true);
        // Start the thread under a readable name
        super.setName("XGenVulkanSurfaceDrawThread");
        super.start();
        startLock.lock();
        try {
            while (!threadIsActive.get())
            {
                startCondition.await();
            }
        } catch (InterruptedException e) {
            Log.d("XGEN", "Vulkan-> request start exception: " + e.getMessage());
        } finally {
            startLock.unlock();
        }
        Log.d("XGEN", "Vulkan-> draw thread started (main Android thread)");
    }

    public void requestStop() {
        Log.d("XGEN", "Vulkan-> draw thread request stop");
        runFlag.set(false);
        // Clearing the pause wakes a loop parked in resumeCondition.await; otherwise it would
        // never see runFlag go false and join would not return.
        setPause(false);
        boolean waitStop = true;
        while (waitStop) {
            try {
                // Basically wait for the thread to exit.
                if (this.isAlive()) {
                    this.join();
                }
                // Jump out
                waitStop = false;
            } catch (InterruptedException e) {
                // Try again and again and again
            }
        }
        Log.d("XGEN", "Vulkan-> draw thread request stop exit");
    }

    private Surface surface = null;
    private SurfaceHolder surfaceHolder = null;
    private XGenEngineStarter engine = null;
    private int width = 0;
    private int height = 0;

    // for multithreading
    private final Lock lock = new ReentrantLock();
    private final Lock startLock = new ReentrantLock();
    private final Lock pauseLock = new ReentrantLock();
    private final Condition startCondition = startLock.newCondition();
    private final Condition pauseCondition = pauseLock.newCondition();
    private final Condition resumeCondition = pauseLock.newCondition();

    /**
     * Fields are written while holding lock, and the loop checks the flag and then takes the same
     * lock to copy them, so it never pairs a new surface with an old size.
     */
    public void surfaceRebuild(SurfaceHolder holder, int width, int height) {
        lock.lock();
        surfaceHolder = holder;
        surface = surfaceHolder.getSurface();
        this.width = width;
        this.height = height;
        needRebuildSurface.set(true);
        lock.unlock();
    }

    @Override
    public void run() {
        Log.d("XGEN", "Vulkan-> draw thread run method (Vulkan thread)");
        try {
            // Signals requestStart before any slow native setup, so the UI thread is released as
            // soon as this thread runs.
            startLock.lock();
            try {
                threadIsActive.set(true);
                startCondition.signalAll();
            } catch (Exception e) {
                Log.d("XGEN", "Vulkan-> " + e.getMessage());
            } finally {
                startLock.unlock();
            }

            // Six paths passed to the native entry point in this fixed order: APK source, external
            // storage, files dir, data dir, native library dir and public source dir.
            String []parameters = new String[6];
            int param = 0;
            parameters[param] = activity.getApplicationInfo().sourceDir;
            param++;
            parameters[param] = Environment.getExternalStorageDirectory().toString();
            param++;
            parameters[param] = activity.getFilesDir().toString();
            param++;
            parameters[param] = activity.getApplicationInfo().dataDir;
            param++;
            parameters[param] = activity.getApplicationInfo().nativeLibraryDir;
            param++;
            parameters[param] = activity.getApplicationInfo().publicSourceDir;

            // The loop works on these local copies and refreshes them only when a rebuild is
            // requested.
            lock.lock();
            Surface localSurface = surface;
            int localWidth = width;
            int localHeight = height;
            lock.unlock();

            initVulkanXGenMain(parameters, localSurface, localWidth, localHeight);

            Log.d("XGEN", "Vulkan-> init method call (Vulkan thread)");

            float scale = 1;
            float k = 0.5f;
            float min_scale = 1;
            float max_scale = 4;

            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

            // content scale is the display density minus 0.5, clamped to [1, 4]
            float value = metrics.density;
            // For density 2.75 this gives 2.25; density 1.0 gives 0.5, raised to 1; density 5.0
            // gives 4.5, lowered to 4.
            scale = Math.min (max_scale, Math.max (min_scale, value - k));
            Log.d("XGEN", String.format("Vulkan-> Set contentScaleFactor density:%f, scale:%f, w:%d, h:%d", metrics.density, scale, localWidth, localHeight));
            XGenEngineStarter.setContentScaleFactor(scale, localWidth, localHeight);

            reshapeVulkan(localWidth, localHeight);
            Log.d("XGEN", "Vulkan-> reshape method call (Vulkan thread)");

            while (runFlag.get()) {
                if (runFlag.get()) {
                    // A pending rebuild is handled before drawing so the next frame goes to the
                    // new surface.
                    if (needRebuildSurface.get()) {
                        Log.d("XGEN", String.format("Vulkan-> local %dx%d", localWidth, localHeight));
                        Log.d("XGEN", String.format("Vulkan-> new   %dx%d", width, height));
                        Log.d("XGEN", "Vulkan-> Need rebuild surface");
                        lock.lock();
                        localSurface = surface;
                        localWidth = width;
                        localHeight = height;
                        lock.unlock();

                        // Spins without a pause until the holder gives a valid surface or a stop
                        // is requested.
                        while (!localSurface.isValid() && runFlag.get()) {
                            Log.d("XGEN", "Vulkan-> Not valid surface (Vulkan thread)");
                            lock.lock();
                            localSurface = surfaceHolder.getSurface();
                            surface = localSurface;
                            lock.unlock();
                        }
                        // Reached with an invalid surface only when a stop was requested, so the
                        // loop goes straight to teardown.
                        if (!localSurface.isValid()) {
                            break;
                        }
                        rebuildVulkan(localSurface, localWidth, localHeight);
                        // Restoring the token here re-enables drawing after surfaceDestroyed took
                        // it.
                        needRebuildSurface.set(false);
                        renderAvailable.set(true);
                    }
                    // Draws one frame only while holding the token and hands it back afterwards,
                    // so surfaceDestroyed can take it between frames.
                    if (renderAvailable.compareAndSet(true, false)) {
                        displayVulkan();
                        renderAvailable.set(true);
                    }
                }
                // Under pauseLock the loop finishes GPU work, reports pauseSuccess to the waiting
                // setPause, then waits on resumeCondition, which releases pauseLock so
                // setPause(false) can get in and signal.
                pauseLock.lock();
                try {
                    if (pauseFlag.get()) {
                        completeWorkVulkan();
                        pauseSuccess.set(true);
                        pauseCondition.signalAll();
                        Log.d("XGEN", "Vulkan-> draw thread pause success (Vulkan thread)");
                        while (pauseFlag.get()) {
                            resumeCondition.await();
                        }
                        Log.d("XGEN", "Vulkan-> draw thread resume success (Vulkan thread)");
                    }
                } catch (InterruptedException e) {
                    Log.d("XGEN", "Vulkan-> " + e.getMessage());
                } finally {
                    pauseLock.unlock();
                }
            }

            // Reached when runFlag is cleared or a rebuild gave up; GPU work is drained before the
            // renderer is destroyed.
            completeWorkVulkan();
            destroyVulkan();

            threadIsActive.set(false);

        } catch (Exception e) {
            Log.d("XGEN", "Vulkan-> " + e.getMessage());
        } finally {
            // Cleared in finally as well, so setPause stops waiting even when an exception ended
            // the loop.
            threadIsActive.set(false);
        }
    }

    /**
     * Returns at once if the loop is not active or the state is already as requested. Pausing
     * waits on pauseCondition in 100 ms slices, up to 30 of them (about 3 s), for the loop to
     * confirm, stopping early if the thread ends; resuming only signals resumeCondition.
     */
    public void setPause(boolean newPause) {
        Log.d("XGEN", "Vulkan-> draw thread set pause (main Android thread)");
        if (!threadIsActive.get()) {
            Log.d("XGEN", "Vulkan-> thread is not active (main Android thread)");
            return;
        }

        if (pauseFlag.get() == newPause) {
            Log.d("XGEN", "Vulkan-> draw thread set pause exit (main Android thread)");
            return;
        }

        pauseLock.lock();
        try {
            pauseFlag.set(newPause);
            if (pauseFlag.get()) {
                pauseSuccess.set(false);
                int count = 0;
                while (!pauseSuccess.get() && threadIsActive.get() && count < 30) {
                    pauseCondition.await(100, TimeUnit.MILLISECONDS);
                    count++;
                }
                pauseSuccess.set(false);
            } else {
                resumeCondition.signal();
            }
        } catch (InterruptedException e) {
            Log.d("XGEN", "Vulkan-> " + e.getMessage());
        } finally {
            pauseLock.unlock();
        }
        Log.d("XGEN", "Vulkan-> draw thread set pause success (main Android thread)");
    }
    public void setFrameRate(int rate) {

    }
}
