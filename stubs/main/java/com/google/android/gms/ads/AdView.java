/*
 * Ignores the ad unit id and size, and loadAd never fails, unlike the service, which can report
 * onAdFailedToLoad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for the ad service's banner: a solid placeholder; loadAd reports onAdLoaded to the
 * listener on the main thread.
 */
public class AdView extends View {
	private AdListener m_adListener;
	private boolean m_paused;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(255, 160, 0));
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdListener(AdListener adListener) {
		m_adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				m_adListener.onAdLoaded();
			}
		});
	}

	public void pause() {
		m_paused = true;
	}

	public void resume() {
		m_paused = false;
	}

	public boolean isPaused() {
		return m_paused;
	}

	public void destroy() {
		m_adListener = null;
	}
}
