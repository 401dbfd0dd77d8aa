/*
 * Ties the surface view's lifecycle to the Vulkan draw thread and forwards input to the engine.
 * The first surfaceChanged creates and starts the draw thread; later ones pass the new holder and
 * size through surfaceRebuild. onPause, onResume and surfaceDestroyed become setPause calls, and
 * needResume remembers a resume that arrived while no thread or surface existed so the next
 * surfaceChanged can apply it.
 */
package com.garsanex.android.xgen;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;

/** Surface view that hosts the Vulkan draw thread and forwards
 *  key, touch and generic motion events to the engine.
 */
public class XGenVulkanSurfaceView extends SurfaceView implements SurfaceHolder.Callback, XGenSurfaceView {

    public XGenVulkanSurfaceView(Activity activity, XGenEngineStarter engine) {
        super(activity);
        this.engine = engine;
        this.activity = activity;
        getHolder().addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnKeyListener(this);
        setOnTouchListener(this);
        setOnGenericMotionListener(this);
        setFitsSystemWindows(true);
        Log.d("XGEN", "Vulkan-> Android Vulkan surface view created");
    }

    /**
     * Stops the draw thread if the view is garbage-collected while one is still running.
     */
    @Override
    public void finalize() {
        Log.d("XGEN", "Vulkan-> Android Vulkan surface view finalize called");
        if (vulkanDrawThread != null) {
            vulkanDrawThread.requestStop();
            vulkanDrawThread = null;
        }
    }

    private Activity activity = null;
    private XGenEngineStarter engine = null;
    private XGenVulkanSurfaceDrawThread vulkanDrawThread = null;
    /**
     * True between surfaceChanged and surfaceDestroyed; pause and resume reach the thread only
     * while it is true.
     */
    private boolean surfaceExists = false;
    private boolean needResume = false;
    /**
     * Format from the last surfaceChanged, -1 before the first; a change of format is only logged.
     */
    private int activeSurfaceFormat = -1;

    public boolean onGenericMotion(View v, MotionEvent event) {
        return engine != null && engine.onGenericMotion(v, event);
    }

    /**
     * Dispatches insets for the current configuration to the engine and returns the insets
     * unchanged.
     */
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        super.onApplyWindowInsets(insets);
        Configuration c = getResources().getConfiguration();
        SafeAreaUtils.dispatchWindowInsets(activity, engine, c, "XGenVulkanSurfaceView::");
        return insets;
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (engine == null) {
            return false;
        }
        switch (keyCode)
        {
            // Volume keys return false, leaving them unconsumed so the system can still change the
            // volume.
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return false;

            default:
                return XGenEngineStarter.onKey(v, keyCode, event);
        }
    }

    public boolean onTouch(View v, MotionEvent event) {
        return engine != null && engine.onTouch(v, event);
    }

    @Override
    public void onPause() {
        Log.d("XGEN", "Vulkan-> Android Vulkan surface view on pause");
        if (vulkanDrawThread != null && surfaceExists) {
            vulkanDrawThread.setPause(true);
        } else {
            // With no thread or surface, a pending resume is dropped so a later surfaceChanged
            // does not unpause.
            needResume = false;
        }
    }

    @Override
    public void onResume() {
        Log.d("XGEN", "Vulkan-> Android Vulkan surface view on resume");
        if (vulkanDrawThread != null && surfaceExists) {
            vulkanDrawThread.setPause(false);
        } else {
            // Applied by the next surfaceChanged once the thread and surface exist.
            needResume = true;
        }
    }

    @Override
    public void resetFrameRate() {
        Log.d("XGEN", "Vulkan-> Android Vulkan surface reset frame rate");
        if (vulkanDrawThread != null) {

            vulkanDrawThread.setFrameRate(60);
        }
    }

    @Override
    public void setFrameRate(int frameRate) {
        Log.d("XGEN", "Vulkan-> Android Vulkan surface set frame rate");
        if (vulkanDrawThread != null) {
            vulkanDrawThread.setFrameRate(frameRate);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("XGEN", "Vulkan-> Android Vulkan surface view changed " + width + "x" + height);
        if (vulkanDrawThread == null) {
            surfaceExists = true;
            // The thread reads the holder's own surface and frame size in its constructor, not the
            // width and height passed here; requestStart blocks until the thread is running.
            vulkanDrawThread = new XGenVulkanSurfaceDrawThread(activity, getHolder(), engine);
            vulkanDrawThread.requestStart();
            activeSurfaceFormat = format;
        } else {
            if (activeSurfaceFormat != format) {
                Log.d("XGEN", "Vulkan-> Android Vulkan surface view changed: new format " + activeSurfaceFormat + "->" + format);
                activeSurfaceFormat = format;
            }
            surfaceExists = true;
            // Later changes, including a surface recreated after surfaceDestroyed, reach the
            // running thread as a rebuild.
            vulkanDrawThread.surfaceRebuild(holder, width, height);
            if (needResume) {
                needResume = false;
                vulkanDrawThread.setPause(false);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("XGEN", "Vulkan-> Android Vulkan surface view created");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("XGEN", "Vulkan-> Android Vulkan surface view destroyed");
        if (vulkanDrawThread != null) {
            surfaceExists = false;
            // Pausing first makes the loop finish its GPU work and park with the surface token
            // free, so surfaceDestroyed can normally take it at once and delete the surface.
            vulkanDrawThread.setPause(true);
            vulkanDrawThread.surfaceDestroyed();
        }
    }
}
