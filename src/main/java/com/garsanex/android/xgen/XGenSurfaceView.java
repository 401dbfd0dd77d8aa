/*
 * Renderer-view contract combining key, touch and generic-motion listeners with pause, resume and
 * frame-rate control. The default lifecycle hooks return false or do nothing, so a view without an
 * engine thread makes the starter run lifecycle work inline.
 */
package com.garsanex.android.xgen;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public interface XGenSurfaceView extends View.OnKeyListener, View.OnTouchListener, View.OnGenericMotionListener {
	void onPause();

	void onResume();

	boolean onKey(View v, int keyCode, KeyEvent event);

	boolean onTouch(View v, MotionEvent event);

	boolean onGenericMotion(View v, MotionEvent event);

	void setFrameRate(int rate);

	void resetFrameRate();

	default boolean postLifecycleTask(Runnable task) {
		return false;
	}

	default boolean drainEngineLooperBlocking(long timeoutMs) {
		return false;
	}

	default void onDestroy() {
	}
}
