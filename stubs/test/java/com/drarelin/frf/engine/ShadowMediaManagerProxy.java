/*
 * Only records the completion and answers 1.
 */
package com.drarelin.frf.engine;

import com.drarelin.frf.shell.MediaManagerProxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's side of MediaManagerProxy's native method.
 */
@Implements(MediaManagerProxy.class)
public class ShadowMediaManagerProxy {
	@Implementation
	protected int completionCallback(long callbackPointer, boolean isErrorCallback, String errorMessage) {
		return Engine.record("completionCallback", callbackPointer, isErrorCallback, errorMessage);
	}
}
