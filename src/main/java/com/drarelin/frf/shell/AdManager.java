/*
 * Manages a banner ad and an interstitial ad for the activity. Each public call runs its work on
 * the UI thread and blocks until that work is done. The work is synchronized on the manager so its
 * flags change together. initialize() builds the shared ad request, so it must run before show()
 * or prepareFullScreen(). The banner view is created on the first show() and animated in once the
 * ad SDK reports it loaded; hide() animates it out. prepareFullScreen() must run before
 * isFullScreenLoaded() or showFullScreen(), because those use the interstitial it creates.
 */
package com.drarelin.frf.shell;

import android.location.Location;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.appflood.AppFlood;
import com.drarelin.frf.shell.thread.UIThreadRunner;
import com.drarelin.frf.shell.thread.UIThreadRunnerWithResult;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdManager extends AdListener
{
	MainActivity m_mainActivity;
	RelativeLayout m_parentView;
	AdView m_adView;
	InterstitialAd m_interstitialAd;
	AdRequest m_adRequest;
	Location m_location;
	/**
	 * True from the moment slideIn starts until slideOut starts, so it does not wait for either
	 * animation to finish.
	 */
	boolean m_isShowing;
	boolean m_isAdLoaded;
	/**
	 * Set when show() runs before the banner has loaded, and onAdLoaded uses it to slide the
	 * banner in later.
	 */
	boolean m_slideInOnLoad;

	int m_verticalPosition;
	int m_horizontalPosition;
	boolean m_isAddedToLayout;
	/**
	 * Set by onPause() to record whether the banner was visible.
	 */
	boolean m_showOnResume;

	final int VERTICAL_TOP = 0;
	final int VERTICAL_BOTTOM = 1;

	final int HORIZONTAL_LEFT = 2;
	final int HORIZONTAL_CENTER = 3;
	final int HORIZONTAL_RIGHT = 4;

	String m_adUnitId;
	String m_fullScreenId;

	public AdManager(MainActivity mainActivity, RelativeLayout parentView, String adUnitId, String fullScreenId)
	{
		m_mainActivity = mainActivity;
		m_location = null;
		m_parentView = parentView;
		m_showOnResume = false;
		m_isAdLoaded = false;
		m_slideInOnLoad = false;
		m_adUnitId = adUnitId;
		m_fullScreenId = fullScreenId;
	}

	public void initialize(final boolean isLocationSet, final double latitude, final double longitude, final double altitude, final float accuracy)
	{
		final AdManager manager = this;

		new UIThreadRunner(m_mainActivity, new UIThreadRunner.Operation()
		{
			@Override
			public void perform()
			{
				synchronized(manager)
				{
					// m_location stays null unless the caller supplies a location.
					if(isLocationSet)
					{
						m_location = new Location("FRF");
						m_location.setLatitude(latitude);
						m_location.setLongitude(longitude);
						m_location.setAltitude(altitude);
						m_location.setAccuracy(accuracy);
					}

					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

					// The stored position starts as top-left. A first show(VERTICAL_TOP,
					// HORIZONTAL_LEFT) therefore sets no layout params, and the view keeps the
					// ones it got from addView.
					m_verticalPosition = VERTICAL_TOP;
					m_horizontalPosition = HORIZONTAL_LEFT;

					m_adRequest = new AdRequest.Builder().setLocation(m_location).addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();

					m_adView = null;
					m_interstitialAd = null;
				}
			}
		}).startAndWaitUntillComplete();
	}

	public void show(final int vPos, final int hPos)
	{
		final AdManager manager = this;

		new UIThreadRunner(m_mainActivity, new UIThreadRunner.Operation()
		{
			@Override
			public void perform()
			{
				synchronized(manager)
				{
					// The first call creates the banner hidden and starts loading it. Later calls
					// only resume the existing view.
					if(m_adView == null)
					{
						m_adView = new AdView(m_mainActivity);
						m_adView.setAdUnitId(m_adUnitId);
						m_adView.setAdSize(AdSize.BANNER);
						m_adView.setAdListener(manager);
						m_adView.setVisibility(AdView.GONE);

						m_parentView.addView(m_adView);

						m_adView.setFocusable(true);
						m_adView.setFocusableInTouchMode(true);
						m_adView.loadAd(m_adRequest);
					}

					else
					{
						m_adView.resume();
					}

					if(vPos != m_verticalPosition || hPos != m_horizontalPosition)
					{
						m_verticalPosition = vPos;
						m_horizontalPosition = hPos;

						DisplayMetrics metrics = m_mainActivity.getResources().getDisplayMetrics();

						// The banner is 320x50 dp converted to pixels, so a density of 2.0 gives
						// 640x100 px. Position codes outside the constants add no rule on that
						// axis.
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(320*metrics.density), (int)(50 * metrics.density));

						switch(m_verticalPosition)
						{
						case VERTICAL_TOP:
							layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							break;

						case VERTICAL_BOTTOM:
							layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							break;

						default:
							break;
						}

						switch(m_horizontalPosition)
						{
						case HORIZONTAL_LEFT:
							layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							break;

						case HORIZONTAL_CENTER:
							layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
							break;

						case HORIZONTAL_RIGHT:
							layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							break;

						default:
							break;
						}

						m_adView.setLayoutParams(layoutParams);
					}

					// If the banner has not loaded yet, the slide-in is deferred to onAdLoaded.
					if(!m_isShowing)
					{
						if(m_isAdLoaded)
						{
							slideIn();
						}
						else
						{
							m_slideInOnLoad = true;
						}
					}
				}
			}
		}).startAndWaitUntillComplete();
	}

	public void hide()
	{
		final AdManager manager = this;

		new UIThreadRunner(m_mainActivity, new UIThreadRunner.Operation()
		{
			@Override
			public void perform()
			{
				synchronized(manager)
				{
					// Clearing the flag cancels a slide-in still waiting for the ad to load.
					m_slideInOnLoad = false;
					if(m_isShowing)
					{
						slideOut();
					}
				}
			}
		}).startAndWaitUntillComplete();
	}

	/**
	 * Locks because the flag is written on the UI thread inside synchronized blocks.
	 */
	public boolean isShowing()
	{
		synchronized(this)
		{
			return m_isShowing;
		}
	}

	public void prepareFullScreen()
	{
		final AdManager manager = this;

		new UIThreadRunner(m_mainActivity, new UIThreadRunner.Operation()
		{
			@Override
			public void perform()
			{
				synchronized (manager)
				{
					// The interstitial and its logging listener are created once. Every call then
					// requests a fresh load with the shared request.
					if (m_interstitialAd == null)
					{
						m_interstitialAd = new InterstitialAd(m_mainActivity);
						m_interstitialAd.setAdUnitId(m_fullScreenId);

						m_interstitialAd.setAdListener(new AdListener()
						{
							@Override
							public void onAdLoaded() {}

							@Override
							public void onAdFailedToLoad(int errorCode)
							{
								switch(errorCode)
								{
								case AdRequest.ERROR_CODE_INTERNAL_ERROR:
									Log.e("FRF", "Error: AdManager:: Internal error!");
									break;

								case AdRequest.ERROR_CODE_INVALID_REQUEST:
									Log.e("FRF", "Error: AdManager:: Invalid request!");
									break;

								case AdRequest.ERROR_CODE_NETWORK_ERROR:
									Log.e("FRF", "Error: AdManager:: Network request!");
									break;

								case AdRequest.ERROR_CODE_NO_FILL:
									Log.e("FRF", "Error: AdManager:: No fill!");
									break;
								}
							}

							@Override
							public void onAdOpened() {}

							@Override
							public void onAdClosed() {}
						});
					}

					m_interstitialAd.loadAd(m_adRequest);
				}
			}
		}).startAndWaitUntillComplete();
	}

	public boolean isFullScreenLoaded()
	{
		final AdManager manager = this;

		return new UIThreadRunnerWithResult<Boolean>(m_mainActivity, new UIThreadRunnerWithResult.Operation<Boolean>()
		{
			@Override
			public Boolean perform()
			{
				synchronized(manager)
				{
					// Runs on the UI thread and needs prepareFullScreen() to have created
					// m_interstitialAd.
					return m_interstitialAd.isLoaded();
				}
			}
		}).startAndWaitUntillComplete();
	}

	public void showFullScreen()
	{
		final AdManager manager = this;

		new UIThreadRunner(m_mainActivity, new UIThreadRunner.Operation()
		{
			@Override
			public void perform()
			{
				synchronized(manager)
				{
					// When nothing has loaded yet, this only logs and returns without waiting for
					// a load.
					if(m_interstitialAd.isLoaded())
					{
						m_interstitialAd.show();
					}
					else
					{
						Log.i("FRF", "Warning: AdManager:: showFullScreenAd called but full screen ad is not loaded yet!");
					}
				}
			}
		}).startAndWaitUntillComplete();
	}

	private void slideIn()
	{
		LinearInterpolator linearInterpolator = new LinearInterpolator();

		// The banner starts one of its own heights off its edge: upward for top, downward for
		// bottom. It then moves to its place over 250 ms. For any other vertical code it does not
		// move but still becomes visible.
		float y0 = 0.0f;

		switch(m_verticalPosition)
		{
		case VERTICAL_TOP:
			y0 = -1.0f;
			break;

		case VERTICAL_BOTTOM:
			y0 = 1.0f;
			break;

		default:
			break;
		}

		TranslateAnimation anim = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, y0, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

		anim.setInterpolator(linearInterpolator);
		anim.setDuration(250);

		m_adView.clearAnimation();
		m_adView.startAnimation(anim);
		m_adView.setVisibility(AdView.VISIBLE);
		m_isShowing = true;
	}

	private void slideOut()
	{
		LinearInterpolator linearInterpolator = new LinearInterpolator();

		// This mirrors slideIn, moving the banner one height past its edge. The view is set to
		// GONE only when the animation ends, so it stays drawn while it moves.
		float y1 = 0.0f;

		switch(m_verticalPosition)
		{
		case VERTICAL_TOP:
			y1 = -1.0f;
			break;

		case VERTICAL_BOTTOM:
			y1 = 1.0f;
			break;

		default:
			break;
		}

		TranslateAnimation animation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, y1);

		animation.setInterpolator(linearInterpolator);
		animation.setDuration(250);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				synchronized(this)
				{
				}
			}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation)
			{
				m_adView.setVisibility(AdView.GONE);
			}
		});

		m_adView.clearAnimation();
		m_adView.startAnimation(animation);
		m_isShowing = false;

		// The banner is paused once hidden. show() resumes it on the next call.
		m_adView.pause();
	}

	/**
	 * Called by the ad SDK for the banner. A show() that came before the load is finished here.
	 */
	@Override
	public void onAdLoaded()
	{
		m_isAdLoaded = true;
		if(m_slideInOnLoad)
		{
			slideIn();
			m_slideInOnLoad = false;
		}
	}

	@Override
	public void onAdFailedToLoad(int errorCode)
	{
		switch(errorCode)
		{
		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			Log.e("FRF", "Error: AdManager:: Internal error!");
			break;

		case AdRequest.ERROR_CODE_INVALID_REQUEST:
			Log.e("FRF", "Error: AdManager:: Invalid request!");
			break;

		case AdRequest.ERROR_CODE_NETWORK_ERROR:
			Log.e("FRF", "Error: AdManager:: Network request!");
			break;

		case AdRequest.ERROR_CODE_NO_FILL:
			Log.e("FRF", "Error: AdManager:: No fill!");
			break;
		}
	}

	@Override
	public void onAdOpened() {}

	@Override
	public void onAdClosed() {}

	@Override
	public void onAdLeftApplication() {}

	public void onPause()
	{
		// Remembers whether the banner was visible before the activity paused.
		if(m_isShowing)
			m_showOnResume = true;
		else
			m_showOnResume = false;

		if(m_adView != null)
			m_adView.pause();
	}

	public void onResume()
	{
		if(m_adView != null)
			m_adView.resume();
	}

	public void onDestroy()
	{
		// Destroys the banner if it was ever shown, and shuts down the AppFlood SDK as well.
		if(m_adView != null)
			m_adView.destroy();

		AppFlood.destroy();
	}

}
