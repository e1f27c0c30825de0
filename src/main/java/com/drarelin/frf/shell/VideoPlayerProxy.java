/*
 * Drives a MediaPlayer for native code. prepare loads a video from the app's assets and starts
 * asynchronous preparation, and play hands the player to VideoPlayerActivity. Preparation, errors
 * and completion are reported back through native callbacks queued with AppThreadRunner. play
 * passes on the m_mediaPlayer that prepare creates, so prepare must come first. prepare also
 * stores the error and completion handler pointers and the native player pointer that the listener
 * methods read later, replacing them on each call.
 */
package com.drarelin.frf.shell;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import com.drarelin.frf.shell.thread.AppThreadRunner;
import com.drarelin.frf.shell.thread.UIThreadRunnerWithResult;

import java.io.IOException;

public class VideoPlayerProxy implements MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener {

	MainActivity m_mainActivity;
	MediaPlayer m_mediaPlayer;
	/**
	 * Set by prepare and read later by onError and onCompletion.
	 */
	long m_nativeErrorHandlerPtr;
	long m_nativeCompletedHandlerPtr;
	long m_videoPlayerPtr;
	public static final String MEDIA_PLAYER_OBJECT_KEY = "MEDIA_PLAYER";

	VideoPlayerProxy(MainActivity mainActivity) {
		m_mainActivity = mainActivity;
	}

	/**
	 * Blocks until the UI thread has built the player and called prepareAsync. A true result means
	 * only that preparation began; readiness arrives later through preparedHandlerCallback. An
	 * IOException, e.g. a missing asset, is logged and returns false.
	 */
	boolean prepare(final String filePath, final long nativePreparedHandlerPtr,
			long nativeCompletedHandlerPtr, final long nativeErrorHandlerPtr,
			final long videoPlayerPtr) {
		m_nativeErrorHandlerPtr = nativeErrorHandlerPtr;
		m_nativeCompletedHandlerPtr = nativeCompletedHandlerPtr;
		m_videoPlayerPtr = videoPlayerPtr;
		final VideoPlayerProxy proxy = this;
		final UIThreadRunnerWithResult<Boolean> runner = new UIThreadRunnerWithResult<Boolean>(
				m_mainActivity, new UIThreadRunnerWithResult.Operation<Boolean>() {
					public Boolean perform() {
						try {
							m_mediaPlayer = new MediaPlayer();
							m_mediaPlayer.setOnErrorListener(proxy);
							AssetFileDescriptor afd = m_mainActivity.getAssets()
									.openFd(filePath);
							m_mediaPlayer.setDataSource(
									afd.getFileDescriptor(),
									afd.getStartOffset(), afd.getLength());
							// setDataSource lets the caller close the descriptor as soon as it
							// returns.
							afd.close();
							m_mediaPlayer
									.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
										@Override
										public void onPrepared(
												final MediaPlayer mp) {
											new AppThreadRunner(
													m_mainActivity,
													new AppThreadRunner.Operation() {
														public void perform() {
															preparedHandlerCallback(
																	nativePreparedHandlerPtr,
																	m_videoPlayerPtr);
														}
													}).queue();
										}
									});
							m_mediaPlayer.prepareAsync();
						} catch (IOException ex) {
							Log.w("FRF", "Unable to prepare video player: "
									+ ex.getMessage());
							return false;
						}
						return true;
					}
				});

		boolean result = runner.startAndWaitUntillComplete();
		return result;
	}

	/**
	 * Hands the player and this object, as completion listener, to VideoPlayerActivity through
	 * static setters before starting it, then turns off the transition animation. Blocks until the
	 * UI thread is done; returns false if starting fails.
	 */
	boolean play() {
		final VideoPlayerProxy proxy = this;
		final UIThreadRunnerWithResult<Boolean> runner = new UIThreadRunnerWithResult<Boolean>(
				m_mainActivity, new UIThreadRunnerWithResult.Operation<Boolean>() {
					public Boolean perform() {
						try {
							Intent intent = new Intent(m_mainActivity,
									VideoPlayerActivity.class);
							VideoPlayerActivity.setMediaPlayer(m_mediaPlayer);
							VideoPlayerActivity.setOnCompletionListener(proxy);
							m_mainActivity.startActivity(intent);
							m_mainActivity.overridePendingTransition(0, 0);
						} catch (Exception ex) {
							Log.w("FRF", "Unable to launch video player: "
									+ ex.getMessage());
							return false;
						}
						return true;
					}
				});

		boolean result = runner.startAndWaitUntillComplete();
		return result;
	}

	native int errorHandlerCallback(long nativeHandler, String message);

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		String whatStr;
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			whatStr = "Server Died";
			break;
		default:
			whatStr = "Unknown Error";
			break;
		}

		String extraStr;
		switch (extra) {
		case MediaPlayer.MEDIA_ERROR_IO:
			extraStr = "IO Error";
			break;
		case MediaPlayer.MEDIA_ERROR_MALFORMED:
			extraStr = "Bitstream is not conforming to the related coding standard or file spec";
			break;
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			extraStr = "Unsupported format";
			break;
		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
			extraStr = "Time out";
			break;
		default:
			extraStr = "Unknown Error";
			break;
		}

		final String message = whatStr + " : " + extraStr + "!";

		new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
			public void perform() {
				errorHandlerCallback(m_nativeErrorHandlerPtr, message);
			}
		}).queue();

		return true;
	}

	native int completedHandlerCallback(long nativeHandler, long videoPlayerPtr);

	@Override
	public void onCompletion(MediaPlayer mp) {
		new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
			public void perform() {
				completedHandlerCallback(m_nativeCompletedHandlerPtr,
						m_videoPlayerPtr);
			}
		}).queue();
	}

	native int preparedHandlerCallback(long nativeHandler, long videoPlayerPtr);
}
