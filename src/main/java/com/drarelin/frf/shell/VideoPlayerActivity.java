package com.drarelin.frf.shell;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

/**
 * Shows the MediaPlayer handed over by VideoPlayerProxy full screen, plays it, and at the end
 * hands the completion on and closes.
 */
public class VideoPlayerActivity extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener
{
	private static MediaPlayer s_mediaPlayer;
	private static MediaPlayer.OnCompletionListener s_onCompletionListener;

	public static void setMediaPlayer(MediaPlayer mediaPlayer)
	{
		s_mediaPlayer = mediaPlayer;
	}

	public static void setOnCompletionListener(MediaPlayer.OnCompletionListener listener)
	{
		s_onCompletionListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

		SurfaceView surfaceView = new SurfaceView(this);
		surfaceView.getHolder().addCallback(this);
		setContentView(surfaceView);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		s_mediaPlayer.setDisplay(holder);
		s_mediaPlayer.setOnCompletionListener(this);
		s_mediaPlayer.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		s_onCompletionListener.onCompletion(mp);
		finish();
	}
}
