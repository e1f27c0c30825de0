/*
 * Feeds accelerometer samples to native code and keeps the latest readings for computing a device
 * orientation matrix. start() registers this listener for the accelerometer on the UI thread and
 * waits for it, and optionally also for a rotation-vector or magnetic-field sensor.
 * onSensorChanged scales each accelerometer sample, appends it to a shared buffer and queues at
 * most one app-thread task at a time. That task hands the buffered samples to the native
 * accelerometerCallback. pause() and resume() unregister and re-register the listener using the
 * rate and orientation flag saved by start().
 */
package com.drarelin.frf.shell;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.drarelin.frf.shell.thread.AppThreadRunner;
import com.drarelin.frf.shell.thread.UIThreadRunner;
import com.drarelin.frf.shell.thread.UIThreadRunnerWithResult;

import java.util.Arrays;

public class AccelerometerProxy implements SensorEventListener
{
	MainActivity m_mainActivity;
	SensorManager m_sensorManager;
	Sensor m_accelerometer;
	/**
	 * Holds the rotation-vector sensor, or the magnetic-field sensor when there is none; it is
	 * null when the device has neither.
	 */
	Sensor m_rotationSensor;
	boolean m_calculateOrientation;

	int m_rate;
	boolean m_started;

	boolean m_filter;
	/**
	 * After the first sample these are low-pass filtered accelerometer values. The magnetic-field
	 * path of getDeviceOrientationMatrix reads them.
	 */
	float m_accelerometerValues[];
	/**
	 * Holds rotation-vector components or raw magnetic-field readings, depending on which sensor
	 * m_rotationSensor resolved to.
	 */
	float m_rotationValues[];

	private float m_oneOverEarthGravity;
	/**
	 * True when no delivery task is queued; onSensorChanged sets it false when it queues one, so
	 * samples keep piling up in m_data until that task drains them.
	 */
	private boolean m_dataSent;
	/**
	 * Interleaved x, y, z samples collected since the last delivery, with m_dataSize floats in
	 * use.
	 */
	private float m_data[];
	private int m_dataSize;

	final float FILTERING_FACTOR = 0.05f;


	AccelerometerProxy(MainActivity mainActivity)
	{
		m_mainActivity = mainActivity;
		m_sensorManager = (SensorManager)m_mainActivity.getSystemService(Context.SENSOR_SERVICE);
		m_accelerometer = m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		m_calculateOrientation = false;
		m_started = false;

		// Fall back to the magnetic field sensor when there is no rotation vector sensor
		m_rotationSensor = m_sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		if(m_rotationSensor == null)
		{
			m_rotationSensor = m_sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		}

		m_accelerometerValues = new float[3];
		m_rotationValues = new float[3];

		m_data = new float[25];
		m_dataSize = 0;

		// Multiplying by this turns m/s² into units of gravity, so a reading of 9.80665 becomes
		// about 1.0.
		m_oneOverEarthGravity = 0.10197162f;
		m_filter = false;

		m_dataSent = true;
	}

	public boolean start(final int rate, final boolean calculateOrientation)
	{
		boolean result = new UIThreadRunnerWithResult<Boolean>(m_mainActivity, new UIThreadRunnerWithResult.Operation<Boolean>()
		{
			@Override public Boolean perform()
			{
				int sensorDelay;

				// Any rate other than 0, 1 or 2 returns false before anything is registered.
				switch(rate)
				{
					case 0:
						sensorDelay = SensorManager.SENSOR_DELAY_GAME;
						break;

					case 1:
						sensorDelay = SensorManager.SENSOR_DELAY_UI;
						break;

					case 2:
						sensorDelay = SensorManager.SENSOR_DELAY_NORMAL;
						break;

					default:
						Log.e("FRF", "AccelerometerProxy:: Invalid update rate!");
						return false;
				}

				m_rate = sensorDelay;
				m_sensorManager.registerListener(AccelerometerProxy.this, m_accelerometer,  sensorDelay);

				if(calculateOrientation)
				{
					// Without an orientation sensor the accelerometer registered above is removed
					// again, so nothing stays registered while false is returned.
					if(m_rotationSensor == null)
					{
						m_sensorManager.unregisterListener(AccelerometerProxy.this);
						return false;
					}

					m_sensorManager.registerListener(AccelerometerProxy.this, m_rotationSensor, sensorDelay);

					m_calculateOrientation = true;
				}

				m_started = true;

				return true;
			}
		}).startAndWaitUntillComplete();

		return result;
	}

	public boolean stop()
	{
		new UIThreadRunner(m_mainActivity, new UIThreadRunner.Operation()
		{
			@Override public void perform() { m_sensorManager.unregisterListener(AccelerometerProxy.this);}
		}).startAndWaitUntillComplete();

		// m_started stays set here, so a later resume() re-registers the sensors.
		return true;
	}

