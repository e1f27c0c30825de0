package com.drarelin.frf.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.drarelin.frf.engine.Engine;
import com.google.android.gms.tagmanager.TagManager;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ServicesTest extends ShellTestBase {
	private static List<String> logs() {
		return ShadowLog.getLogsForTag("FRF").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	@Test
	public void arTrackingInitializesAndFollowsTheActivity() {
		QCARHelper ar = Engine.proxy(QCARHelper.class);
		assertTrue(ar.initialize());
		ar.onPause();
		ar.onResume();
		ar.deinitialize();
		assertTrue(logs().containsAll(List.of("QCAR:: onSurfaceCreated", "QCAR:: onSurfaceChanged 800x480", "QCAR:: onPause", "QCAR:: onResume", "QCAR:: deinit")));
	}

	@Test
	public void configurationComesFromThePublishedContainerAndDataIsPushed() {
		TagManager.publish("GTM-TEST", Map.of("double_coins", "true", "drop_rate", "3.5", "max_lives", 5L, "banner_text", "Smash"));
		AnalyticsManagerProxy analytics = Engine.proxy(AnalyticsManagerProxy.class);
		assertTrue(analytics.init("GTM-TEST"));
		analytics.pushData(new String[] { "level", "mode" }, new String[] { "3", "hard" });
		assertEquals("hard", TagManager.getInstance(m_activity).getDataLayer().get("mode"));
		assertTrue(analytics.getConfigurationBooleanForKey("double_coins"));
		assertEquals(3.5, analytics.getConfigurationDoubleForKey("drop_rate"), 0);
		assertEquals(5, analytics.getConfigurationInt64ForKey("max_lives"));
		assertEquals("Smash", analytics.getConfigurationStringForKey("banner_text"));
		assertEquals("5", analytics.getConfigurationStringForKey("max_lives"));

		TagManager.publish("GTM-TEST", Map.of("max_lives", 9L));
		assertEquals(5, analytics.getConfigurationInt64ForKey("max_lives"));
		analytics.refreshConfiguration();
		assertEquals(9, analytics.getConfigurationInt64ForKey("max_lives"));
		assertFalse(analytics.getConfigurationBooleanForKey("double_coins"));
		assertEquals(0, analytics.getConfigurationDoubleForKey("drop_rate"), 0);
		assertEquals("", analytics.getConfigurationStringForKey("banner_text"));
	}

	@Test
	public void theInstallReferrerReachesBothReceivers() {
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(m_activity.getPackageName()).putExtra("referrer", "utm_source=test");
		m_activity.sendBroadcast(referrer);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logs().containsAll(List.of("CampaignTrackingReceiver:: referrer utm_source=test", "AFReferralReceiver:: referrer utm_source=test")));
	}
}
