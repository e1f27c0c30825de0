/*
 * Ignores the ad unit id and the request, and every loadAd reports onAdLoaded, whereas the service
 * can report onAdFailedToLoad.
 */
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for the ad service's full-screen ad: loadAd makes it loaded (onAdLoaded); show opens a
 * full-screen solid placeholder (onAdOpened), and closing it gives onAdClosed.
 */
public class InterstitialAd {
	private final Context m_context;
	private AdListener m_adListener;
	private boolean m_loaded;

	public InterstitialAd(Context context) {
		m_context = context;
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		m_adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				m_loaded = true;
				m_adListener.onAdLoaded();
			}
		});
	}

	public boolean isLoaded() {
		return m_loaded;
	}

	public void show() {
		m_loaded = false;
		Dialog dialog = new Dialog(m_context, android.R.style.Theme_NoTitleBar_Fullscreen);
		View placeholder = new View(m_context);
		placeholder.setBackgroundColor(Color.rgb(0, 120, 255));
		dialog.setContentView(placeholder);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				m_adListener.onAdClosed();
			}
		});
		dialog.show();
		m_adListener.onAdOpened();
	}
}
