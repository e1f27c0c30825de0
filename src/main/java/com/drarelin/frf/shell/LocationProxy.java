/*
 * Gives callers access to Android location. start picks a provider from accuracy and update-rate
 * codes, registers this object for updates and seeds the cached fix with the provider's last known
 * location, and stop unregisters it. Each public method wraps its work in a UIThreadRunner or
 * UIThreadRunnerWithResult Operation and returns what startAndWaitUntillComplete yields. The
 * cached m_location is written by start, onLocationChanged and onProviderEnabled and read by the
 * getters. start must run before isServiceEnabled, because m_locationProvider is only assigned in
 * start.
 */
package com.drarelin.frf.shell;

import android.app.Activity;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.drarelin.frf.shell.thread.UIThreadRunner;
import com.drarelin.frf.shell.thread.UIThreadRunnerWithResult;

public class LocationProxy implements LocationListener {
	public LocationProxy(MainActivity mainActivity) {
		m_mainActivity = mainActivity;
		m_androidLocationManager = (LocationManager)m_mainActivity.getSystemService(Activity.LOCATION_SERVICE);
	}
	
	public void start(final int accuracy, final int updateRate){
		// Inside the anonymous Operation, this is the Operation itself and not the proxy, so the
		// proxy is captured here for requestLocationUpdates.
		final LocationProxy proxy = this;
		
		new UIThreadRunner(m_mainActivity, new UIThreadRunner.Operation() {
			
			@Override
			public void perform() {
				Criteria criteria = new Criteria();
				criteria.setPowerRequirement(Criteria.POWER_LOW);
				criteria.setBearingRequired(false);
				criteria.setAltitudeRequired(false);
				// Any accuracy code other than 0 (NATIVE_ACCURACY_COARSE) selects fine accuracy.
				criteria.setAccuracy(accuracy == NATIVE_ACCURACY_COARSE ? Criteria.ACCURACY_COARSE : Criteria.ACCURACY_FINE);
				criteria.setCostAllowed(false);
				criteria.setSpeedRequired(false);
				
				// enabledOnly is false, so a provider can be chosen even while it is disabled;
				// isServiceEnabled reports that state later.
				m_locationProvider = m_androidLocationManager.getBestProvider(criteria, false);
				
				long minTime = 0;
				float minDist = 0;
				
				// update rate: 0 = continual, 1 = regular, 2 = infrequent
				switch (updateRate) {
				// Rate 1 asks for updates at most every 1000 ms and 100 m of movement, and rate 2
				// every 5000 ms and 500 m. Rate 0 and any unknown code keep 0 and 0, which
				// requests the most frequent updates.
				case 1:
					minTime = 1000 * 1;
					minDist = 100.0f;
					break;
				case 2:
					minTime = 1000 * 5;
					minDist = 500.0f;
					break;
				case 0:
					minTime = 0;
					minDist = 0.0f;
				default:
					break;
				}
				
				m_androidLocationManager.requestLocationUpdates(m_locationProvider, minTime, minDist, proxy);
				// The last known fix may be null, and then the getters answer 0, as for no fix,
				// until an update arrives.
				m_location = m_androidLocationManager.getLastKnownLocation(m_locationProvider);
			}
		}).startAndWaitUntillComplete();
	}
	
	public void stop(){
		final LocationProxy proxy = this;
		
		new UIThreadRunner(m_mainActivity, new UIThreadRunner.Operation() {
			
			@Override
			public void perform() {
				m_androidLocationManager.removeUpdates(proxy);
			}
		}).startAndWaitUntillComplete();
	}
	
	/**
	 * The provider state is queried on each call rather than cached, so it reflects location being
	 * switched off after start.
	 */
	public boolean isServiceEnabled(){
		Boolean result = new UIThreadRunnerWithResult<Boolean>(m_mainActivity, new UIThreadRunnerWithResult.Operation<Boolean>() {
			
			@Override
			public Boolean perform() {
				return m_androidLocationManager.isProviderEnabled(m_locationProvider);
			}
		}).startAndWaitUntillComplete();
		return result;
	}
	
	/**
	 * The four getters share one pattern: they read m_location inside a UIThreadRunnerWithResult
	 * Operation and unbox its result. With no fix they return 0, which cannot be told apart from a
	 * real reading of 0.
	 */
	public double getLatitude(){
		Double result = new UIThreadRunnerWithResult<Double>(m_mainActivity, new UIThreadRunnerWithResult.Operation<Double>() {
			
			@Override
			public Double perform() {
				return m_location != null ? m_location.getLatitude() : 0;
			}
		}).startAndWaitUntillComplete();
		return result;
	}
	
	public double getLongitude(){
		Double result = new UIThreadRunnerWithResult<Double>(m_mainActivity, new UIThreadRunnerWithResult.Operation<Double>() {
			
			@Override
			public Double perform() {
				return m_location != null ? m_location.getLongitude() : 0;
			}
		}).startAndWaitUntillComplete();
		return result;
	}
	
	public double getAltitude(){
		Double result = new UIThreadRunnerWithResult<Double>(m_mainActivity, new UIThreadRunnerWithResult.Operation<Double>() {
			
			@Override
			public Double perform() {
				return m_location != null ? m_location.getAltitude() : 0;
			}
		}).startAndWaitUntillComplete();
		return result;
	}
	
	public float getAccuracy(){
		Float result = new UIThreadRunnerWithResult<Float>(m_mainActivity, new UIThreadRunnerWithResult.Operation<Float>() {
			
			@Override
			public Float perform() {
				return m_location != null ? m_location.getAccuracy() : 0;
			}
		}).startAndWaitUntillComplete();
		return result;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Each update replaces the cached fix, and older fixes are not kept.
		m_location = location;
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		
	}
	
	@Override
	public void onProviderEnabled(String provider) {
		// Re-seeds the cache from the provider chosen in start, not from the provider argument. It
		// can set m_location back to null when that provider has no last known fix.
		m_location = m_androidLocationManager.getLastKnownLocation(m_locationProvider);
	}
	
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	Location m_location;
	String m_locationProvider;
	
	LocationManager m_androidLocationManager;
	MainActivity m_mainActivity;
		
	/**
	 * Accuracy codes accepted by start; only the coarse value is compared.
	 */
	final int NATIVE_ACCURACY_COARSE = 0;
	final int NATIVE_ACCURACY_FINE = 1;
	
	final int STATUS_NO_ERROR = 0;
	final int STATUS_SERVICE_NOT_ENABLED = 1;
	final int STATUS_AUTHORIZATION_FAILED = 2; 
}
