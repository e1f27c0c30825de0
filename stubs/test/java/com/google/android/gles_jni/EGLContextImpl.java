package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the platform's EGL context (the device's GL driver): Robolectric has no GL, so the
 * context gives no GL interface.
 */
public class EGLContextImpl extends EGLContext {
	public EGLContextImpl(long handle) {
	}

	@Override
	public GL getGL() {
		// Null here; the platform's context gives its GL interface.
		return null;
	}
}
