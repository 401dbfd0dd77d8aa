/*
 * Hides the system bars through the AndroidX insets controller, for a single view or a whole
 * window; the window variant also stops the decor from fitting system windows, so content can
 * extend under the hidden bars.
 */
package com.garsanex.android.xgen;

import android.view.View;
import android.view.Window;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class ViewUtils {
	@Deprecated
	public static void makeViewImmersive(View view) {
		if (view == null) {
			return;
		}
		final WindowInsetsControllerCompat controller = ViewCompat.getWindowInsetsController(view);
		// The controller is null when none can be obtained for the view, usually because it is not
		// attached to a window; nothing changes then.
		if (controller != null) {
			controller.setSystemBarsBehavior(2);
			controller.hide(WindowInsetsCompat.Type.systemBars());
		}
	}

	public static void makeWindowImmersive(Window window) {
		if (window == null) {
			return;
		}
		WindowCompat.setDecorFitsSystemWindows(window, false);
		final WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
		controller.setSystemBarsBehavior(2);
		controller.hide(WindowInsetsCompat.Type.systemBars());
	}
}
