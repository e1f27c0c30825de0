/*
 * Runs URLRequestProxy against a local HTTP server on a free loopback port and checks the engine
 * callbacks: echoed form posts, AES-encrypted values, an unreachable server, downloads cached by
 * checksum and their reset, a path leaving the cache, network state and browser launches. The
 * server is started before each test and stopped after it. Its handlers count downloads and serve
 * a checksum that a test may change between requests.
 */
package com.drarelin.frf.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;

import com.drarelin.frf.engine.Engine;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class WebTest extends ShellTestBase {
	/**
	 * Body served for downloads; its length is the expected final progress count.
	 */
	private static final byte[] FILE = "frf-level-data".getBytes(StandardCharsets.UTF_8);

	private HttpServer m_server;
	private String m_base;
	/**
	 * Volatile because the server's handler thread reads it while the test thread changes it.
	 */
	private volatile String m_checksum = "abc123";
	private final AtomicInteger m_downloads = new AtomicInteger();
	private URLRequestProxy m_proxy;

	/**
	 * Sends 200 with the exact body length, then closes the body stream, which ends the exchange.
	 */
	private void answer(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which is read back into m_base.
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Echoes the request body, so tests see exactly the encoded form the proxy sent.
		m_server.createContext("/form", exchange -> answer(exchange, "text/plain", exchange.getRequestBody().readAllBytes()));
		m_server.createContext("/files/a/pic.png", exchange -> {
			m_downloads.incrementAndGet();
			answer(exchange, "image/png", FILE);
		});
		m_server.createContext("/files/a/cut.png", exchange -> {
			// Length 0 means a chunked response; sending part of the body and then throwing drops
			// the connection before the body ends, so this download must fail.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(FILE);
			exchange.getResponseBody().flush();
			throw new IOException("Connection lost");
		});
		m_server.createContext("/files/a/pic.md5", exchange -> answer(exchange, "text/plain", m_checksum.getBytes(StandardCharsets.UTF_8)));
		m_server.start();
		m_base = "http://127.0.0.1:" + m_server.getAddress().getPort();
		m_proxy = Engine.proxy(URLRequestProxy.class);
	}

	@After
	public void stopServer() {
		m_server.stop(0);
	}

	@Test
	public void sendRequestPostsTheFormAndHandsOnTheBody() {
		// Expected: the request id as a long, false for no error, and the body form-encoded in the
		// given order with the space as "+".
		m_proxy.sendRequest(m_base + "/form", new String[] { "name", "score" }, new String[] { "Ann B", "12" }, 5, false, null);
		Object[] response = last("responseHandlerCallback").args;
		assertEquals(5L, response[0]);
		assertEquals(false, response[1]);
		assertEquals("name=Ann+B&score=12", new String((byte[]) response[3], StandardCharsets.UTF_8));
	}

	@Test
	public void encryptedValuesAreBase64OfAesWithTheRawKey() throws Exception {
		// The 16-character key is used as raw AES key bytes; the value comes back URL-encoded
		// Base64, and the MIME decoder also accepts line breaks in it.
		m_proxy.sendRequest(m_base + "/form", new String[] { "score" }, new String[] { "12" }, 6, true, "0123456789abcdef");
		String body = new String((byte[]) last("responseHandlerCallback").args[3], StandardCharsets.UTF_8);
		byte[] encrypted = Base64.getMimeDecoder().decode(URLDecoder.decode(body.substring("score=".length()), "UTF-8"));
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(StandardCharsets.UTF_8), "AES"));
		assertEquals("12", new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8));

		// A 5-byte key is not a valid AES key length, so the error flag is expected.
		m_proxy.sendRequest(m_base + "/form", new String[] { "score" }, new String[] { "12" }, 7, true, "short");
		assertEquals(true, waitFor("responseHandlerCallback", 2).get(1).args[1]);
	}

	@Test
	public void anUnreachableServerEndsInTheErrorCallback() {
		// With the server stopped the connection fails, and the error callback carries no body.
		m_server.stop(0);
		m_proxy.sendRequest(m_base + "/form", new String[0], new String[0], 8, false, null);
		Object[] response = last("responseHandlerCallback").args;
		assertEquals(true, response[1]);
		assertNull(response[3]);
	}

	@Test
	public void downloadsAreCachedByChecksumAndReset() throws IOException {
		String url = m_base + "/files/a/pic.png?v=2";
		String checksumUrl = m_base + "/files/a/pic.md5";
		m_proxy.sendFileDownloadRequest(url, 1, "", 2, false);
		// An empty checksum URL gives an empty checksum in the completion.
		assertEquals("", last("fileCompleteCallback").args[5]);
		m_proxy.sendFileDownloadRequest(url, 1, checksumUrl, 2, false);
		Object[] complete = waitFor("fileCompleteCallback", 2).get(1).args;
		assertEquals(false, complete[1]);
		// The cache path is built from host and URL path, with the query folded into the file
		// name: "?v=2" becomes "_v_2_".
		assertEquals("/download_cache/127.0.0.1/files/a/pic_v_2_.png", complete[3]);
		assertEquals("image/png", complete[4]);
		assertEquals("abc123", complete[5]);
		assertEquals((long) FILE.length, last("fileProgressCallback").args[2]);
		File file = new File(m_activity.getApplicationInfo().dataDir + complete[3]);
		assertArrayEquals(FILE, Files.readAllBytes(file.toPath()));

		// Same checksum: the file comes from the cache, so the download count stays at 2.
		m_proxy.sendFileDownloadRequest(url, 1, checksumUrl, 2, false);
		waitFor("fileCompleteCallback", 3);
		assertEquals(2, m_downloads.get());

		m_checksum = "def456";
		// A changed checksum forces a fresh download (count 3) and reports the new checksum.
		m_proxy.sendFileDownloadRequest(url, 1, checksumUrl, 2, false);
		assertEquals("def456", waitFor("fileCompleteCallback", 4).get(3).args[5]);
		assertEquals(3, m_downloads.get());

		m_proxy.sendFileDownloadRequest(m_base + "/files/a/cut.png", 1, "", 0, false);
		assertEquals(true, waitFor("fileCompleteCallback", 5).get(4).args[1]);
		// The failed download must leave no partial cut.png beside the cached file.
		assertFalse(new File(file.getParentFile(), "cut.png").exists());

		assertTrue(m_proxy.resetDownloadedFileCache(url));
		assertFalse(file.exists());
		// Resetting is expected to succeed even when nothing is cached, as here and for a URL that
		// was never downloaded.
		assertTrue(m_proxy.resetDownloadedFileCache(url));
		assertTrue(m_proxy.resetDownloadedFileCache(m_base + "/files/v1.0/level"));
		assertTrue(m_proxy.resetAllDownloadedFilesCache());
		// Resetting everything removes the whole download_cache folder.
		assertFalse(new File(m_activity.getApplicationInfo().dataDir, "download_cache").exists());
	}

	@Test
	public void aPathOutsideTheCacheEndsInTheErrorCallback() {
		// The ".." segments would climb out of the cache folder; the request is expected to fail
		// with no download counted.
		m_proxy.sendFileDownloadRequest(m_base + "/../../files/a/pic.png", 3, "", 0, false);
		assertEquals(true, last("fileCompleteCallback").args[1]);
		assertEquals(0, m_downloads.get());
	}

	@Test
	public void networkAvailabilityFollowsTheConnectivityManager() {
		// The connectivity manager starts with an active network; clearing the active, Wi-Fi and
		// mobile infos makes the proxy report none.
		assertTrue(m_proxy.isNetworkAvailable());
		ConnectivityManager manager = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(null);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertFalse(m_proxy.isNetworkAvailable());
	}

	@Test
	public void theBrowserOpensInAppOrOutside() {
		assertTrue(m_proxy.launchBrowser("http://example.test/news", false, true));
		Intent inApp = shadowOf(m_activity).getNextStartedActivity();
		// An in-app launch starts BrowserActivity; building it from that intent shows which URL it
		// loads.
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, inApp).setup().get();
		WebView webView = browser.findViewById(Utility.getResourceIdUsingName(browser, "id", "webView"));
		assertEquals("http://example.test/news", shadowOf(webView).getLastLoadedUrl());
		// Ordinary links load in the web view, while the window.close URL is intercepted and
		// finishes the activity.
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://example.test/next"));
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://frf/window.close"));
		assertTrue(browser.isFinishing());

		// A local path is loaded from the app's assets folder.
		m_proxy.launchBrowser("help/index.html", true, true);
		browser = Robolectric.buildActivity(BrowserActivity.class, shadowOf(m_activity).getNextStartedActivity()).setup().get();
		webView = browser.findViewById(Utility.getResourceIdUsingName(browser, "id", "webView"));
		assertEquals("file:///android_asset/help/index.html", shadowOf(webView).getLastLoadedUrl());

		// With in-app false, the URL is handed to the system as a VIEW intent.
		m_proxy.launchBrowser("http://example.test/news", false, false);
		Intent outside = shadowOf(m_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals(Uri.parse("http://example.test/news"), outside.getData());
	}
}
