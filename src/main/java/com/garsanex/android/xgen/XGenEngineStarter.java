/*
 * Bridges an Android activity to the native engine loaded from the "xgen" library. The constructor
 * records the activity, registers a screen-state receiver and builds the renderer view for the
 * current render path, then publishes itself as the singleton and sets the inited flag. Key, touch
 * and mouse handlers turn Android events into native calls once inited is set. Lifecycle callbacks
 * post the native start, resume, pause and stop calls to the renderer through postLifecycleTask,
 * and run them inline on the caller when the post is refused. onStop publishes a latch and a start
 * time in static fields, which awaitSessionEndSave reads to bound how long the UI waits for the
 * stop work.
 */
package com.garsanex.android.xgen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class XGenEngineStarter {
	static { System.loadLibrary("xgen"); }
	public static final int GL_PATH_STOCK = 0;
	public static final int GL_PATH_THREADED_V3 = 1;
	/**
	 * Upper bound on how long onStop itself blocks on the session-end latch.
	 */
	private static final long STOP_SAVE_AWAIT_MS = 2000;
	/**
	 * Total wait budget measured from onStop's start time; awaitSessionEndSave gets only what is
	 * left of it after onStop's own wait.
	 */
	private static final long UI_WAIT_TOTAL_BUDGET_MS = 4000;
	private static final int GL_RENDER_PATH = GL_PATH_THREADED_V3;
	/**
	 * Starts on the threaded path and is switched to stock when the render thread retires; the
	 * constructor reads it, so a starter built after a retire creates the stock view directly.
	 */
	private static volatile int activeRenderPath = GL_PATH_THREADED_V3;
	private static XGenEngineStarter mInstance = null;
	public static boolean DEBUG = false;
	/**
	 * Uptime at which the latest onStop began; 0 means no onStop has run yet.
	 */
	private static volatile long sSessionEndStartUptimeMs = 0;
	/**
	 * Set only as the last step of the constructor, so the input handlers ignore events until a
	 * renderer view exists.
	 */
	public static AtomicBoolean inited = new AtomicBoolean(false);
	private static Activity mActivity = null;
	/**
	 * Replaced by each onStop and null before the first one; awaitSessionEndSave treats null as
	 * nothing to wait for.
	 */
	private static volatile CountDownLatch sSessionEndLatch = null;
	private XGenSurfaceView mRendererView = null;
	/**
	 * Set by a screen-off broadcast or when onPause finds the screen off, and cleared only by a
	 * user-present broadcast.
	 */
	private boolean mIsDeviceLocked = false;
	/**
	 * True between onResume and onPause; it gates input through isInputProcessingAllowed and
	 * decides whether a replacement renderer view starts paused.
	 */
	private boolean mIsActive = false;
	private ScreenStateReceiver mScreenStateReceiver = null;
	/**
	 * The activity the receiver was registered on, kept so that unregistering uses that same
	 * activity even after another starter overwrites the static mActivity.
	 */
	private Activity mReceiverActivity = null;

	public static boolean isInitialized() {
		return inited.get();
	}

	public boolean isInputProcessingAllowed() {
		if (mIsActive) {
			return true;
		}
		return false;
	}

	/**
	 * The action is 1 for key down and 0 for key up, as mapped by the public onKey.
	 */
	private static native void onKey(int key, int action);

	private static native void onInputValue(int id, String value);

	public static native void onSystemEvent(String param);

	public static native void onWindowIntentChanged(int action, int widthHint, int heightHint, int x, int y);

	/**
	 * The id is the masked touch action, with pointer-down and pointer-up folded into plain down
	 * and up by the public onTouch.
	 */
	private static native void onTouch(int id, int fingerId, float x, float y);

	public static native void onstart();

	public static native void onstop();

	public static native void onrestart();

	public static native void resume();

	public static native void pause();

	public static native void ondestroy();

	public static native void setContentScaleFactor(float scale, int screen_width, int screen_height);

	public static native void setMasterSoundGain(float gain);

	/**
	 * The id is 0 for button press, 1 for release, 2 for move and 3 for scroll; the key is the
	 * event's action button.
	 */
	private static native void onMouse(int id, int key, float x, float y, float scrollX, float scrollY);

	public static native void onLowMemory();

	public static native void quit();

	public static native void saveVulkanDeviceName(String deviceName);

	public static native boolean isVulkanSupported();

	public static native void drainEngineLooper();

	/**
	 * Returns false, leaving the event unconsumed, before construction finishes or for key actions
	 * other than down and up.
	 */
	public static boolean onKey(View v, int keyCode, KeyEvent event) {
		if (!inited.get()) {
			return false;
		}

		int actionCode = -1;

		final int action = event.getAction();
		if (action == KeyEvent.ACTION_DOWN) {
			actionCode = 1;
		} else if (action == KeyEvent.ACTION_UP) {
			actionCode = 0;
		}
		if (actionCode != -1) {
			onKey(keyCode, actionCode);
			return true;
		}
		return false;
	}

	/**
	 * Mouse pointers go to onGenericMotion. A move reports every pointer, while any other action
	 * reports only the pointer at the action index.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (!inited.get()) {
			return false;
		}

		final int actionIndex = event.getActionIndex();

		if (event.getToolType(actionIndex) == MotionEvent.TOOL_TYPE_MOUSE) {
			return onGenericMotion(v, event);
		}

		// Subtracting ACTION_POINTER_DOWN folds pointer variants into plain ones:
		// ACTION_POINTER_DOWN (5) becomes 0 (down) and ACTION_POINTER_UP (6) becomes 1 (up), while
		// cancel (3) passes through unchanged.
		final int action = event.getAction() & MotionEvent.ACTION_MASK;

		if (action == MotionEvent.ACTION_MOVE) {
			final int count = event.getPointerCount();

			for (int index = 0; index < count; ++index) {
				onTouch(action, event.getPointerId(index), event.getX(index), event.getY(index));
			}
		} else {
			// pointer down/up are reported as plain down/up
			onTouch(action >= MotionEvent.ACTION_POINTER_DOWN ? action - MotionEvent.ACTION_POINTER_DOWN : action, event.getPointerId(actionIndex), event.getX(actionIndex), event.getY(actionIndex));
		}
		return true;
	}

	/**
	 * Handles only mouse pointers. Plain down and up are consumed with no native call, because
	 * button changes arrive as BUTTON_PRESS and BUTTON_RELEASE; unlisted actions such as hover
	 * enter and exit return false.
	 */
	public boolean onGenericMotion(View view, MotionEvent event) {
		if (!inited.get()) {
			return false;
		}

		final int index = event.getActionIndex();

		if (event.getToolType(index) == MotionEvent.TOOL_TYPE_MOUSE) {
			final float x = event.getX(index);
			final float y = event.getY(index);
			final float scrollH = event.getAxisValue(MotionEvent.AXIS_HSCROLL, index);
			final float scrollV = event.getAxisValue(MotionEvent.AXIS_VSCROLL, index);
			// getActionButton is 0 for actions other than button press and release, so move and
			// scroll reports carry key 0.
			final int action = event.getActionButton();

			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					break;

				case MotionEvent.ACTION_HOVER_MOVE:
				case MotionEvent.ACTION_MOVE: {
					onMouse(2, action, x, y, scrollH, scrollV);
				}
				break;

				case MotionEvent.ACTION_BUTTON_PRESS: {
					onMouse(0, action, x, y, scrollH, scrollV);
				}
				break;

				case MotionEvent.ACTION_BUTTON_RELEASE: {
					onMouse(1, action, x, y, scrollH, scrollV);
				}
				break;

				case MotionEvent.ACTION_SCROLL: {
					onMouse(3, action, x, y, scrollH, scrollV);
				}
				break;

				default:
					return false;
			}
			return true;
		}
		return false;
	}

	public SurfaceView getSurfaceViewAsSurfaceView() {
		return (SurfaceView) mRendererView;
	}

	public XGenSurfaceView getSurfaceView() {
		return mRendererView;
	}

	/**
	 * Null before the first construction and after onDestroy.
	 */
	public static XGenEngineStarter getInstance() {
		return mInstance;
	}

	public static Activity getActivity() {
		return mActivity;
	}

	/**
	 * If receiver registration throws, the error is printed and construction continues without a
	 * receiver, and onDestroy then skips unregistering. The singleton and the inited flag are set
	 * last, so anything that reads them sees a starter whose renderer view already exists.
	 */
	public XGenEngineStarter(Activity activity, String packageName) {
		mActivity = activity;

		// catch screen lock/unlock
		try {
			final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_USER_PRESENT);

			final ScreenStateReceiver receiver = new ScreenStateReceiver();
			mActivity.registerReceiver(receiver, filter);
			mScreenStateReceiver = receiver;
			mReceiverActivity = mActivity;
		} catch (final Exception e) {
			e.printStackTrace();
		}

		if (activeRenderPath == GL_PATH_THREADED_V3) {
			mRendererView = new XGenRenderSurfaceView(mActivity, this);
			Log.d("XGEN", "OpenGL-> Android OpenGL threaded surface created");
		} else {
			mRendererView = new XGenGLSurfaceView(mActivity, this);
			Log.d("XGEN", "OpenGL-> Android OpenGL surface created");
		}

		mInstance = this;
		inited.set(true);
	}

	/**
	 * Clears the receiver fields after unregistering, so a second call skips that step. Clearing
	 * mInstance makes a later retire to stock only flip the render path.
	 */
	public void onDestroy() {
		Log.d("XGEN", "XGenEngineStarter::onDestroy-> begin");

		AndroidFacebookSDK.onDestroy();

		if (mScreenStateReceiver != null && mReceiverActivity != null) {
			try {
				mReceiverActivity.unregisterReceiver(mScreenStateReceiver);
			} catch (final Exception e) {
				e.printStackTrace();
			}
			mScreenStateReceiver = null;
			mReceiverActivity = null;
		}

		if (mRendererView != null) {
			mRendererView.onDestroy();
		}
		mInstance = null;

		Log.d("XGEN", "XGenEngineStarter::onDestroy-> end");
	}

	public void onRestart() {
		Log.d("XGEN", "XGenEngineStarter::onRestart-> begin");
		onrestart();

		Log.d("XGEN", "XGenEngineStarter::onRestart-> end");
	}

	/**
	 * Posts the native pause before pausing the renderer view, the reverse of onResume's order.
	 */
	public void onPause() {
		Log.d("XGEN", "XGenEngineStarter::onPause-> begin");

		postLifecycleOrRunInline(new Runnable() {
			@Override
			public void run() {
				pause();
			}
		}, "onPause");
		mIsActive = false;
		getSurfaceViewAsSurfaceView().setKeepScreenOn(false);

		getSurfaceView().onPause();
		AndroidFacebookSDK.onPause();

		final PowerManager powerManager = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);

		// If the screen is already off when the activity pauses, the device counts as locked until
		// a user-present broadcast arrives.
		if (!powerManager.isScreenOn())
			mIsDeviceLocked = true;

		Log.d("XGEN", "XGenEngineStarter::onPause-> end");
	}

	/**
	 * Resumes the renderer view before the native resume is posted, and marks the starter active
	 * so input is accepted.
	 */
	public void onResume() {
		Log.d("XGEN", "XGenEngineStarter::onResume-> begin");

		getSurfaceView().onResume();
		mIsActive = true;
		AndroidLocalNotificationManager.load();
		AndroidFacebookSDK.onResume();

		postLifecycleOrRunInline(new Runnable() {
			@Override
			public void run() {
				resume();
			}
		}, "onResume");

		Log.d("XGEN", "XGenEngineStarter::onResume-> end");
	}

	public void onStart() {
		Log.d("XGEN", "XGenEngineStarter::onStart-> begin");

		postLifecycleOrRunInline(new Runnable() {
			@Override
			public void run() {
				onstart();
			}
		}, "onStart");

		Log.d("XGEN", "XGenEngineStarter::onStart-> end");
	}

	/**
	 * When the task is posted, onStop blocks for at most 2000 ms; on timeout it returns while
	 * onstop keeps running on the engine thread. When the post is refused, it drains the engine
	 * looper for up to 500 ms and runs onstop inline, so the latch is already at zero when onStop
	 * returns.
	 */
	public void onStop() {
		Log.d("XGEN", "XGenEngineStarter::onStop-> begin");

		final long stopUptime = SystemClock.uptimeMillis();
		// Lets the timeout log tell a task still queued apart from one already running.
		final AtomicBoolean started = new AtomicBoolean(false);
		final CountDownLatch sessionEndLatch = new CountDownLatch(1);
		// Both values are published before posting, so awaitSessionEndSave finds this stop's latch
		// even while the task is queued or running.
		sSessionEndStartUptimeMs = stopUptime;
		sSessionEndLatch = sessionEndLatch;
		final Runnable sessionEnd = new Runnable() {
			@Override
			public void run() {
				try {
					started.set(true);
					onstop();
				} finally {
					// Counting down in finally releases waiters even if onstop throws, instead of
					// leaving them blocked until their timeout.
					sessionEndLatch.countDown();
				}
			}
		};

		boolean posted = false;
		final XGenSurfaceView renderer = mRendererView;
		if (renderer != null) {
			posted = renderer.postLifecycleTask(sessionEnd);
		}

		if (!posted) {
			if (renderer != null) {
				renderer.drainEngineLooperBlocking(500);
			}
			Log.w("XGEN", "XGenEngineStarter::onStop-> inline fallback");
			sessionEnd.run();
		}

		if (posted) {
			boolean finished = false;
			try {
				finished = sessionEndLatch.await(STOP_SAVE_AWAIT_MS, TimeUnit.MILLISECONDS);
			} catch (final InterruptedException e) {
				// Restores the interrupt flag; finished stays false, so the timeout branch logs.
				Thread.currentThread().interrupt();
			}

			final long elapsed = SystemClock.uptimeMillis() - stopUptime;
			if (finished) {
				Log.d("XGEN", "XGenEngineStarter::onStop-> session end finished in " + elapsed + "ms");
			} else {
				Log.w("XGEN", "XGenEngineStarter::onStop-> await timed out after " + elapsed + "ms, started=" + started.get() + ", save continues on the engine thread");
			}
		}

		Log.d("XGEN", "XGenEngineStarter::onStop-> end");
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void setSoundGain(float gain) {
		setMasterSoundGain(gain);
	}

	public void setFrameRate(int fps) {
		getSurfaceView().setFrameRate(fps);
	}

	public void resetFrameRate() {
		getSurfaceView().resetFrameRate();
	}

	/**
	 * Lowercases the manufacturer and model, and drops the manufacturer when the model already
	 * starts with it: "Samsung" and "SM-G930F" give "samsung sm-g930f", and "Google" and "Pixel 7"
	 * give "google pixel 7".
	 */
	private String getDeviceName() {
		final String manufacturer = Build.MANUFACTURER;
		final String model = Build.MODEL;

		String deviceName = manufacturer.toLowerCase();
		final String modelName = model.toLowerCase();

		if (modelName.startsWith(deviceName)) {
			deviceName = modelName;
		} else {
			deviceName = deviceName + " " + modelName;
		}
		return deviceName;
	}

	/**
	 * A minSdk or maxSdk of 0 means no bound on that side, and both bounds are inclusive; the
	 * constructor sets both to 0, so a new matcher checks only the name prefix.
	 */
	public class DeviceMatcher {
		public String prefix;
		public int minSdk;
		public int maxSdk;

		public DeviceMatcher(String prefix) {
			this.prefix = prefix;
			minSdk = 0;
			maxSdk = 0;
		}

		/**
		 * A prefix match: "samsung sm-g930f" matches "samsung sm-g930".
		 */
		public boolean matches(String deviceName) {
			final boolean namesMatch = deviceName.startsWith(prefix);
			boolean minVersionMatch = minSdk == 0 || minSdk <= Build.VERSION.SDK_INT;
			boolean maxVersionMatch = maxSdk == 0 || maxSdk >= Build.VERSION.SDK_INT;

			return namesMatch && minVersionMatch && maxVersionMatch;
		}
	}

	/**
	 * Sends the device name to native code first, whatever the result. On API 28 and above a
	 * device is approved unless a block-list prefix matches; below that it is rejected unless an
	 * allow-list prefix matches.
	 */
	private boolean isVulkanApprovedDevice() {
		final String deviceName = getDeviceName();
		saveVulkanDeviceName(deviceName);

		final int sdkInt = Build.VERSION.SDK_INT;
		boolean deviceApproved = false;

		Log.d("XGEN", "Vulkan-> Android Vulkan device name: " + deviceName + ", api version: " + sdkInt);

		if (sdkInt >= android.os.Build.VERSION_CODES.P) {
			final DeviceMatcher[] notApproved = {
				new DeviceMatcher("motorola moto g(6)"),
				new DeviceMatcher("motorola moto z2 play"),
				new DeviceMatcher("google pixel 7"),
				new DeviceMatcher("google pixel 7a"),
				new DeviceMatcher("google pixel 7 pro"),
				new DeviceMatcher("google pixel 8"),
				new DeviceMatcher("google pixel 8 pro"),
				new DeviceMatcher("xiaomi 2306epn60g"),
				new DeviceMatcher("xiaomi 23078pnd5g"),
				new DeviceMatcher("xiaomi 23090ra98c"),
			};
			deviceApproved = true;

			for (int i = 0; i < notApproved.length; i++) {
				if (notApproved[i].matches(deviceName)) {
					deviceApproved = false;
					break;
				}
			}

			if (deviceApproved) {
				Log.d("XGEN", "Vulkan-> Android Vulkan device approved (Android >= 9.0)");
			} else {
				Log.d("XGEN", "Vulkan-> Android Vulkan device is NOT approved (Android >= 9.0)");
			}
		} else {
			final DeviceMatcher[] approvedNames = {
				new DeviceMatcher("samsung sm-a730"),
				new DeviceMatcher("samsung sm-g920"),
				new DeviceMatcher("samsung sm-g925"),
				new DeviceMatcher("samsung sm-g930"),
				new DeviceMatcher("samsung sm-g935"),
				new DeviceMatcher("samsung sm-g950"),
				new DeviceMatcher("samsung sm-g960"),
				new DeviceMatcher("samsung sm-g965"),
				new DeviceMatcher("samsung sm-g970f"),
				new DeviceMatcher("samsung sm-g973f"),
				new DeviceMatcher("samsung sm-g975f"),
				new DeviceMatcher("samsung sm-n950"),
				new DeviceMatcher("samsung sm-n970f"),
				new DeviceMatcher("samsung sm-n975f"),
				new DeviceMatcher("samsung sm-t585"),
				new DeviceMatcher("lge nexus 5x"),
				new DeviceMatcher("huawei dli-tl20"),
				new DeviceMatcher("huawei vtr-l29"),
				new DeviceMatcher("huawei col-l29"),
				new DeviceMatcher("huawei duk-al20"),
				new DeviceMatcher("google pixel 3 xl"),
				new DeviceMatcher("google pixel 3a"),
			};

			for (int i = 0; i < approvedNames.length; i++) {
				if (approvedNames[i].matches(deviceName)) {
					deviceApproved = true;
					break;
				}
			}

			if (deviceApproved) {
				Log.d("XGEN", "Vulkan-> Android Vulkan device approved (Android < 9.0)");
			} else {
				Log.d("XGEN", "Vulkan-> Android Vulkan device is NOT approved (Android < 9.0)");
			}
		}

		return deviceApproved;
	}

	public static int getActiveRenderPath() {
		return activeRenderPath;
	}

	/**
	 * With a live starter, the renderer view is swapped; otherwise only the path flag changes, so
	 * the next constructor builds the stock view.
	 */
	public static void onRenderThreadRetiredToStock() {
		final XGenEngineStarter starter = mInstance;
		if (starter != null) {
			starter.replaceRendererWithStockView();
		} else {
			Log.w("XGEN", "XGenEngineStarter::onRenderThreadRetiredToStock-> no live starter");
			activeRenderPath = GL_PATH_STOCK;
		}
	}

	/**
	 * Adds and removes views, so it must run on the thread that owns the view hierarchy. The
	 * parent, index, layout params, keep-screen-on state and focus are captured before removal so
	 * the stock view takes the same slot and state. mRendererView and the path are switched before
	 * the attachment check, so later lifecycle calls reach the new view even if it was never
	 * attached.
	 */
	private void replaceRendererWithStockView() {
		if (!(mRendererView instanceof XGenRenderSurfaceView)) {
			Log.d("XGEN", "XGenEngineStarter::replaceRendererWithStockView-> nothing to replace");
			activeRenderPath = GL_PATH_STOCK;
			return;
		}

		final View oldView = (View) mRendererView;
		final ViewParent parent = oldView.getParent();
		final ViewGroup container = parent instanceof ViewGroup ? (ViewGroup) parent : null;
		final int index = container != null ? container.indexOfChild(oldView) : -1;
		final ViewGroup.LayoutParams layoutParams = oldView.getLayoutParams();
		final boolean keepScreenOn = oldView.getKeepScreenOn();
		final boolean focused = oldView.isFocused();

		final XGenGLSurfaceView fallbackView = new XGenGLSurfaceView(mActivity, this);
		mRendererView = fallbackView;
		activeRenderPath = GL_PATH_STOCK;

		if (container == null || index < 0) {
			Log.w("XGEN", "XGenEngineStarter::replaceRendererWithStockView-> renderer is not attached");
			return;
		}

		container.removeViewAt(index);
		if (layoutParams != null) {
			container.addView(fallbackView, index, layoutParams);
		} else {
			container.addView(fallbackView, index);
		}
		fallbackView.setKeepScreenOn(keepScreenOn);
		if (focused) {
			fallbackView.requestFocus();
		}
		// A starter that is currently paused leaves the new view paused too, matching onPause.
		if (!mIsActive) {
			fallbackView.onPause();
		}
		Log.w("XGEN", "XGenEngineStarter::replaceRendererWithStockView-> switched to the stock GL path");
	}

	/**
	 * Returns whether the task was posted; when it was not, the task has already run on the
	 * calling thread by the time this returns.
	 */
	private boolean postLifecycleOrRunInline(final Runnable task, final String taskName) {
		boolean posted = false;
		final XGenSurfaceView renderer = mRendererView;
		if (renderer != null) {
			posted = renderer.postLifecycleTask(task);
		}
		if (!posted) {
			Log.w("XGEN", "XGenEngineStarter::" + taskName + "-> inline fallback");
			task.run();
		}
		return posted;
	}

	/**
	 * Kills the current process at once, so no further lifecycle callbacks run.
	 */
	public static void stopEngine() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Example: onStop began at uptime 10000 and timed out; a call at 12500 asking for 3000 ms
	 * waits min(3000, 4000 - 2500) = 1500 ms. A call at 14500 has a budget of -500 and does not
	 * wait, returning whether the latch already reached zero. It returns true when no onStop has
	 * run.
	 */
	public static boolean awaitSessionEndSave(long timeoutMs) {
		final CountDownLatch latch = sSessionEndLatch;
		if (latch == null) {
			return true;
		}
		final long startUptime = sSessionEndStartUptimeMs;
		if (startUptime != 0) {
			timeoutMs = Math.min(timeoutMs, UI_WAIT_TOTAL_BUDGET_MS - (SystemClock.uptimeMillis() - startUptime));
		}
		if (timeoutMs <= 0) {
			return latch.getCount() == 0;
		}
		try {
			return latch.await(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/**
	 * Screen-on broadcasts are ignored; only screen-off sets the lock flag and only user-present
	 * clears it.
	 */
	public class ScreenStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					Log.d("XGEN", "XGenEngineStarter::BroadcastReceiver::onReceive-> locked");
					mIsDeviceLocked = true;
				} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
					Log.d("XGEN", "XGenEngineStarter::BroadcastReceiver::onReceive-> unlocked");
					mIsDeviceLocked = false;
				}
			}
		}
	}
}
