/*
 * Keeps the latest three gyroscope readings from the default gyroscope sensor in one lazily
 * created shared instance, and reports the display orientation as a code. start() registers the
 * listener at normal delay and stop() unregisters it; readValue returns the stored values, which
 * stay 0 until the first event arrives. The static instance* methods create the instance through
 * the current activity on first use, then forward to it.
 */
package com.garsanex.android.xgen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;

public class AndroidMotionGyroscope implements SensorEventListener
{
	/**
	 * Rotation rates in rad/s about the x, y and z axes, indexed 0 to 2; readValue with any other
	 * index throws ArrayIndexOutOfBoundsException.
	 */
	private final float[] mGyroscopeValues = new float[] {0.0f, 0.0f, 0.0f};

	private final SensorManager mSensorManager;
	private final Sensor mSensor;

	private static AndroidMotionGyroscope mInstance = null;

	public AndroidMotionGyroscope() 
	{
        mSensorManager = (SensorManager) XGenEngineStarter.getActivity().getSystemService(Context.SENSOR_SERVICE);
    	// getDefaultSensor returns null on a device without a gyroscope.
    	mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
	}

	public static AndroidMotionGyroscope getInstance() 
	{
		if (mInstance == null)
		{
			mInstance = new AndroidMotionGyroscope();
		} 
		return mInstance;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
	}

	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		mGyroscopeValues[0] = event.values[0];
		mGyroscopeValues[1] = event.values[1];
		mGyroscopeValues[2] = event.values[2];
	}

	public void start()
	{
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void stop()
	{
        mSensorManager.unregisterListener(this);
	}

	public float readValue(int axis) 
	{
		return mGyroscopeValues[axis];
	}

	/**
	 * Combines the display rotation with whether width exceeds height: landscape gives 0 or 8,
	 * portrait 1 or 9. Example: ROTATION_270 gives 8 on a wider-than-tall display and 1 on a
	 * taller one. A square display counts as portrait.
	 */
	public int getOrientation() 
	{
		Activity activity = XGenEngineStarter.getActivity();
		Display display = activity.getWindowManager().getDefaultDisplay();
		int displayRotation = display.getRotation();

		int displayOrientation = 1;
		Point displaySize = new Point();
		display.getSize(displaySize);
		if (displaySize.x > displaySize.y) {	// Landscape
			displayOrientation = 0;
		} else if (displaySize.x < displaySize.y) {	// Portrait
			displayOrientation = 1;
		}

		if (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_180) {
			if (displayOrientation == 0) {	// Landscape
				displayRotation = (displayRotation == Surface.ROTATION_0) ? 0 : 8;
			} else {	// Portrait
				displayRotation = (displayRotation == Surface.ROTATION_0) ? 1 : 9;
			}
		} else {
			if (displayOrientation == 0) {	// Landscape
				displayRotation = (displayRotation == Surface.ROTATION_90) ? 0 : 8;
			} else {	// Portrait
				displayRotation = (displayRotation == Surface.ROTATION_90) ? 9 : 1;
			}
		}
		return displayRotation;
	}

	public static void instanceStart()
	{
		AndroidMotionGyroscope instance = getInstance();
		instance.start();
	}

	public static void instanceStop()
	{
		AndroidMotionGyroscope instance = getInstance();
		instance.stop();
	}

	public static float instanceReadValue(int axis)
	{
		AndroidMotionGyroscope instance = getInstance();
		return instance.readValue(axis);
	}
	public static int instanceGetOrientation()
	{
		AndroidMotionGyroscope instance = getInstance();
		return instance.getOrientation();
	}
}
