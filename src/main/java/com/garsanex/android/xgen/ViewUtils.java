package com.garsanex.android.xgen;

import android.view.View;
import android.view.Window;

import androidx.core.view.k1;
import androidx.core.view.k2;
import androidx.core.view.l1;
import androidx.core.view.w0;

public class ViewUtils {
	@Deprecated
	public static void makeViewImmersive(View view) {
		if (view == null) {
			return;
		}
		// A null controller leaves the view unchanged.
		final k2 controller = w0.B(view);
		if (controller != null) {
			controller.b(2);
			controller.a(l1.m.d());
		}
	}

	public static void makeWindowImmersive(Window window) {
		// A null window is ignored.
		if (window == null) {
			return;
		}
		k1.b(window, false);
		final k2 controller = k1.a(window, window.getDecorView());
		controller.b(2);
		controller.a(l1.m.d());
	}
}
