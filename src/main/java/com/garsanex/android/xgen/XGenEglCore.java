/*
 * Contract for an EGL wrapper with calls to set up and tear down the display, context and window
 * surface, make the context current and swap. Integer constants are grouped as result codes,
 * release states and surface states, and sit next to the methods whose int values they name.
 */
package com.garsanex.android.xgen;

import android.view.Surface;

public interface XGenEglCore {
	// --- Result codes ---
	int RESULT_OK = 0;
	int RESULT_SURFACE_LOST = 1;
	int RESULT_CONTEXT_LOST = 2;
	int RESULT_DISPLAY_LOST = 3;
	int RESULT_NO_CONFIG = 4;

	// --- Lifecycle ---
	int initDisplay();

	int createContext();

	int createWindowSurface(Surface surface);

	int makeCurrent();

	int swap();

	void forgetWindowSurface();

	void destroyContext();

	void releaseDisplay();

	// --- Release state ---
	int RELEASE_DONE = 0;
	int RELEASE_PROGRESS = 1;
	int RELEASE_UNBIND_FAILED = 2;
	int RELEASE_DESTROY_FAILED = 3;

	// --- Surface state ---
	int SURFACE_NONE = 0;
	int SURFACE_UNBOUND = 1;
	int SURFACE_BOUND = 2;

	int releaseWindowSurfaceStep();

	int getWindowSurfaceState();

	boolean hasContext();

	boolean hasDisplay();

	boolean hasWindowSurface();

	int lastEglError();
}
