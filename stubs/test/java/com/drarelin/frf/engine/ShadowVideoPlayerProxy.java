/*
 * Each callback only records its handler values and answers 1, and no engine receives them.
 */
package com.drarelin.frf.engine;

import com.drarelin.frf.shell.VideoPlayerProxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's side of VideoPlayerProxy's native methods.
 */
@Implements(VideoPlayerProxy.class)
public class ShadowVideoPlayerProxy {
	@Implementation
	protected int errorHandlerCallback(long nativeHandler, String message) {
		return Engine.record("errorHandlerCallback", nativeHandler, message);
	}

	@Implementation
	protected int completedHandlerCallback(long nativeHandler, long videoPlayerPtr) {
		return Engine.record("completedHandlerCallback", nativeHandler, videoPlayerPtr);
	}

	@Implementation
	protected int preparedHandlerCallback(long nativeHandler, long videoPlayerPtr) {
		return Engine.record("preparedHandlerCallback", nativeHandler, videoPlayerPtr);
	}
}
