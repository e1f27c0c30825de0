package com.drarelin.frf.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.drarelin.frf.engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AdTest extends ShellTestBase {
	private AdManager m_ads;

	@Before
	public void initialize() {
		m_ads = Engine.proxy(AdManager.class);
		m_ads.initialize(true, 52.5, 13.4, 34.0, 10.0f);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theBannerIsPlacedAndSlidesInWhenLoaded() {
		assertEquals(52.5, m_ads.m_location.getLatitude(), 0);
		m_ads.show(m_ads.VERTICAL_BOTTOM, m_ads.HORIZONTAL_RIGHT);
		RelativeLayout content = m_activity.getContentView();
		assertSame(m_ads.m_adView, content.getChildAt(1));
		int[] rules = ((RelativeLayout.LayoutParams) m_ads.m_adView.getLayoutParams()).getRules();
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
		assertFalse(m_ads.isShowing());

		idle();
		assertTrue(m_ads.isShowing());
		assertEquals(View.VISIBLE, m_ads.m_adView.getVisibility());

		m_ads.hide();
		assertFalse(m_ads.isShowing());
		assertTrue(m_ads.m_adView.isPaused());
		m_ads.show(m_ads.VERTICAL_BOTTOM, m_ads.HORIZONTAL_RIGHT);
		assertTrue(m_ads.isShowing());
		assertEquals(2, content.getChildCount());
	}

	@Test
	public void hidingBeforeTheLoadCancelsTheSlideIn() {
		m_ads.show(m_ads.VERTICAL_TOP, m_ads.HORIZONTAL_CENTER);
		m_ads.hide();
		idle();
		assertFalse(m_ads.isShowing());
	}

	@Test
	public void theFullScreenAdShowsOnlyWhenLoaded() {
		m_ads.prepareFullScreen();
		assertFalse(m_ads.isFullScreenLoaded());
		m_ads.showFullScreen();
		assertNull(ShadowDialog.getLatestDialog());

		idle();
		assertTrue(m_ads.isFullScreenLoaded());
		m_ads.showFullScreen();
		Dialog ad = ShadowDialog.getLatestDialog();
		assertNotNull(ad);
		assertTrue(ad.isShowing());
	}

	@Test
	public void theBannerFollowsTheActivity() {
		m_ads.show(m_ads.VERTICAL_TOP, m_ads.HORIZONTAL_LEFT);
		m_controller.pause();
		assertTrue(m_ads.m_adView.isPaused());
		m_controller.resume();
		assertFalse(m_ads.m_adView.isPaused());
	}
}
