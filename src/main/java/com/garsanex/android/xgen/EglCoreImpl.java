/*
 * Wraps one EGL14 display, config, GLES2 context and window surface behind XGenEglCore, returning
 * int codes where 0 is success. A caller runs initDisplay, which also picks the config, then
 * createContext and createWindowSurface, then makeCurrent, and swap for each frame. Teardown
 * removes the surface first through repeated releaseWindowSurfaceStep calls, then calls
 * destroyContext, then releaseDisplay. The public fields are shared state that the methods read
 * and rewrite.
 */
package com.garsanex.android.xgen;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

/**
 * Держит EGL14-дисплей, конфиг, контекст и оконную поверхность.
 *
 * <p>Поверхность снимается по шагам (releaseWindowSurfaceStep): если она
 * current, её сначала отвязывают через eglMakeCurrent(NO_SURFACE, NO_CONTEXT),
 * и только следующим шагом вызывают eglDestroySurface.
 *
 * <p>Состояние поверхности: 0 — нет, 1 — создана, 2 — текущая.
 */
public final class EglCoreImpl implements XGenEglCore {

	public EGLDisplay display = EGL14.EGL_NO_DISPLAY;
	public EGLConfig  config  = null;
	public EGLContext context = EGL14.EGL_NO_CONTEXT;
	public EGLSurface surface = EGL14.EGL_NO_SURFACE;

	/**
	 * createWindowSurface sets 1, makeCurrent sets 2, and releaseWindowSurfaceStep steps it back
	 * down.
	 */
	public int surfaceState = 0;
	/**
	 * Written only on failures and never reset on success, so it can hold an error from an earlier
	 * call.
	 */
	public int lastError    = EGL14.EGL_SUCCESS;

	@Override
	public int initDisplay() {
		display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		if (display == null || display == EGL14.EGL_NO_DISPLAY) {
			display = EGL14.EGL_NO_DISPLAY;
			lastError = EGL14.eglGetError();
			Log.e("XGEN", "XGenEglCore-> eglGetDisplay failed: " + eglErrorName(lastError));
			return 3;
		}

		int[] version = new int[1];
		int[] major   = new int[1];
		// The first array receives the major version and the second the minor, each at offset 0.
		if (!EGL14.eglInitialize(display, major, 0, version, 0)) {
			lastError = EGL14.eglGetError();
			Log.e("XGEN", "XGenEglCore-> eglInitialize failed: " + eglErrorName(lastError));
			// Resetting the handle makes hasDisplay false and makes createContext refuse with 3.
			display = EGL14.EGL_NO_DISPLAY;
			return 3;
		}
		Log.d("XGEN", "XGenEglCore-> EGL " + major[0] + "." + version[0] + " initialized");

		int rc = chooseConfig();
		if (rc != 0) {
			return rc;
		}
		return 0;
	}

