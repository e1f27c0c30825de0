package com.google.android.gles_jni;

import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Stand-in for the device's EGL driver, found by EGLContext.getEGL() on the test classpath: one
 * display with one 32-bit configuration (16-bit depth), contexts, window surfaces and swaps, and
 * EGL_SUCCESS for every call, unless loseContext made the next answer EGL_CONTEXT_LOST.
 */
public class EGLImpl implements EGL10 {
	private static final AtomicInteger s_nextError = new AtomicInteger(EGL_SUCCESS);

	/** Has the next eglGetError report a lost context, as a device does after losing power. */
	public static void loseContext() {
		s_nextError.set(EGL11.EGL_CONTEXT_LOST);
	}

	private final EGLDisplay m_display = new EGLDisplayImpl(1);
	private final EGLConfig m_config = new EGLConfig() {};

	/**
	 * Ignores the display and the attribute list and always reports exactly one configuration,
	 * where a driver reports those matching the attributes.
	 */
	public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
		if (configs != null && configSize > 0) {
			configs[0] = m_config;
		}
		numConfig[0] = 1;
		return true;
	}

	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
		return eglChooseConfig(display, null, configs, configSize, numConfig);
	}

	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		value[0] = attribute == EGL_BUFFER_SIZE ? 32 : attribute == EGL_DEPTH_SIZE ? 16 : 0;
		return true;
	}

	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
		return new EGLContextImpl(1);
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
		return new EGLSurfaceImpl(1);
	}

	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
		return EGL_NO_SURFACE;
	}

	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) {
		return EGL_NO_SURFACE;
	}

	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
		return false;
	}

	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		return true;
	}

	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		return true;
	}

	/**
	 * Answers EGL_NO_CONTEXT even after eglMakeCurrent, where a driver reports the context made
	 * current on the calling thread.
	 */
	public EGLContext eglGetCurrentContext() {
		return EGL_NO_CONTEXT;
	}

	public EGLDisplay eglGetCurrentDisplay() {
		return m_display;
	}

	public EGLSurface eglGetCurrentSurface(int readDraw) {
		return EGL_NO_SURFACE;
	}

	public EGLDisplay eglGetDisplay(Object nativeDisplay) {
		return m_display;
	}

	/**
	 * The lost-context state is static, so it is shared by all instances, and it is cleared by
	 * whichever eglGetError call reads it first.
	 */
	public int eglGetError() {
		return s_nextError.getAndSet(EGL_SUCCESS);
	}

	public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
		majorMinor[0] = 1;
		majorMinor[1] = 4;
		return true;
	}

	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		return true;
	}

	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
		return false;
	}

	public String eglQueryString(EGLDisplay display, int name) {
		return "";
	}

	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
		return false;
	}

	public boolean eglReleaseThread() {
		return true;
	}

	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		return true;
	}

	public boolean eglTerminate(EGLDisplay display) {
		return true;
	}

	public boolean eglWaitGL() {
		return true;
	}

	public boolean eglWaitNative(int engine, Object bindTarget) {
		return true;
	}
}
