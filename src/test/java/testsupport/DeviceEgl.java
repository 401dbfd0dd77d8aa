package testsupport;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

/**
 * The device's GPU for tests that bind EGL: Robolectric's EGL14 with the calls it leaves out. Its
 * one config is RGB565 with a 16-bit depth buffer; a swap waits for the next 60 Hz vsync.
 */
@Implements(EGL14.class)
public class DeviceEgl extends ShadowEGL14 {
    /** As Android's EGL14 binding, which takes no null config array. */
    @Implementation
    protected static boolean eglChooseConfig(EGLDisplay display, int[] attribList, int attribListOffset, EGLConfig[] configs,
            int configsOffset, int configSize, int[] numConfig, int numConfigOffset) {
        if (configs == null) throw new IllegalArgumentException("configs == null");
        return ShadowEGL14.eglChooseConfig(display, attribList, attribListOffset, configs, configsOffset, configSize, numConfig, numConfigOffset);
    }

    @Implementation
    protected static boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value, int offset) {
        switch (attribute) {
            case EGL14.EGL_RED_SIZE: value[offset] = 5; return true;
            case EGL14.EGL_GREEN_SIZE: value[offset] = 6; return true;
            case EGL14.EGL_BLUE_SIZE: value[offset] = 5; return true;
            case EGL14.EGL_DEPTH_SIZE: value[offset] = 16; return true;
            default: return false;
        }
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        android.os.SystemClock.sleep(16);
        return true;
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }
}