	/**
	 * Выбирает RGB565 + 16bit depth, GLES2; из подходящих — с наибольшей глубиной.
	 */
	public final int chooseConfig() {
		final int[] attrs = new int[] {
			EGL14.EGL_RED_SIZE,        5,
			EGL14.EGL_GREEN_SIZE,      6,
			EGL14.EGL_BLUE_SIZE,       5,
			EGL14.EGL_DEPTH_SIZE,      16,
			EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
			EGL14.EGL_NONE
		};
		final int[] numConfigs = new int[1];

		// The first calls fill a probe array that grows until it is not full, which gives the count
		// of matching configs; the second call fills an array of that size.
		EGLConfig[] probe = new EGLConfig[1];
		// With five matching configs the probe sizes go 1, 2 and 4, each returned full, then 8,
		// which gets 5, so count is 5; with none, the first call returns 0 and the loop ends at
		// once.
		while (true) {
			if (!EGL14.eglChooseConfig(display, attrs, 0, probe, 0, probe.length, numConfigs, 0)) {
				lastError = EGL14.eglGetError();
				Log.e("XGEN", "XGenEglCore-> eglChooseConfig(count) failed: " + eglErrorName(lastError));
				return 3;
			}
			if (numConfigs[0] < probe.length) {
				break;
			}
			probe = new EGLConfig[probe.length * 2];
		}
		int count = numConfigs[0];
		// Code 4 means no usable config, separate from the failed EGL calls that return 3.
		if (count <= 0) {
			Log.e("XGEN", "XGenEglCore-> no EGL config matches configSpec");
			return 4;
		}

		EGLConfig[] configs = new EGLConfig[count];
		if (!EGL14.eglChooseConfig(display, attrs, 0, configs, 0, count, numConfigs, 0)) {
			lastError = EGL14.eglGetError();
			Log.e("XGEN", "XGenEglCore-> eglChooseConfig(data) failed: " + eglErrorName(lastError));
			return 3;
		}

		int best = -1;
		int bestR = 0, bestG = 0, bestB = 0, bestDepth = 0;
		// A config replaces the best if its depth is strictly larger, or if the depth ties and all
		// three colour sizes are strictly larger; with depths 16, 24, 24 and equal colours the
		// second config is kept.
		for (int i = 0; i < count; i++) {
			int r = getConfigAttrib(configs[i], EGL14.EGL_RED_SIZE, 0);
			int g = getConfigAttrib(configs[i], EGL14.EGL_GREEN_SIZE, 0);
			int b = getConfigAttrib(configs[i], EGL14.EGL_BLUE_SIZE, 0);
			int d = getConfigAttrib(configs[i], EGL14.EGL_DEPTH_SIZE, 0);
			if (d > bestDepth || (d == bestDepth && r > bestR && g > bestG && b > bestB)) {
				best = i;
				bestR = r;
				bestG = g;
				bestB = b;
				bestDepth = d;
			}
		}
		// best stays -1 only when every config reads depth 0 and fails the strict colour test, for
		// example when every attribute query fails and falls back to 0.
		if (best == -1) {
			Log.w("XGEN", "XGenEglCore-> did not find sane config");
			return 4;
		}

		config = configs[best];
		Log.d("XGEN", "XGenEglCore-> config chosen: r=" + bestR + " g=" + bestG
				+ " b=" + bestB + " depth=" + bestDepth + " (of " + count + " matching)");
		return 0;
	}

	/**
	 * A failed query returns fallback, so chooseConfig sees it as a size of zero.
	 */
	public final int getConfigAttrib(EGLConfig cfg, int attr, int fallback) {
		int[] out = new int[1];
		if (EGL14.eglGetConfigAttrib(display, cfg, attr, out, 0)) {
			return out[0];
		}
		return fallback;
	}

