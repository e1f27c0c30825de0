package com.drarelin.frf.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;

import com.drarelin.frf.engine.Engine;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class SensorTest extends ShellTestBase {
	private static Location location(double latitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(13.4);
		location.setAltitude(34);
		location.setAccuracy(5);
		return location;
	}

	@Test
	public void locationFollowsTheLastKnownThenTheNewestFix() {
		LocationProxy proxy = Engine.proxy(LocationProxy.class);
		proxy.start(1, 2);
		assertEquals(0, proxy.getLatitude(), 0);
		String provider = proxy.m_locationProvider;
		LocationRequest request = shadowOf(proxy.m_androidLocationManager).getLocationRequests(provider).get(0);
		assertEquals(5000, request.getIntervalMillis());
		assertEquals(500, request.getMinUpdateDistanceMeters(), 0);

		shadowOf(proxy.m_androidLocationManager).setProviderEnabled(provider, false);
		assertFalse(proxy.isServiceEnabled());
		shadowOf(proxy.m_androidLocationManager).setProviderEnabled(provider, true);
		assertTrue(proxy.isServiceEnabled());

		shadowOf(proxy.m_androidLocationManager).setLastKnownLocation(provider, location(52.5));
		proxy.start(1, 0);
		assertEquals(52.5, proxy.getLatitude(), 0);
		shadowOf(proxy.m_androidLocationManager).simulateLocation(provider, location(48.1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(48.1, proxy.getLatitude(), 0);
		assertEquals(13.4, proxy.getLongitude(), 0);
		assertEquals(34, proxy.getAltitude(), 0);
		assertEquals(5, proxy.getAccuracy(), 0);

		proxy.stop();
		assertTrue(shadowOf(proxy.m_androidLocationManager).getLocationUpdateListeners(provider).isEmpty());
	}

	@Test
	public void accelerometerSamplesArriveInGAndTheOrientationFollows() {
		ShadowSensorManager sensors = shadowOf((SensorManager) m_activity.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		sensors.addSensor(accelerometer);
		sensors.addSensor(rotation);
		destroy();
		launch();
		AccelerometerProxy proxy = Engine.proxy(AccelerometerProxy.class);

		assertFalse(proxy.start(3, false));
		assertFalse(proxy.getDeviceOrientationMatrix(new float[16]));
		assertTrue(proxy.start(0, true));
		assertTrue(sensors.hasListener(proxy, accelerometer) && sensors.hasListener(proxy, rotation));

		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 9.80665f, 0, -19.6133f }).build());
		assertArrayEquals(new float[] { 1, 0, -2 }, (float[]) last("accelerometerCallback").args[0], 1e-5f);

		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(new float[] { 0, 0, 0 }).build());
		float[] matrix = new float[16];
		assertTrue(proxy.getDeviceOrientationMatrix(matrix));
		assertArrayEquals(new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 }, matrix, 1e-6f);

		m_controller.pause();
		assertFalse(sensors.hasListener(proxy));
		m_controller.resume();
		assertTrue(sensors.hasListener(proxy, rotation));
		proxy.stop();
		assertFalse(sensors.hasListener(proxy));
	}
}
