/*
 * Turns accelerometer and magnetometer readings into a device rotation matrix and two angles. Both
 * sensors feed one listener, and each reading is smoothed by its own VectorMeanFilter into a
 * shared vector. The latest pair of vectors then gives rotation matrix A, which is remapped into
 * B; B and its inverse, applied to the Z axis, yield the orientation and azimuth angles. B stays
 * all zeros until both sensors have produced a usable pair.
 */
package net.calsavo.caramelle.ar;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.util.Log;
import android.widget.TextView;

public class Orientation
{

	public static final double RADIANS_TO_DEGREES = (180 / Math.PI);
	public static final double DEGREES_TO_RADIANS = (Math.PI / 180);

	private SensorManager sensorManager;
	private Sensor sensorAccelerometer;
	private Sensor sensorMagnetic;

	private SensorEventListener listener;

	private TextView statusInfo;

	private float[] mMags = null; // magnetic vector
	private float[] mAccels = null; // accelerometer vector

	private float[] mRotationMatrixA = null;
	private float[] mRotationMatrixB = null;

	private float[] mOrientationVector = null;
	private float[] mAzimuthVector = null;
	private float mOrientation = 0;
	private float mAzimuth = 0;

	private static final float[] sZVector = { 0, 0, 1, 1 }; // gravitational axis

	private VectorMeanFilter mMagFilter;
	private VectorMeanFilter mAccelFilter;


	public Orientation() 
	{
		mMags = new float[3];
		mAccels = new float[3];

		mRotationMatrixA = new float[16];
		mRotationMatrixB = new float[16];
		mOrientationVector = new float[4];
		mAzimuthVector = new float[4];

		// Each sample moves the stored vector 10% toward the reading. For the accelerometer, last
		// 9.8 and input 10.8 give 9.9, a change of 0.1 above the 0.05 threshold, so it is kept;
		// smaller moves repeat the previous output.
		mMagFilter = new VectorMeanFilter(0.1f, 0.1f);
		mAccelFilter = new VectorMeanFilter(0.1f, 0.05f);
	}
	

	public void start( final Context context )
	{
		start(context, null);
	}


	public void start( final Context context, TextView statusInfo )
	{
		this.statusInfo = statusInfo;

		listener = new SensorEventListener() 
		{
			public void onAccuracyChanged(Sensor sensor, int accuracy)
			{							
			}

			public void onSensorChanged(SensorEvent event)
			{				
				Sensor sensor = event.sensor;
				int sensorType = sensor.getType();

				float[] mags = mMags;
				float[] accels = mAccels;

				if (sensorType == Sensor.TYPE_MAGNETIC_FIELD)
					mMagFilter.filterThreshold(event.values, mags);
				else if (sensorType == Sensor.TYPE_ACCELEROMETER)
					mAccelFilter.filterThreshold(event.values, accels);

				// Calculate rotation matrix A, from accelerometer & magnetometer (compass)
				float[] rotationMatrixA = mRotationMatrixA;
				// Returns false without touching the matrices while either vector is still zero or
				// the readings are unusable, e.g. near free fall; the previous angles then remain.
				if (SensorManager.getRotationMatrix(rotationMatrixA, null, accels, mags))
				{
					float[] rotationMatrixB = mRotationMatrixB;
					SensorManager.remapCoordinateSystem(rotationMatrixA, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, rotationMatrixB);// don't update the A matrix please
					float[] orientationVector = mOrientationVector;
					float[] zVec = sZVector;
					Matrix.multiplyMV(orientationVector, 0, rotationMatrixB, 0, zVec, 0);
					mOrientation = (float) (-Math.atan2(orientationVector[0], orientationVector[1]) * RADIANS_TO_DEGREES);

					// Calculate azimuth
					float[] azimuthVector = mAzimuthVector;
					Matrix.invertM(rotationMatrixA, 0, rotationMatrixB, 0);
					Matrix.multiplyMV(azimuthVector, 0, rotationMatrixA, 0, zVec, 0);
					// Shifting by 180 puts the result in 0 to 360. A Z axis mapped to (0, 1) gives
					// atan2 = 0 and azimuth 180; one mapped to (1, 0) gives 270.
					mAzimuth = (float) (180d + Math.atan2(azimuthVector[0],azimuthVector[1]) * RADIANS_TO_DEGREES);
				}

				statusInfo();
			}
		};

		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorMagnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		sensorManager.registerListener(listener, sensorAccelerometer, SensorManager.SENSOR_DELAY_GAME);
		sensorManager.registerListener(listener, sensorMagnetic, SensorManager.SENSOR_DELAY_GAME);
		
		Log.d("AR", "Orientation registerListener");
		
		
	}
	

	public void stop()
	{
		Log.d("AR", "Orientation unregisterListener");
		sensorManager.unregisterListener(listener);
	}
	

	private void statusInfo()
	{
		if ( statusInfo != null )
		{
			String azimuthText = "Azimuth: " + (int)(mAzimuth) + (char)0x00B0;
			statusInfo.setText(azimuthText);
		}
	}
	

	/**
	 * Returns the live array that the listener rewrites on every sensor event, not a copy. A
	 * caller needing a fixed snapshot clones it, as the renderer's touch handling does.
	 */
	public float[] getMatrix() {
		return mRotationMatrixB;
	}

	public float getOrientation() {
		return mOrientation;
	}

	public float getAzimuth() {
		return mAzimuth;
	}
}
