/*
 * Runs the native application on its own thread, which owns an OpenGL ES 2 context and drives a
 * frame loop. The UI thread reports surface creation and loss, pause, resume, resize and exit by
 * setting flags while holding the shared ThreadManager monitor and then calling notifyAll.
 * guardedRun waits on that monitor until rendering is possible, builds the context and window
 * surface through EglHelper, and then, outside the monitor, runs up to five queued events and
 * calls updateApplication once per pass. Touch and key input become Runnables on the event queue,
 * so their native callbacks run on this thread. Settings access and dialogs are handed to the UI
 * thread and awaited there, and a crash log saved by onNativeCrashed is read back at the next
 * construction and passed to initApplication.
 */
package com.drarelin.frf.shell;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.drarelin.frf.shell.thread.AppThreadRunner;
import com.drarelin.frf.shell.thread.UIThreadRunner;
import com.drarelin.frf.shell.thread.UIThreadRunnerWithResult;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationThread extends Thread {
	/**
	 * Name of a private app file that carries crash text from onNativeCrashed to the next
	 * construction, which reads it, passes it to native init and deletes it.
	 */
	private final String CRASH_LOG_FILE_NAME = "frf_crash.log";
	
	
	MainActivity m_mainActivity;
	String m_applicationName;
	String m_packagePath;
	String m_downloadedPath;
	private boolean m_paused;
	private int m_width;
	private int m_height;
	private int m_dpi;
	private String m_uniqueDeviceId;
	private boolean m_safeMode = false;
	
	private boolean m_hasSurface;
	private boolean m_waitingForSurface;
	private boolean m_haveEglContext;
	private boolean m_haveEglSurface;
	private boolean m_exited;
	private boolean m_shouldExit;
	private boolean m_kernelStopped;
	/**
	 * Set to true in the monitor block on the pass after a frame that followed a size change;
	 * onWindowResize clears it.
	 */
	private boolean m_renderComplete;
	private boolean m_applicationInitialized = false;
	private GL10 m_gl;
	/**
	 * Starts true so the first pass that has a surface counts as a size change and asks for a
	 * render notification.
	 */
	private boolean m_sizeChanged = true;
	/**
	 * Filled once in guardedRun from the configs with at least a 16-bit buffer and a 16-bit depth;
	 * entry 0 is the default back buffer depth given to EglHelper.
	 */
	private int m_configsCount;
	private int[] m_configBitsPerPixel;
	private boolean m_isSoftKeyboardVisible;
	
	static {
        // The libraries load when the class loads, so the native methods declared below can bind;
        // frf is loaded last, after the other three.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("Vuforia");
        System.loadLibrary("openal");
		System.loadLibrary("frf");
	}
	
	private SharedPreferences m_settingsStorage;
	String m_crashLog;

	private AdManager m_adManager;
	private FacebookProxy m_facebookProxy;
	private QCARHelper m_qcarHelper;
	private URLRequestProxy m_urlRequestProxy;
	private LocationProxy m_locationProxy;
	private AccelerometerProxy m_accelerometerProxy;
	private VideoPlayerProxy m_videoPlayerProxy;
	private MediaManagerProxy m_mediaManagerProxy;
	private AnalyticsManagerProxy m_analyticsManagerProxy;
	/**
	 * Growable buffer of four-float touch records. m_touchDataSize counts the used floats, and
	 * m_touchDataSent is true when no delivery runnable is pending; m_eventQueueLock guards all
	 * three.
	 */
	private float[] m_touchData;
	private boolean m_touchDataSent;
	private int m_touchDataSize;
	/**
	 * True until the first onResume, which passes it to handleUrl so a deep link that launched the
	 * app can be told apart from one that arrives later.
	 */
	private boolean m_firstResume;
	
	/**
	 * Static, so every instance shares it; its monitor guards the lifecycle flags, and both the UI
	 * thread and the application thread wait and notify on it.
	 */
	private static final ThreadManager m_threadManager = new ThreadManager();
	
	/**
	 * Any thread may add to this queue through queueEvent; the frame loop drains it on this
	 * thread, at most five entries per pass.
	 */
	private ArrayList<Runnable> m_eventQueue = new ArrayList<Runnable>();
	private Lock m_eventQueueLock = new ReentrantLock();
	
	/**
	 * Runs on the caller's thread. It reads the screen density, uses the Wi-Fi MAC address as the
	 * device id, records the APK and data paths, migrates old settings, loads any saved crash log,
	 * and creates the proxies that are later handed to initApplication.
	 */
	public ApplicationThread(final MainActivity parent, String applicationName, String adUnitID, String fullScreenAdID, String facebookAppID) {
		m_mainActivity = parent;
		m_applicationName = applicationName;

		DisplayMetrics metrics = new DisplayMetrics();
		m_mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		m_dpi = metrics.densityDpi;

		WifiManager wifiMan = (WifiManager) m_mainActivity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		m_uniqueDeviceId = wifiInf.getMacAddress(); 
		
		ApplicationInfo applicationInfo = m_mainActivity.getApplicationInfo();
		m_packagePath = applicationInfo.sourceDir;
		m_downloadedPath = applicationInfo.dataDir;

		m_settingsStorage = new SecurePreferences(m_mainActivity);
		//Migrate data from old settings storage
		SharedPreferences oldSettingsStorage = m_mainActivity.getPreferences(Context.MODE_PRIVATE);
		// Old settings kept under "settings.dat" in the plain preferences are copied into
		// SecurePreferences as "settings.v2.dat". The old store is cleared only after the commit
		// succeeds, so a failed copy keeps the data for another try on the next launch.
		String oldData = oldSettingsStorage.getString("settings.dat", null);
		if (oldData != null && !oldData.equals("")) {
			boolean result = putDataString("settings.v2.dat", oldData);
			if (!result) {
				Log.e("FRF", "Error: ApplicationThread:: Unable to upgrade settings data!");
				
			} else {
				if (isDebuggable()) {
					Log.d("FRF", "Error: ApplicationThread:: Settings data upgraded!");
				}
				SharedPreferences.Editor editor = oldSettingsStorage.edit();
				editor.clear();
				editor.commit();
			}
		}

		
		// Defaults to empty so initApplication gets a non-null string when there is no crash file;
		// FileNotFoundException is the normal case when nothing crashed.
		m_crashLog = "";
		try {
			FileInputStream inputStream = m_mainActivity.openFileInput(CRASH_LOG_FILE_NAME);
			byte[] buffer = new byte[1024];
			StringBuffer crashLogBuffer = new StringBuffer("");
	
			while (true) {
				int count = inputStream.read(buffer);
				if (count == -1) { break; }
				crashLogBuffer.append(new String(buffer, 0, count));
			}
			inputStream.close();
			m_crashLog = crashLogBuffer.toString();
			// The file is deleted after a complete read, so each crash log reaches native code
			// once.
			m_mainActivity.deleteFile(CRASH_LOG_FILE_NAME);
			
		} catch (FileNotFoundException e) {
			
		} catch (IOException e) {
			e.printStackTrace();
			
		}
		
		m_adManager = new AdManager(m_mainActivity, m_mainActivity.getContentView(), adUnitID, fullScreenAdID);
		m_facebookProxy = new FacebookProxy(m_mainActivity, facebookAppID);
		m_qcarHelper = new QCARHelper(m_mainActivity);
		m_urlRequestProxy = new URLRequestProxy(m_mainActivity);
		m_locationProxy = new LocationProxy(m_mainActivity);
		m_accelerometerProxy = new AccelerometerProxy(m_mainActivity);
		m_videoPlayerProxy = new VideoPlayerProxy(m_mainActivity);
		m_mediaManagerProxy = new MediaManagerProxy(m_mainActivity);
		m_analyticsManagerProxy = new AnalyticsManagerProxy(m_mainActivity);
		
		JSONObject fpOptions = new JSONObject();
		try {
			fpOptions.put("bMultiplayer", false);
			fpOptions.put("bLandscape", true);
			fpOptions.put("bSuppressPauseScreen", true);
			fpOptions.put("bDelegateWorkerThread", false);
			
		} catch (JSONException e) {
			throw new RuntimeException("Error initializing JSON object for fingerprint options", e);
			
		}
		
		// Initial room for six four-float records plus one spare float; onTouch doubles the buffer
		// when needed.
		m_touchData = new float[25];
		m_touchDataSent = true;
		m_touchDataSize = 0;
		
		m_firstResume = true;
	} 
	
	public int getWidth() {
		return m_width;
	}

	public int getHeight() {
		return m_height;
	}

	public int getScreenDPI() {
		return m_dpi;
	}
	
	public String getUniqueDeviceID() {
		return m_uniqueDeviceId;
	}

	public int getConfigCount() {
		return m_configsCount;
	}

	/**
	 * configIndex must lie in 0 to getConfigCount()-1, and guardedRun must already have filled the
	 * array; otherwise the access throws.
	 */
	public int getConfigBitsPerPelAt(int configIndex) {
		return m_configBitsPerPixel[configIndex];
	}

	/**
	 * Replaces the back buffer depth, then creates a new context and a window surface on the GL
	 * view's holder and makes them current on the calling thread, because EGL binds a context to
	 * the thread that makes it current. Returns false only when createContext fails.
	 */
	public boolean create(int bitsPerPixel) {
		m_eglHelper.setBackbufferBitsPerPixel(bitsPerPixel);
        if (m_eglHelper.createContext()) {
        	m_haveEglContext = true;
        	GL10 gl = (GL10) m_eglHelper.createSurface(m_mainActivity.getGLView().getHolder());
			m_threadManager.checkGLDriver(gl);
			m_gl = gl;
			m_haveEglSurface = true;

        } else {
        	return false;
        	
        }
        
        return true;
    }
	
	/**
	 * A lost context on swap drops the surface so it is rebuilt on a later pass. The swap comes
	 * from the frame update, outside the manager's monitor, so it is taken here.
	 */
	public void swapBuffers() {
		if (!m_eglHelper.swap()) {
			synchronized (m_threadManager) {
				stopEglLocked();
			}
		}
	}
	
	/**
	 * Runs the write on the UI thread and blocks the caller until it finishes; the result is the
	 * commit's success. init() copies the arguments into the anonymous operation's fields.
	 */
	boolean putDataString(String key, String data) {
		boolean result = new UIThreadRunnerWithResult<Boolean>(m_mainActivity, new UIThreadRunnerWithResult.Operation<Boolean>() {
			private String key;
			private String data;
			
			public UIThreadRunnerWithResult.Operation<Boolean> init(String _key, String _data) { key = _key; data = _data; return this; }
			
			@Override
			public Boolean perform() {
				SharedPreferences.Editor editor = m_settingsStorage.edit();
		        editor.putString(key, data);
		        return editor.commit();
		    }
			
		}.init(key, data)).startAndWaitUntillComplete();
		return result;
	}
	
	/**
	 * Reads on the UI thread and blocks until done; returns null when the key is absent.
	 */
	String getDataString(String key) throws InterruptedException {
		String result = new UIThreadRunnerWithResult<String>(m_mainActivity, new UIThreadRunnerWithResult.Operation<String>() {
			private String key;
			
			public UIThreadRunnerWithResult.Operation<String> init(String _key) { key = _key; return this; }
			
			@Override
			public String perform() {
				return m_settingsStorage.getString(key, null);
		    }
			
		}.init(key)).startAndWaitUntillComplete();
		
		return result;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		m_facebookProxy.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Sets the flags without the monitor and without notifyAll, so the exit path runs the next
	 * time the loop checks them after entering or being woken in the monitor. Because
	 * m_kernelStopped is set, that path also finishes the activity.
	 */
	public void onKernelStopped() {
		m_shouldExit = true;
		m_kernelStopped = true;
	}
	
	/**
	 * Exceptions that escape guardedRun are logged on the UI thread. The finally block marks this
	 * thread exited and gives up EGL ownership, which wakes requestExitAndWait and
	 * surfaceDestroyed.
	 */
	@Override
	public void run() {
		setName("FRF_AppThread");  

		try {
	        guardedRun();
	        
		} catch (final Exception exception) {
			new UIThreadRunner(m_mainActivity, new UIThreadRunner.Operation() {
				@Override
				public void perform() {
					Log.e("FRF", exception.getMessage() + "-" + exception.toString());
				}
			}).queue();
			
	    } finally {
	    	m_threadManager.threadExiting(this);
	    	
	    }
	}
	
	private EglHelper m_eglHelper;
	
	/**
	 * Holds one display, config, context and window surface. createContext must succeed before
	 * createSurface, swap needs a current surface, and finish tears down the context and then the
	 * display.
	 */
	private class EglHelper {
        
        EGL10 m_egl;
        EGLDisplay m_eglDisplay;
        EGLSurface m_eglSurface;
        EGLConfig m_selectedConfig;
        EGLContext m_eglContext;
        int m_backbufferBitsPerPixel;
        
        public EglHelper() {
           this.m_egl = (EGL10) EGLContext.getEGL();
        }

        public void setBackbufferBitsPerPixel(int value) {
        	this.m_backbufferBitsPerPixel = value;
        }
        
        /**
         * Reuses the display if it is already open but calls eglInitialize every time. It asks for
         * one config with the set buffer size, a 16-bit depth and ES 2 rendering, then creates an
         * ES 2 context. Any failure returns false with no partial cleanup.
         */
        public boolean createContext() {
           	if (m_eglDisplay == null) {
                m_eglDisplay = this.m_egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                if (m_eglDisplay == EGL10.EGL_NO_DISPLAY) {
                	return false;
                }
        	}
        	
    		int[] version = new int[2];
    		if(!this.m_egl.eglInitialize(m_eglDisplay, version)) {
    			return false;
    		}
    		
    		final int EGL_OPENGL_ES2_BIT = 0x0004;
    		int[] configAttribs = {
    				EGL10.EGL_BUFFER_SIZE, this.m_backbufferBitsPerPixel,
    				EGL10.EGL_DEPTH_SIZE, 16,
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, 
                    EGL10.EGL_NONE
            };

    		// configNum[0] is passed in as the array capacity (1), and eglChooseConfig writes the
    		// number of matching configs back into it.
    		int[] configNum = { 1 };
    		EGLConfig possibleConfigs[] = new EGLConfig[configNum[0]];
    		this.m_egl.eglChooseConfig(m_eglDisplay, configAttribs, possibleConfigs, configNum[0], configNum);
    		
    		if (this.m_egl.eglGetError() != EGL10.EGL_SUCCESS) {
    			return false;
    		}
    		if (configNum[0] <= 0) {
    			return false;
    		}
    		
    		m_selectedConfig = possibleConfigs[0];

    		// EGL10 has no constant for this attribute, so the value is written out here together
    		// with the requested client version 2.
    		final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    		final int[] contextAttrib = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
    		m_eglContext = this.m_egl.eglCreateContext(this.m_eglDisplay, this.m_selectedConfig, EGL10.EGL_NO_CONTEXT, contextAttrib);
			int err = this.m_egl.eglGetError();
			if (err != EGL10.EGL_SUCCESS) {
				Log.e("FRF", "ApplicationThread:: Unable to create egl context! err:" + err);
				return false;

			} else if (m_eglContext == null || m_eglContext == EGL10.EGL_NO_CONTEXT) {
				return false;
				
			}

        	// Drops the old surface handle without destroying it, so the next createSurface starts
        	// fresh against the new context.
        	m_eglSurface = null;
        	
            return true;
        }
        
        public void resetContext() {
        	if (this.m_eglDisplay != null) {
        		this.m_egl.eglMakeCurrent(m_eglDisplay, EGL10.EGL_NO_SURFACE,
					EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        	}
        }

        /**
         * Unbinds and destroys any existing surface first, then creates a window surface on the
         * holder and makes it current with the context. Returns null if creation or make-current
         * fails; otherwise returns the context's GL object.
         */
        public GL createSurface(SurfaceHolder holder) {
			if (m_eglSurface != null && m_eglSurface != EGL10.EGL_NO_SURFACE) {
				this.m_egl.eglMakeCurrent(m_eglDisplay, EGL10.EGL_NO_SURFACE,
						EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				this.m_egl.eglDestroySurface(m_eglDisplay, m_eglSurface);
			}

			m_eglSurface = this.m_egl.eglCreateWindowSurface(m_eglDisplay,
					m_selectedConfig, holder, null);

			if (m_eglSurface == null || m_eglSurface == EGL10.EGL_NO_SURFACE) {
				return null;
			}

			if (!this.m_egl.eglMakeCurrent(m_eglDisplay, m_eglSurface,
					m_eglSurface, m_eglContext)) {
				return null;
			}

			return m_eglContext.getGL();
        }

		/**
		 * Returns false only when the swap reports EGL_CONTEXT_LOST; any other error counts as
		 * success.
		 */
		public boolean swap() {
			this.m_egl.eglSwapBuffers(m_eglDisplay, m_eglSurface);
			return this.m_egl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
		}
		
		/**
		 * Unbinds before destroying and nulls the handle, so repeated calls do nothing.
		 */
		public void destroySurface() {
			if (m_eglSurface != null && m_eglSurface != EGL10.EGL_NO_SURFACE) {
				this.m_egl.eglMakeCurrent(m_eglDisplay, EGL10.EGL_NO_SURFACE,
						EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				this.m_egl.eglDestroySurface(m_eglDisplay, m_eglSurface);
				m_eglSurface = null;
			}
		}

        /**
         * Destroys the context before terminating the display and nulls each handle, so a second
         * call does nothing.
         */
        public void finish() {
            if (m_eglContext != null) {
                m_egl.eglDestroyContext(m_eglDisplay, m_eglContext);
                m_eglContext = null;
            }
            if (m_eglDisplay != null) {
                m_egl.eglTerminate(m_eglDisplay);
                m_eglDisplay = null;
            }
        }
        
    }
	
	/**
	 * Tracks which ApplicationThread owns EGL and whether more than one context may exist at once;
	 * its monitor is the lock for all the lifecycle handshakes.
	 */
	private static class ThreadManager {
		private static final int GLES2 = 0x20000;
        private boolean m_glESDriverCheckComplete;
        private int m_glESVersion;
        private boolean m_glESVersionCheckComplete;
        private boolean m_multipleGLESContextsAllowed;
        private ApplicationThread m_eglOwner;

        public ThreadManager() {
        }
        
        /**
         * Synchronized so m_exited is published under the monitor that waiters in surfaceDestroyed
         * and requestExitAndWait check.
         */
        public synchronized void threadExiting(ApplicationThread thread) {
            thread.m_exited = true;
            if (m_eglOwner == thread) {
                m_eglOwner = null;
            }
            
            notifyAll();
        }
        
        /**
         * The Locked suffix means the caller must hold this monitor, since notifyAll would
         * otherwise throw IllegalMonitorStateException. It succeeds when there is no owner or the
         * caller already owns it; otherwise it depends on m_multipleGLESContextsAllowed, which
         * checkGLESVersion leaves false.
         */
        public boolean tryAcquireEglSurfaceLocked(ApplicationThread thread) {
            if (m_eglOwner == thread || m_eglOwner == null) {
                m_eglOwner = thread;
                notifyAll();
                return true;
            }
            checkGLESVersion();
            if (m_multipleGLESContextsAllowed) {
                return true;
            }
            return false;
        }
        
        /**
         * The caller must hold this monitor. Waiters are woken even when the caller was not the
         * owner.
         */
        public void releaseEglSurfaceLocked(ApplicationThread thread) {
            if (m_eglOwner == thread) {
                m_eglOwner = null;
            }
            
            notifyAll();
        }

		/**
		 * Synchronized and run once; after the first call the check is skipped.
		 */
		public synchronized void checkGLDriver(GL10 gl) {
			if (!m_glESDriverCheckComplete) {
				checkGLESVersion();
				if (m_glESVersion < GLES2) {
					m_multipleGLESContextsAllowed = false;
					notifyAll();
				}
				m_glESDriverCheckComplete = true;
			}
		}
		
		private void checkGLESVersion() {
			if (!m_glESVersionCheckComplete) {
				// The GLES version is not queried from the device; it is always treated as below GLES 2.
				m_glESVersion = 0;
				if (m_glESVersion >= GLES2) {
					m_multipleGLESContextsAllowed = true;
				}
				m_glESVersionCheckComplete = true;
			}
		}
     }
	
	/**
	 * The caller must hold the ThreadManager monitor. Only the surface is dropped and
	 * m_haveEglContext stays true, so the loop later recreates just the surface; the flag check
	 * makes repeated calls harmless.
	 */
	private void stopEglLocked() {
        if (m_haveEglSurface) {
            m_haveEglSurface = false;
            m_eglHelper.destroySurface();
            m_threadManager.releaseEglSurfaceLocked(this);
        }
    }
	
	/**
	 * First it opens a throwaway display to list configs with a 16-bit buffer and a 16-bit depth
	 * and record their buffer sizes, then it terminates that display. After that it loops: it
	 * decides state inside the monitor, breaks out only when a surface is ready, and does the
	 * frame work outside it.
	 */
	private void guardedRun() throws InterruptedException {
		
        m_eglHelper = new EglHelper();
        m_haveEglContext = false;
        m_haveEglSurface = false;
        
        try {
            GL10 gl = null;
            boolean createEglSurface = false;
            boolean sizeChanged = false;
            boolean wantRenderNotification = false;
            boolean doRenderNotification = false;
            int framesSinceResetHack = 0;
            
            EGL10 egl = (EGL10) EGLContext.getEGL();
    		EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    		int[] version = new int[2];
    		
    		egl.eglInitialize(dpy, version);
    		
    		int[] configsCount = new int[1];
    		int[] configSpec = {
    				EGL10.EGL_BUFFER_SIZE, 	16,
    				EGL10.EGL_DEPTH_SIZE, 	16,
    				EGL10.EGL_NONE
    		};

    		// With a null array and size 0, eglChooseConfig only reports the match count; the
    		// second call fills an array of that size.
    		egl.eglChooseConfig(dpy, configSpec, null, 0, configsCount);
    		m_configsCount = configsCount[0];
    		
    		EGLConfig configs[] = new EGLConfig[m_configsCount];

    		egl.eglChooseConfig(dpy, configSpec, configs, m_configsCount, configsCount);
    		
    		m_configBitsPerPixel = new int[m_configsCount];
    		for (int i = 0; i < m_configsCount; i++) {
    			int bufferSize[] = new int[1];
    			egl.eglGetConfigAttrib(dpy, configs[i], EGL10.EGL_BUFFER_SIZE, bufferSize);
    			m_configBitsPerPixel[i] = bufferSize[0];
    		}
    		
			egl.eglTerminate(dpy);
			// If no config matched, index 0 does not exist and the throw is caught below, ending
			// the thread.
			m_eglHelper.setBackbufferBitsPerPixel(m_configBitsPerPixel[0]);
			
            Runnable event = null;
            while (true) {
                synchronized (m_threadManager) {                	
                    while (true) {
                        // On exit with native code initialized, one last update of type 1 runs
                        // before deinit. A kernel stop also finishes the activity and waits for
                        // that. The return passes through the finally block, which releases EGL.
                        if (m_shouldExit) {
                        	if (m_applicationInitialized) {
                        		updateApplication(1);
                            	deinitApplication();
                            	
                            	if (m_kernelStopped) {
	                            	(new UIThreadRunner(m_mainActivity, new UIThreadRunner.Operation() { @Override public void perform() {
	                            		ApplicationThread.this.m_mainActivity.finish();
	                            	} })).startAndWaitUntillComplete();
                            	}
                        	}
                        	
                            return;
                        }

                        // While paused, each pass unbinds the context from this thread and drops
                        // the surface but keeps the context.
                        if (m_paused) {
                            m_eglHelper.resetContext();
                			
                			if (m_haveEglSurface) {
                				stopEglLocked();
                			}
                        }

                        // m_waitingForSurface is the handshake that surfaceDestroyed waits on. It
                        // is set only after the EGL surface is dropped, so the UI thread cannot
                        // return from surfaceDestroyed while the surface is still in use.
                        if (!m_hasSurface && !m_waitingForSurface) {
							if (m_haveEglSurface) {
								stopEglLocked();
							}
                            m_waitingForSurface = true;
                            m_threadManager.notifyAll();
                        }
                        
                        if (m_hasSurface && m_waitingForSurface) {
                            m_waitingForSurface = false;
                            m_threadManager.notifyAll();
                        }
                        
                        // doRenderNotification was set at the end of the previous frame if that
                        // frame followed a size change; it is reported here, under the monitor,
                        // through m_renderComplete.
                        if (doRenderNotification) {
                            wantRenderNotification = false;
                            doRenderNotification = false;
                            m_renderComplete = true;
                            m_threadManager.notifyAll();
                        }

                        // Rendering also needs a nonzero size, so the loop waits until
                        // onWindowResize has delivered one.
                        if (!m_paused && m_hasSurface) {
                        	if (m_width > 0 && m_height > 0) {
                                // If we don't have an egl context, try to acquire one.
                                if (!m_haveEglContext) {
                                    if (m_threadManager.tryAcquireEglSurfaceLocked(this)) {
										// The first time the surface is acquired, native code is
										// initialized instead of creating the context here; the
										// pass then starts over at once, so the context is created
										// or an exit is taken without waiting. A zero result from
										// initApplication still marks the application initialized,
										// so the exit path runs deinit, and then requests exit.
										if (!m_applicationInitialized) {
											if (initApplication(null, this.m_adManager, this.m_facebookProxy, this.m_qcarHelper, this.m_urlRequestProxy, this.m_locationProxy, this.m_videoPlayerProxy, this.m_accelerometerProxy, 
												this.m_mediaManagerProxy, this.m_analyticsManagerProxy, this.m_packagePath, this.m_downloadedPath, this.m_crashLog) != 0) {
												m_applicationInitialized = true;
												
											} else {
												m_applicationInitialized = true;
												m_shouldExit = true;
												
											}
											continue;
											
										} else if (m_eglHelper.createContext()) {
		                                    // If context creation fails, the activity is finished
		                                    // and awaited; m_haveEglContext stays false, so the
		                                    // loop goes on to wait.
		                                    m_haveEglContext = true;
                                        } else {
                                        	(new UIThreadRunner(m_mainActivity, new UIThreadRunner.Operation() { @Override public void perform() {
												ApplicationThread.this.m_mainActivity.finish();
											} })).startAndWaitUntillComplete();
                                    	}

                                        m_threadManager.notifyAll();
                                    }
                                }

                                // If we have a egl context and we don't have an EGL surface, try to create one.
                                if (m_haveEglContext && !m_haveEglSurface) {
                                    // The flag is set here, but the surface is created only after
                                    // the monitor is left, through createEglSurface.
                                    m_haveEglSurface = true;
                                    createEglSurface = true;
                                    sizeChanged = true;
                                }

                                if (m_haveEglSurface) {
									// The shared m_sizeChanged flag is handed off to the loop's
									// locals under the monitor, so a resize is seen exactly once.
									if (m_sizeChanged) {
										sizeChanged = true;
										wantRenderNotification = true;
										m_sizeChanged = false;
									}

									m_threadManager.notifyAll();
									// Leaves the monitor to do the frame work; on every other path
									// the loop waits for the next notifyAll from a lifecycle
									// method.
									break;
								}
                        	}
                        }

                        m_threadManager.wait();
                    }
                }
                
                // The surface is built outside the monitor. The frame counter is reset so that, in
                // safe mode, the frames counted 0 and 1 after a new surface skip updateApplication
                // and updates resume from frame 2.
                if (createEglSurface) {
    		        gl = (GL10) m_eglHelper.createSurface(m_mainActivity.getGLView().getHolder());
    		        m_threadManager.checkGLDriver(gl);
    		        m_gl = gl;
                    createEglSurface = false;
                    framesSinceResetHack = 0;
                }

                if (sizeChanged) {
                    sizeChanged = false;
                }

                // Only the count taken at this point, capped at five, is removed; events queued
                // while these run wait for a later pass. The lock is released around run() because
                // some events, such as touch delivery, take it themselves.
                m_eventQueueLock.lock();
				int eventsPending = m_eventQueue.size();
				m_eventQueueLock.unlock();
				for(int counter = Math.min(eventsPending, 5); --counter >= 0;) {
					m_eventQueueLock.lock();
					event = m_eventQueue.remove(0);
					m_eventQueueLock.unlock();
					event.run();
				}
				
				// Outside safe mode every pass updates; in safe mode the first two passes after a
				// surface is created are skipped.
				if (framesSinceResetHack > 1 || !m_safeMode) {
					updateApplication(0);
				}
                framesSinceResetHack++;

                // Deferred to the next pass so the notification is posted under the monitor after
                // this frame has finished.
                if (wantRenderNotification) {
                    doRenderNotification = true;
                }
            }
        } catch (Exception ex) {
        	// Exceptions from the loop, including InterruptedException from wait, are printed
        	// here, so the thread ends without reaching the catch in run.
        	ex.printStackTrace();
        	
        } finally {
            // Teardown happens under the monitor because stopEglLocked requires it; the surface
            // goes before the context and display.
            m_gl = null;
            synchronized (m_threadManager) {
                stopEglLocked();
                m_eglHelper.finish();
            }
        }
    }
	
	/**
	 * Wakes the loop so it can acquire EGL and start rendering.
	 */
	public void surfaceCreated() {
        synchronized (m_threadManager) {
            m_hasSurface = true;
            m_threadManager.notifyAll();
        }
    }
	
	/**
	 * Blocks the UI thread until the loop has dropped its EGL surface and set m_waitingForSurface,
	 * or has exited. An interrupt is recorded again on the thread, but the wait continues.
	 */
	public void surfaceDestroyed() {
        synchronized (m_threadManager) {
            m_hasSurface = false;
            m_threadManager.notifyAll();
            while((!m_waitingForSurface) && (!m_exited)) {
                try {
                    m_threadManager.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
	
	/**
	 * The native pause runs on the calling thread while it holds the monitor; this keeps the loop
	 * out of its monitor block, but not out of frame work it is already doing. The sensor and ad
	 * pauses happen after the monitor is released.
	 */
	public void onPause() {
        synchronized (m_threadManager) {
        	m_paused = true;
        	pauseApplication();
        	m_threadManager.notifyAll();
        }
        
        m_accelerometerProxy.pause();
        m_adManager.onPause();
	}
	
	/**
	 * The deep link is removed from the intent after it is read, so a later resume does not handle
	 * it again; handleUrl receives true only on the first resume.
	 */
	public void onResume() {
        synchronized (m_threadManager) {
        	Uri targetUri =  m_mainActivity.getIntent().getData();
        	m_mainActivity.getIntent().setData(null);
        	
        	if (targetUri != null) {
        		Log.i("FRF", "Info: ApplicationThread:: Incoming deep link: " + targetUri);
        		m_facebookProxy.handleUrl(targetUri, m_firstResume);
        		
        	}
        	
        	m_firstResume = false;
        	m_paused = false;
        	resumeApplication();
        	m_threadManager.notifyAll();
        }
        
        m_accelerometerProxy.resume();
        m_adManager.onResume();
	}
	
	public native int initApplication(Object assetManager, Object adManager, Object facebookProxy, Object qcarHelper, Object urlRequestProxy, Object locationProxy, Object videoPlayerProxy, Object accelerometerProxy, 
			Object mediaManagerProxy, Object analyticsManagerProxy, String packagePath, String downloadedPath, String crashLog);
	
	public native int deinitApplication();
	
	public native int updateApplication(int updateType);
	
	public native int resumeApplication();
	
	public native int pauseApplication();
	
	/**
	 * A width or height of zero keeps the loop waiting, since rendering requires both to be
	 * positive.
	 */
	public void onWindowResize(int w, int h) {
        synchronized (m_threadManager) {
        	m_width = w;
        	m_height = h;
        	m_sizeChanged = true;
        	m_renderComplete = false;
        	m_threadManager.notifyAll();
        }
	}
	
	public native int touchCallback(float[] touchData, int touchDataSize);

	/**
	 * Builds one record per changed pointer for down and up, or one record per pointer for move;
	 * other actions return false. For example, ACTION_POINTER_DOWN for the second pointer shifts
	 * the action right by ACTION_POINTER_ID_SHIFT to get index 1 and yields [0, id, x, y], while a
	 * move with two pointers yields 8 floats.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		// Each touch record is four floats: type (0 down, 1 up, 2 move), pointer id, x, y.
		float[] data = null;

		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
			data  = new float[4];
			data[0] = (action == MotionEvent.ACTION_DOWN) ? 0 : 1;
			data[1] = event.getPointerId(0);
			data[2] = event.getX(0);
			data[3] = event.getY(0);
			
		} else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
			final int pointerIndex = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			data  = new float[4];
			data[0] = (action == MotionEvent.ACTION_POINTER_DOWN) ? 0 : 1;
			data[1] = event.getPointerId(pointerIndex);
			data[2] = event.getX(pointerIndex);
			data[3] = event.getY(pointerIndex);

		} else if (action == MotionEvent.ACTION_MOVE) {
			data  = new float[(event.getPointerCount() * 4)];
			
			for (int i = 0; i < event.getPointerCount(); i++) { 
				data[i * 4 + 0] = 2;
				data[i * 4 + 1] = event.getPointerId(i);
				data[i * 4 + 2] = event.getX(i);
				data[i * 4 + 3] = event.getY(i);
			}
			
		}
				
		if (data != null) {
			// The event queue's lock also guards the touch buffer, which the delivery below takes
			// on the application thread.
			m_eventQueueLock.lock();
			// Grows while the new data would fill the buffer, so one float always stays free. For
			// example, with 25 floats and 20 in use, a 4-float record fits (24 < 25); with 24 in
			// use, the next record needs 28, so the buffer doubles to 50.
			while (m_touchData.length <= (m_touchDataSize + data.length)) {
				Log.w("FRF", "Warning: ApplicationThread:: Touch data limit reached! Doubling the size.");
				final int newSize = m_touchData.length * 2;
				float[] newTouchData = new float[newSize]; 
				System.arraycopy(m_touchData, 0, newTouchData, 0, m_touchData.length);
				m_touchData = newTouchData;
			}
			System.arraycopy(data, 0, m_touchData, m_touchDataSize, data.length);
			m_touchDataSize += data.length;
						
			// Only one delivery runnable is pending at a time; touches that arrive before it runs
			// are appended and sent in the same batch.
			if (m_touchDataSent) {
				m_touchDataSent = false;
				
				queueEvent(new Runnable() { @Override public void run() {
					// Buffered touches are taken under the lock and sent to native code on the
					// application thread; the flag check skips the call if the buffer was already
					// delivered.
					float[] touchData = null;
					m_eventQueueLock.lock();
					if (!m_touchDataSent) {
						touchData = Arrays.copyOf(m_touchData, m_touchDataSize);
						m_touchDataSent = true;
						m_touchDataSize = 0;
					}
					m_eventQueueLock.unlock();
					if (touchData != null) {
						touchCallback(touchData, touchData.length);
					}
				} });
			}
			m_eventQueueLock.unlock();

			// Each handled event pauses the calling thread for 2 ms.
			try { Thread.sleep(2); } catch (InterruptedException e) {}
			
			return true;
			
		}
		
		return false;
	}

	/**
	 * Returns the placeholder string when the package lookup fails.
	 */
	public String getApplicationVersion() {
		String version = "INVALID_VERSION";
		try {
		    PackageInfo packageInfo = m_mainActivity.getPackageManager().getPackageInfo(m_mainActivity.getPackageName(), 0);
		    version = packageInfo.versionName;
		    
		} catch (Exception e) {
			Log.e("FRF", "Error: ApplicationThread:: Unable to get package version!");
		    
		}
		
		return version;
	}
	
	public String getApplicationName() {
		return m_applicationName;
	}
	
	/**
	 * For example, "en-US", or just "en" when the default locale has no country.
	 */
	public String getApplicationLocale() {
		Locale defaultLocale = Locale.getDefault();
		String language = defaultLocale.getLanguage();
		String country = defaultLocale.getCountry();
		String locale = language + (!country.isEmpty() ? "-" + country : "");
		
		return locale;
	}

	public native int keyCallback(int code, int key);

	/**
	 * Volume and unknown keys return false so the system still handles them. Every other key is
	 * consumed and queued with its action and code, captured as final values, and passed to
	 * keyCallback on the application thread.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_UNKNOWN:
				return false;
			
			default:
				final int action = event.getAction();
				final int key = keyCode;
				queueEvent(new Runnable() { @Override public void run() { keyCallback(action, key); } });
				
				try { Thread.sleep(2); } catch (InterruptedException e) {}
				break;
		}
		
		return true;
	}

	public native int textEnteredCallback(String code);
	
	/**
	 * Builds and shows an input dialog on the UI thread and blocks until it is shown, so the true
	 * result means the dialog opened, not that text was entered. Text reaches native code later,
	 * from either the Done button or the IME done action.
	 */
	public boolean showSoftKeyboard() {
		boolean result = new UIThreadRunnerWithResult<Boolean>(m_mainActivity, new UIThreadRunnerWithResult.Operation<Boolean>() {
			@Override
			public Boolean perform() {
				final AlertDialog.Builder builder = new AlertDialog.Builder(m_mainActivity);
				final EditText input = new EditText(m_mainActivity);
				builder.setView(input);
				builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						queueTextEntered(input.getText().toString());
					}
				});
				
				final AlertDialog alert = builder.create();
				alert.show();
				input.requestFocus();
				InputMethodManager inputMethodManager = (InputMethodManager) m_mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				
				input.setOnEditorActionListener(new TextView.OnEditorActionListener() {							
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							queueTextEntered(input.getText().toString());
							alert.hide();
						}
						return false;
					}
				});
				
				return true;
		    }
		}).startAndWaitUntillComplete();
		
		return result;
	}
	
	public boolean hideSoftKeyboard() {
		return new UIThreadRunnerWithResult<Boolean>(m_mainActivity, new UIThreadRunnerWithResult.Operation<Boolean>() {
			@Override
			public Boolean perform() {
				InputMethodManager imm = (InputMethodManager) m_mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// hideSoftInputFromWindow returns true when it hid the keyboard, so the flag
				// records whether the keyboard is still visible, and the method returns whether
				// the hide happened.
				m_isSoftKeyboardVisible = !imm.hideSoftInputFromWindow(m_mainActivity.getGLView().getWindowToken(), 0);
				return !m_isSoftKeyboardVisible;
		    }
		}).startAndWaitUntillComplete();
	}

	/**
	 * Blocks only until the dialog is shown; the user's text arrives later through
	 * queueTextEntered when Ok is pressed.
	 */
	public void showInputPopup(final String message, final String defaultInput) {
		new UIThreadRunner(m_mainActivity, new UIThreadRunner.Operation() {
			@Override
			public void perform() {
				final EditText input = new EditText(m_mainActivity);
				input.setText(defaultInput);
				
				new AlertDialog.Builder(m_mainActivity)
					.setMessage(message)
					.setView(input)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
					    public void onClick(DialogInterface dialog, int whichButton) {
							queueTextEntered(input.getText().toString());
					    }
					}).show();
		    }
		}).startAndWaitUntillComplete();
	}
	
	/**
	 * Sends the text to the native callback through AppThreadRunner rather than through this
	 * class's event queue.
	 */
	private void queueTextEntered(final String text) {
		new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
			@Override
			public void perform() {
				textEnteredCallback(text);
			}
		}).queue();
	}
	
	/**
	 * Blocks the caller until threadExiting marks this thread exited. An interrupt is recorded
	 * again on the thread, but the wait continues. Only after that are the ad and Facebook proxies
	 * destroyed.
	 */
	public void requestExitAndWait() {
        synchronized (m_threadManager) {
            m_shouldExit = true;
            m_threadManager.notifyAll();
            while (!m_exited) {
                try {
                    m_threadManager.wait();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        
        m_adManager.onDestroy();
        m_facebookProxy.onDestroy();
    }

	/**
	 * Safe to call from any thread; the runnable runs on the application thread during a later
	 * frame, and null is rejected.
	 */
	public void queueEvent(Runnable r) {
        if (r == null) {
            throw new IllegalArgumentException("runnable must not be null");
        }

        m_eventQueueLock.lock();
        m_eventQueue.add(r);
        m_eventQueueLock.unlock();
    }

	/**
	 * Set without the monitor and read on each frame pass.
	 */
	public void setSafeMode(boolean on) {
		m_safeMode = on;
	}
	
	boolean isDebuggable() {
		return (m_mainActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
	
	/**
	 * Reads frf.log from the data directory and joins its lines with no separators, since readLine
	 * strips line ends. It then writes the text to the private crash file that the next
	 * construction loads. A missing frf.log throws to the caller before anything is written.
	 */
	void onNativeCrashed() throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(m_downloadedPath + "/" + "frf.log"));
		StringBuilder crashLog = new StringBuilder();
		String line;

		while ((line = reader.readLine()) != null) {
			crashLog.append(line);
		}

		reader.close();
		
		FileOutputStream fOut;
		try {
			fOut = m_mainActivity.openFileOutput(CRASH_LOG_FILE_NAME, Context.MODE_PRIVATE);
			fOut.write(crashLog.toString().getBytes());
			fOut.close();
		} catch(Exception e) {
			e.printStackTrace();
		} 
	}
}
