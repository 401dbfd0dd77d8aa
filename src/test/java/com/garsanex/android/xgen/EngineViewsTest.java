/*
 * Robolectric tests that check the render views pass input, frames and sound gain to the engine,
 * by the calls recorded in EngineLog. The DeviceEgl shadow is installed for EGL. Before each test,
 * start() builds an activity that uses the short-edges cutout mode and creates an
 * XGenEngineStarter. It puts the starter's surface view on screen and idles the looper, so the
 * view is attached before events are sent to it.
 */
package com.garsanex.android.xgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import testsupport.DeviceEgl;
import testsupport.EngineLog;

/** Jobs 3, 4 and 12: input, rendering and sound reach the engine through the render views. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceEgl.class)
public class EngineViewsTest {
    private Activity activity;
    private XGenEngineStarter starter;
    private View view;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        starter = new XGenEngineStarter(activity, "key");
        view = starter.getSurfaceViewAsSurfaceView();
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void touchKeysInsetsAndGyroscopeReachTheEngine() throws Exception {
        EngineLog log = EngineLog.mark();
        // A touch down at (10, 20) is expected as onTouch(0, 0, 10, 20); ACTION_DOWN is action 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        // KEYCODE_BACK is 4, which gives onKey(4, 1); the volume key is not passed on, so exactly
        // one onKey is expected.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Sending the view's own insets through is what produces onWindowIntentChanged.
        view.dispatchApplyWindowInsets(view.getRootWindowInsets());
        assertEquals("XGenEngineStarter.onTouch(0, 0, 10, 20)", log.await("XGenEngineStarter.onTouch", 1000));
        // Volume keys stay with the system.
        assertEquals("XGenEngineStarter.onKey(4, 1)", log.await("XGenEngineStarter.onKey", 1000));
        assertEquals(1, log.calls().stream().filter(c -> c.startsWith("XGenEngineStarter.onKey")).count());
        assertNotNull(log.await("XGenEngineStarter.onWindowIntentChanged(", 1000));

        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyroscope);
        AndroidMotionGyroscope.instanceStart();
        // The gyroscope event is sent after instanceStart; instanceReadValue(1) returns the second
        // of the three values, -1.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gyroscope).setValues(new float[] {0.5f, -1f, 2f}).build());
        assertEquals(-1f, AndroidMotionGyroscope.instanceReadValue(1), 0f);
        AndroidMotionGyroscope.instanceStop();
    }

    @Test
    public void renderThreadBindsEglBootsTheEngineAndDrawsUntilPaused() throws Exception {
        EngineLog log = EngineLog.mark();
        starter.onResume();
        XGenRenderSurfaceView surfaceView = (XGenRenderSurfaceView) view;
        // The surface wraps a SurfaceTexture. The SurfaceHolder proxy returns it from getSurface
        // and null from every other method.
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
        surfaceView.surfaceCreated(holder);
        // 640x360 is the size expected in both reshapeGL and setContentScaleFactor.
        surfaceView.surfaceChanged(holder, 0, 640, 360);

        assertNotNull(log.await("XGenGLRenderer.displayGL()", 3000));
        starter.onPause();
        assertNotNull(log.await("XGenEngineStarter.pause()", 1000));
        // The short sleep lets a frame still in progress finish before the count is taken.
        Thread.sleep(100);
        List<String> calls = log.calls();
        assertTrue(calls.indexOf("XGenGLRenderer.reshapeGL(640, 360)") < calls.indexOf("XGenGLRenderer.displayGL()"));
        assertTrue(calls.stream().anyMatch(c -> c.startsWith("XGenGLRenderer.initGLXGenMain([")));
        assertTrue(calls.contains("XGenEngineStarter.setContentScaleFactor(1, 640, 360)"));
        int frames = log.calls().size();
        Thread.sleep(200);
        // The call count stays the same over 200 ms after pause, so the render thread has stopped
        // drawing.
        assertEquals("no frame is drawn while paused", frames, log.calls().size());
        starter.onDestroy();
    }

    @Test
    public void stockGlRendererBootsTheEngineOnceThenRecreatesGlAndCapsItsFrameRate() throws Exception {
        // As GLSurfaceView's thread drives the renderer of the stock path (XGenGLSurfaceView).
        XGenGLRenderer renderer = new XGenGLRenderer(activity);
        EngineLog log = EngineLog.mark();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 480);
        renderer.onDrawFrame(null);
        renderer.onSurfaceCreated(null, null);
        List<String> calls = log.calls();
        assertTrue(calls.get(0).startsWith("XGenGLRenderer.initGLXGenMain(["));
        // The engine is booted once, first. Recreating the surface adds only initGL and no second
        // initGLXGenMain.
        assertEquals(Arrays.asList("XGenEngineStarter.setContentScaleFactor(1, 800, 480)", "XGenGLRenderer.reshapeGL(800, 480)",
                "XGenGLRenderer.displayGL()", "XGenGLRenderer.initGL()"), calls.subList(1, calls.size()));

        // At 20 fps there are 1000 / 20 = 50 ms between frames, so two draws in a row must take at
        // least 50 ms.
        renderer.setFrameRate(20);
        long start = SystemClock.uptimeMillis();
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        assertTrue("20 fps leaves 50 ms between frames", SystemClock.uptimeMillis() - start >= 50);
    }

    @Test
    public void soundStartsWithFmodAndTheGainReachesTheEngine() throws Exception {
        EngineLog log = EngineLog.mark();
        // SoundService must be created before the gain is set, and it is destroyed at the end of
        // the test.
        SoundService.onCreate(activity);
        starter.setSoundGain(0.5f);
        assertEquals("XGenEngineStarter.setMasterSoundGain(0.5)", log.await("XGenEngineStarter.setMasterSoundGain", 1000));
        SoundService.onDestroy(activity);
    }
}
