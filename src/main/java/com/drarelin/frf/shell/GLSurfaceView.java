/*
 * Hosts the rendering surface: a SurfaceView that registers itself as its holder's callback and as
 * its own touch and key listener, and forwards each surface lifecycle event, touch and key press
 * to the ApplicationThread given to its constructor. Surface creation and size changes go to QCAR
 * before the application thread, so QCAR always sees a new size first. On Honeycomb and later, an
 * inner listener watches system UI visibility and, when the bars come back, posts a delayed task
 * that hides them again through the host Activity's decor view.
 */
package com.drarelin.frf.shell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.qualcomm.QCAR.QCAR;

@SuppressLint("NewApi")
public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener, View.OnKeyListener {
	/**
	 * Builds the view without an application thread and without running init, so no holder
	 * callback or listeners are registered.
	 */
	public GLSurfaceView(Context context) {
		super(context);
	}
	
	public GLSurfaceView(Context context, ApplicationThread applicationThread) {
		super(context);
		m_applicationThread = applicationThread;
		// init runs after the field is set because the callbacks it registers dereference
		// m_applicationThread.
		init();
	}
	
	@SuppressLint("NewApi")
	private void init(){
		setFocusable(true);
		setFocusableInTouchMode(true);
		// The view takes focus so that the key listener set below receives key events.
		requestFocus();
		
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		
		// setOnSystemUiVisibilityChangeListener exists only from API 11, hence this guard and the
		// NewApi suppression.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			m_systemUiVisibilityManager = new SystemUiVisibilityManager();
			this.setOnSystemUiVisibilityChangeListener(m_systemUiVisibilityManager);
		}
        
		setOnTouchListener(this);
		setOnKeyListener(this);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		QCAR.onSurfaceCreated();
		m_applicationThread.surfaceCreated();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		m_applicationThread.surfaceDestroyed();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		QCAR.onSurfaceChanged(width, height);
		m_applicationThread.onWindowResize(width, height);
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return m_applicationThread.onTouch(view, event);
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		return m_applicationThread.onKey(view, keyCode, event);
	}
	
	@SuppressLint("NewApi")
	class SystemUiVisibilityManager implements View.OnSystemUiVisibilityChangeListener
	{
		/**
		 * The cast assumes the view's context is an Activity. KitKat and later get sticky
		 * immersive fullscreen with the navigation bar hidden, while Honeycomb up to KitKat only
		 * dims the bars with low profile.
		 */
		Runnable m_systemBarHider = new Runnable(){

			@Override
			public void run() {
				Activity host = (Activity)GLSurfaceView.this.getContext();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					host.getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
				else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					host.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
				}
			}
			
		};
		
		@Override
		public void onSystemUiVisibilityChange(int visibility) {
			// Reacts when either flag is missing from the reported visibility, for example when
			// the bars are swiped back in. Removing before posting keeps at most one pending hide,
			// so a burst of changes restarts the 1500 ms delay instead of queuing several hides.
			if ((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0 || (visibility & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == 0){
				Handler handler = getHandler();
				// getHandler returns null while the view is not attached to a window, and then
				// nothing is scheduled.
				if (handler != null){
					handler.removeCallbacks(m_systemBarHider);					
					handler.postDelayed(m_systemBarHider, 1500);
				}
			}
				
		}
		
	}
	
	private ApplicationThread m_applicationThread;
	private SystemUiVisibilityManager m_systemUiVisibilityManager;
}
