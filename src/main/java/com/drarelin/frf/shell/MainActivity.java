package com.drarelin.frf.shell;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.RelativeLayout;

public class MainActivity extends FragmentActivity {
	private ApplicationThread m_applicationThread;
	private GLSurfaceView m_glView;
	private RelativeLayout m_contentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The content view comes first: ApplicationThread hands it to AdManager.
		m_contentView = new RelativeLayout(this);
		setContentView(m_contentView);

		m_applicationThread = new ApplicationThread(this, getStringUsingName("app_name"), getStringUsingName("ad_unit_id"),
				getStringUsingName("full_screen_ad_id"), getStringUsingName("facebook_app_id"));
		m_glView = new GLSurfaceView(this, m_applicationThread);
		m_contentView.addView(m_glView);

		m_applicationThread.start();
	}

	private String getStringUsingName(String name) {
		return getString(Utility.getResourceIdUsingName(this, "string", name));
	}

	public ApplicationThread getApplicationThread() {
		return m_applicationThread;
	}

	public RelativeLayout getContentView() {
		return m_contentView;
	}

	public GLSurfaceView getGLView() {
		return m_glView;
	}

	@Override
	protected void onPause() {
		super.onPause();
		m_applicationThread.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_applicationThread.onResume();
	}

	@Override
	protected void onDestroy() {
		m_applicationThread.requestExitAndWait();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		m_applicationThread.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// ApplicationThread.onResume reads the deep link from the current intent.
		setIntent(intent);
	}
}