	/**
	 * orientationMatrix must hold 16 floats to match the 4x4 raw matrix, and false comes back if
	 * start() never enabled orientation.
	 */
	public boolean getDeviceOrientationMatrix(float[] orientationMatrix)
	{
		if(!m_calculateOrientation)
		{
			return false;
		}

		float rawOrientationMatrix[] = new float[16];

		if(m_rotationSensor.getType() == Sensor.TYPE_ROTATION_VECTOR)
			SensorManager.getRotationMatrixFromVector(rawOrientationMatrix, m_rotationValues);

		else SensorManager.getRotationMatrix(rawOrientationMatrix, null, m_accelerometerValues, m_rotationValues);


		Display display = m_mainActivity.getWindowManager().getDefaultDisplay();

		int axisX, axisY;
		// Remaps the device-frame matrix to the current screen axes. With ROTATION_90, for
		// example, the screen's x axis is the device's y axis.
		switch (display.getRotation())
		{
		case Surface.ROTATION_90:
			axisX = SensorManager.AXIS_Y;
			axisY = SensorManager.AXIS_MINUS_X;
			break;

		case Surface.ROTATION_180:
			axisX = SensorManager.AXIS_MINUS_X;
			axisY = SensorManager.AXIS_MINUS_Y;
			break;

		case Surface.ROTATION_270:
			axisX = SensorManager.AXIS_MINUS_Y;
			axisY = SensorManager.AXIS_X;
			break;

		case Surface.ROTATION_0:
		default:
			axisX = SensorManager.AXIS_X;
			axisY = SensorManager.AXIS_Y;
			break;
		}

		return SensorManager.remapCoordinateSystem(rawOrientationMatrix, axisX, axisY, orientationMatrix);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public synchronized void onSensorChanged(SensorEvent event)
	{
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			// The values are scaled in place, so the buffered data and the filter below both see g
			// units.
			event.values[0] *= m_oneOverEarthGravity;
			event.values[1] *= m_oneOverEarthGravity;
			event.values[2] *= m_oneOverEarthGravity;

			// Grows the buffer before the three writes can overrun it. At 21 of 25 used, 24 < 25
			// leaves it alone. At 24 used, 25 <= 27 doubles it to 50.
			if(m_data.length <= m_dataSize + event.values.length)
			{
				Log.w("FRF", "Warning: ApplicationThread:: Accelerometer data limit reached! Doubling the size.");
				float newData[] = new float[m_data.length * 2];
				System.arraycopy(m_data, 0, newData, 0, m_data.length);
				m_data = newData;
			}

			m_data[m_dataSize + 0] = event.values[0];
			m_data[m_dataSize + 1] = event.values[1];
			m_data[m_dataSize + 2] = event.values[2];
			m_dataSize += 3;

			if(m_dataSent)
			{
				m_dataSent = false;

				new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation()
				{
					@Override public void perform()
					{
						// Takes everything collected so far and empties the buffer under the lock
						// that onSensorChanged appends under, so native code sees each sample once;
						// the call itself runs outside the lock.
						float[] data = null;
						synchronized(AccelerometerProxy.this)
						{
							if(!m_dataSent)
							{
								data = Arrays.copyOf(m_data, m_dataSize);
								m_dataSent = true;
								m_dataSize = 0;
							}
						}
						if(data != null)
						{
							accelerometerCallback(data, data.length);
						}
					}
				}).queue();
			}


			// Low-pass filter: with a stored 0 and a new 1.0, the result is 0.05. The first sample
			// is copied as it is, so the filter does not start from zero.
			if(m_filter)
			{
				m_accelerometerValues[0] = (FILTERING_FACTOR * event.values[0]) + (m_accelerometerValues[0] * (1-FILTERING_FACTOR));
				m_accelerometerValues[1] = (FILTERING_FACTOR * event.values[1]) + (m_accelerometerValues[1] * (1-FILTERING_FACTOR));
				m_accelerometerValues[2] = (FILTERING_FACTOR * event.values[2]) + (m_accelerometerValues[2] * (1-FILTERING_FACTOR));
			}
			else
			{
				m_accelerometerValues[0] = event.values[0];
				m_accelerometerValues[1] = event.values[1];
				m_accelerometerValues[2] = event.values[2];
			}

			m_filter = true;
		}

		else if(event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR || event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
		{
			m_rotationValues[0] = event.values[0];
			m_rotationValues[1] = event.values[1];
			m_rotationValues[2] = event.values[2];
		}

		try
		{
			Thread.sleep(0);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Returns false if start() never succeeded; otherwise it registers again with the saved rate
	 * and only the sensors start() enabled.
	 */
	public boolean resume()
	{
		if(!m_started)
		{
			return false;
		}

		return new UIThreadRunnerWithResult<Boolean>(m_mainActivity, new UIThreadRunnerWithResult.Operation<Boolean>()
		{
			@Override public Boolean perform()
			{
				m_sensorManager.registerListener(AccelerometerProxy.this, m_accelerometer,  m_rate);

				if(m_calculateOrientation)
					m_sensorManager.registerListener(AccelerometerProxy.this, m_rotationSensor, m_rate);

				return true;
			}
		}).startAndWaitUntillComplete();
	}

	public void pause()
	{
		if(m_started)
		{
			new UIThreadRunner(m_mainActivity, new UIThreadRunner.Operation()
			{
				@Override public void perform() { m_sensorManager.unregisterListener(AccelerometerProxy.this);}
			}).startAndWaitUntillComplete();
		}
	}

	/**
	 * Receives a copy sized exactly to the collected samples, so dataSize always equals
	 * data.length, a multiple of three.
	 */
	public native int accelerometerCallback(float[] data, int dataSize);
}
