package com.drarelin.frf.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.drarelin.frf.engine.Engine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class MediaTest extends ShellTestBase {
	@Test
	public void aPreparedVideoPlaysFullScreenToItsEnd() {
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		VideoPlayerProxy proxy = Engine.proxy(VideoPlayerProxy.class);

		assertTrue(proxy.prepare("intro.mp4", 11, 12, 13, 14));
		assertEquals(14L, last("preparedHandlerCallback").args[1]);

		assertTrue(proxy.play());
		Intent intent = shadowOf(m_activity).getNextStartedActivity();
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		SurfaceView surface = (SurfaceView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		player.surfaceCreated(surface.getHolder());
		assertTrue(proxy.m_mediaPlayer.isPlaying());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(12L, last("completedHandlerCallback").args[0]);
		assertTrue(player.isFinishing());

		shadowOf(proxy.m_mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_IO);
		assertEquals("Server Died : IO Error!", last("errorHandlerCallback").args[1]);

		assertFalse(proxy.prepare("missing.mp4", 11, 12, 13, 14));
	}

	@Test
	public void imagesAreStoredInTheAlbumAndTheMediaStore() throws IOException {
		MediaManagerProxy proxy = Engine.proxy(MediaManagerProxy.class);
		int[] pixels = new int[4 * 3];
		java.util.Arrays.fill(pixels, 0xFFFF8000);
		assertTrue(proxy.storeImage(pixels, 4, 3, 0, 4, 32, "FRF Album", 1, 21));
		assertEquals(false, last("completionCallback").args[1]);
		proxy.storeImage(pixels, 4, 3, 0, 4, 16, "FRF Album", 2, 22);
		assertEquals(false, waitFor("completionCallback", 2).get(1).args[1]);

		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(m_activity.getContentResolver()).getInsertStatements();
		ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
		File stored = new File(values.getAsString(MediaStore.Images.ImageColumns.DATA));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "FRF Album").getAbsoluteFile(), stored.getParentFile());
		assertTrue(stored.length() > 0);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
		assertEquals("image/png", values.getAsString(MediaStore.Images.ImageColumns.MIME_TYPE));
		assertEquals("frf album", values.getAsString(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
		assertEquals(stored.length(), (long) values.getAsLong("_size"));

		proxy.storeImage(pixels, 4, 3, 0, 4, 24, "FRF Album", 1, 23);
		Object[] failed = waitFor("completionCallback", 3).get(2).args;
		assertEquals(true, failed[1]);
		assertEquals("Failed to create bitmap.", failed[2]);

		assertTrue(new File(Environment.getExternalStorageDirectory(), "Blocked").createNewFile());
		proxy.storeImage(pixels, 4, 3, 0, 4, 32, "Blocked", 1, 24);
		assertEquals(true, waitFor("completionCallback", 4).get(3).args[1]);
		waitFor("updateApplication", Engine.calls("updateApplication").size() + 2);
		assertEquals(4, Engine.calls("completionCallback").size());
		assertEquals(inserts.size(), shadowOf(m_activity.getContentResolver()).getInsertStatements().size());
	}

	@Test
	public void imagesAreSharedWithTheMessage() {
		int[] pixels = new int[2 * 2];
		shadowOf(m_activity.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), new ByteArrayOutputStream());
		assertTrue(Engine.proxy(MediaManagerProxy.class).shareImage(pixels, 2, 2, 0, 2, 32, "My score!", "", 31));
		Intent share = shadowOf(m_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("My score!", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(false, last("completionCallback").args[1]);

		Engine.proxy(MediaManagerProxy.class).shareImage(pixels, 2, 2, 0, 2, 32, "Again", "", 32);
		assertEquals(true, waitFor("completionCallback", 2).get(1).args[1]);
	}
}
