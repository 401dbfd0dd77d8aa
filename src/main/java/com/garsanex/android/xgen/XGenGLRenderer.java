package com.garsanex.android.xgen;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of the stock GL path (XGenGLSurfaceView): the first surface boots the engine with the
 * same search paths and content scale as XGenRenderSurfaceView, a new context later only asks for
 * initGL; each frame calls displayGL, no sooner than the frame-rate cap allows.
 */
public class XGenGLRenderer implements GLSurfaceView.Renderer
{
    /** The engine starts once per process, whichever view gets the first surface. */
    private static boolean sEngineBooted = false;

    private final Activity activity;
    private volatile long frameIntervalMs = 0;
    private long lastFrameMs = 0;
    private int width;
    private int height;

    public static native void initGLXGenMain(String[] searchPaths);

    public static native void initGL();

    public static native void reshapeGL(int width, int height);

    public static native void displayGL();

    public XGenGLRenderer(Activity activity)
    {
        this.activity = activity;
    }

    /** A rate of 0 or less lifts the cap. */
    public void setFrameRate(int fps)
    {
        frameIntervalMs = fps > 0 ? 1000 / fps : 0;
    }

    public void resetFrameRate()
    {
        frameIntervalMs = 0;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        if (sEngineBooted)
        {
            // A new EGL context: the engine recreates its GL resources.
            initGL();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        this.width = width;
        this.height = height;
        if (!sEngineBooted)
        {
            sEngineBooted = true;
            initGLXGenMain(XGenRenderSurfaceView.bootSearchPaths(activity));
            float density = activity.getResources().getDisplayMetrics().density;
            XGenEngineStarter.setContentScaleFactor(Math.min(4, Math.max(1, density - 0.5f)), width, height);
            Log.d("XGEN", "XGenGLRenderer-> engine booted on the stock GL path");
        }
        reshapeGL(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        long interval = frameIntervalMs;
        long wait = lastFrameMs + interval - SystemClock.uptimeMillis();
        if (interval > 0 && wait > 0)
        {
            SystemClock.sleep(wait);
        }
        lastFrameMs = SystemClock.uptimeMillis();
        displayGL();
    }
}