	@Override
	public int createContext() {
		if (display == EGL14.EGL_NO_DISPLAY || config == null) {
			Log.e("XGEN", "XGenEglCore-> createContext without display/config");
			return 3;
		}
		// Client version 2 matches the EGL_OPENGL_ES2_BIT required in chooseConfig.
		int[] ctxAttrs = new int[] {
			EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
			EGL14.EGL_NONE
		};
		context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, ctxAttrs, 0);
		if (context == null || context == EGL14.EGL_NO_CONTEXT) {
			context = EGL14.EGL_NO_CONTEXT;
			lastError = EGL14.eglGetError();
			Log.e("XGEN", "XGenEglCore-> eglCreateContext failed: " + eglErrorName(lastError));
			// With boundResult 1, EGL_BAD_ALLOC reports 1 and EGL_CONTEXT_LOST reports 2.
			return mapErrorCode(lastError, 1);
		}
		Log.d("XGEN", "XGenEglCore-> context created");
		return 0;
	}

	@Override
	public int createWindowSurface(Surface platformSurface) {
		if (display == EGL14.EGL_NO_DISPLAY || config == null) {
			Log.e("XGEN", "XGenEglCore-> createWindowSurface without display/config");
			return 3;
		}
		// Only one window surface is held; another create returns 1 until releaseWindowSurfaceStep
		// or forgetWindowSurface clears the handle.
		if (surface != EGL14.EGL_NO_SURFACE) {
			Log.e("XGEN", "XGenEglCore-> createWindowSurface over an existing surface");
			return 1;
		}
		int[] attrs = new int[] {EGL14.EGL_NONE};
		// The Java binding throws IllegalArgumentException for a window object it cannot accept;
		// that case returns 1 without updating lastError.
		try {
			surface = EGL14.eglCreateWindowSurface(display, config, platformSurface, attrs, 0);
		} catch (IllegalArgumentException e) {
			surface = EGL14.EGL_NO_SURFACE;
			Log.e("XGEN", "XGenEglCore-> eglCreateWindowSurface threw", e);
			return 1;
		}
		if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
			surface = EGL14.EGL_NO_SURFACE;
			lastError = EGL14.eglGetError();
			Log.e("XGEN", "XGenEglCore-> eglCreateWindowSurface failed: " + eglErrorName(lastError));
			return mapErrorCode(lastError, 1);
		}
		surfaceState = 1;
		return 0;
	}

	@Override
	public int makeCurrent() {
		if (surface == EGL14.EGL_NO_SURFACE || context == EGL14.EGL_NO_CONTEXT) {
			Log.e("XGEN", "XGenEglCore-> makeCurrent without surface/context");
			return 1;
		}
		if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
			lastError = EGL14.eglGetError();
			Log.e("XGEN", "XGenEglCore-> eglMakeCurrent failed: " + eglErrorName(lastError));
			return mapErrorCode(lastError, 1);
		}
		surfaceState = 2;
		return 0;
	}

	@Override
	public int swap() {
		if (surface == EGL14.EGL_NO_SURFACE) {
			return 1;
		}
		// A failed swap leaves surface and surfaceState unchanged; EGL_BAD_SURFACE returns 1 and
		// EGL_CONTEXT_LOST returns 2.
		if (!EGL14.eglSwapBuffers(display, surface)) {
			lastError = EGL14.eglGetError();
			Log.w("XGEN", "XGenEglCore-> eglSwapBuffers failed: " + eglErrorName(lastError));
			return mapErrorCode(lastError, 1);
		}
		return 0;
	}

	@Override
	public boolean hasWindowSurface() {
		return surface != EGL14.EGL_NO_SURFACE;
	}

	@Override
	public boolean hasContext() {
		return context != EGL14.EGL_NO_CONTEXT;
	}

	@Override
	public boolean hasDisplay() {
		// A display whose chooseConfig failed keeps its handle but reports false here because
		// config is still null.
		return display != EGL14.EGL_NO_DISPLAY && config != null;
	}

	@Override
	public int getWindowSurfaceState() {
		return surfaceState;
	}

	/**
	 * Один шаг снятия поверхности: текущую сначала отвязывает (возвращает 1),
	 * отвязанную уничтожает (возвращает 0).
	 */
	@Override
	public int releaseWindowSurfaceStep() {
		// With no surface the release is already finished, and surfaceState is set back to 0.
		if (surface == EGL14.EGL_NO_SURFACE) {
			surfaceState = 0;
			return 0;
		}

		// A current surface is only unbound here and 1 is returned, so a full release from state 2
		// takes two calls, returning 1 then 0.
		if (surfaceState == 2) {
			if (!EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE,
					EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
				lastError = EGL14.eglGetError();
				Log.e("XGEN", "XGenEglCore-> eglMakeCurrent(release) failed: "
						+ eglErrorName(lastError) + " — сурфейс ОСТАЛСЯ текущим, "
						+ "eglDestroySurface не вызываем");
				// Surface and surfaceState stay as they were, so the next step retries the unbind.
				return 2;
			}
			surfaceState = 1;
			return 1;
		}

		if (!EGL14.eglDestroySurface(display, surface)) {
			lastError = EGL14.eglGetError();
			Log.e("XGEN", "XGenEglCore-> eglDestroySurface failed: " + eglErrorName(lastError));
			// On failure the handle is kept, so the next step calls eglDestroySurface again.
			return 3;
		}
		surface = EGL14.EGL_NO_SURFACE;
		surfaceState = 0;
		return 0;
	}

	@Override
	public void forgetWindowSurface() {
		// The handle is dropped without eglDestroySurface, so nothing behind it is released by
		// this method.
		if (surface != EGL14.EGL_NO_SURFACE) {
			Log.w("XGEN", "XGenEglCore-> forgetting an already invalid window surface");
		}
		surface = EGL14.EGL_NO_SURFACE;
		surfaceState = 0;
	}

	@Override
	public void destroyContext() {
		if (context == EGL14.EGL_NO_CONTEXT) {
			return;
		}
		if (surfaceState == 2) {
			Log.w("XGEN", "XGenEglCore-> destroyContext while a surface is still bound");
			// The unbind result is ignored; surfaceState drops to 1 or 0 either way before the
			// context is destroyed.
			EGL14.eglMakeCurrent(display,
					EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			surfaceState = (surface == EGL14.EGL_NO_SURFACE)
					? 0 : 1;
		}
		if (!EGL14.eglDestroyContext(display, context)) {
			lastError = EGL14.eglGetError();
			Log.e("XGEN", "XGenEglCore-> eglDestroyContext failed: " + eglErrorName(lastError));
		}
		// The handle is cleared even when eglDestroyContext fails, so hasContext returns false
		// afterwards.
		context = EGL14.EGL_NO_CONTEXT;
		Log.d("XGEN", "XGenEglCore-> context destroyed");
	}

	@Override
	public void releaseDisplay() {
		if (display != EGL14.EGL_NO_DISPLAY) {
			// The display is unbound before eglTerminate; the surface and context handles are then
			// only cleared locally, with no separate destroy call.
			EGL14.eglMakeCurrent(display,
					EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			if (!EGL14.eglTerminate(display)) {
				lastError = EGL14.eglGetError();
				Log.e("XGEN", "XGenEglCore-> eglTerminate failed: " + eglErrorName(lastError));
			}
			EGL14.eglReleaseThread();
		}
		// Fields are reset even when no display was held, so repeated calls are harmless.
		display = EGL14.EGL_NO_DISPLAY;
		config = null;
		surface = EGL14.EGL_NO_SURFACE;
		context = EGL14.EGL_NO_CONTEXT;
		surfaceState = 0;
		Log.d("XGEN", "XGenEglCore-> display released");
	}

	@Override
	public int lastEglError() {
		return lastError;
	}

	// =========================================================================
	// Служебное EGL
	// =========================================================================

	/**
	 * Переводит код ошибки EGL в код результата: 1 — поверхность потеряна,
	 * 2 — контекст потерян, 3 — прочая ошибка EGL.
	 */
	public static int mapErrorCode(int eglError, int boundResult) {
		// Every caller in this class passes 1 as boundResult, so EGL_BAD_ALLOC and EGL_BAD_MATCH
		// end up as 1.
		switch (eglError) {
			case EGL14.EGL_BAD_ALLOC:
			case EGL14.EGL_BAD_MATCH:
				return boundResult;
			case EGL14.EGL_BAD_NATIVE_WINDOW:
			case EGL14.EGL_BAD_SURFACE:
				return 1;
			case EGL14.EGL_CONTEXT_LOST:
				return 2;
			default:
				return 3;
		}
	}

	/**
	 * Unlisted codes fall back to EGL_0x plus lowercase hex from Integer.toHexString, so 0x300F
	 * prints as EGL_0x300f.
	 */
	public static String eglErrorName(int eglError) {
		switch (eglError) {
			case 0x3000: return "EGL_SUCCESS";
			case 0x3001: return "EGL_NOT_INITIALIZED";
			case 0x3002: return "EGL_BAD_ACCESS";
			case 0x3003: return "EGL_BAD_ALLOC";
			case 0x3004: return "EGL_BAD_ATTRIBUTE";
			case 0x3005: return "EGL_BAD_CONFIG";
			case 0x3006: return "EGL_BAD_CONTEXT";
			case 0x3007: return "EGL_BAD_CURRENT_SURFACE";
			case 0x3008: return "EGL_BAD_DISPLAY";
			case 0x3009: return "EGL_BAD_MATCH";
			case 0x300A: return "EGL_BAD_NATIVE_PIXMAP";
			case 0x300B: return "EGL_BAD_NATIVE_WINDOW";
			case 0x300C: return "EGL_BAD_PARAMETER";
			case 0x300D: return "EGL_BAD_SURFACE";
			case 0x300E: return "EGL_CONTEXT_LOST";
			default:     return "EGL_0x" + Integer.toHexString(eglError);
		}
	}
}
