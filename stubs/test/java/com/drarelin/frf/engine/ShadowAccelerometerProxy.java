/*
 * Only records the first dataSize values and answers 1.
 */
package com.drarelin.frf.engine;

import com.drarelin.frf.shell.AccelerometerProxy;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's side of AccelerometerProxy's native method.
 */
@Implements(AccelerometerProxy.class)
public class ShadowAccelerometerProxy {
	@Implementation
	protected int accelerometerCallback(float[] data, int dataSize) {
		return Engine.record("accelerometerCallback", Arrays.copyOf(data, dataSize), dataSize);
	}
}
