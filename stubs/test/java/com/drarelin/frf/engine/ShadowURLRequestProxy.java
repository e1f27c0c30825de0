/*
 * The callbacks only record and answer 1; for example, makeCrossPlatformFriendly turns "a b:c.txt"
 * into "a_b_c.txt".
 */
package com.drarelin.frf.engine;

import com.drarelin.frf.shell.URLRequestProxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's side of URLRequestProxy's native methods; makeCrossPlatformFriendly
 * replaces every character other than letters, digits, '.', '-', '_' and '/' with '_'.
 */
@Implements(URLRequestProxy.class)
public class ShadowURLRequestProxy {
	@Implementation
	protected int responseHandlerCallback(long nativeHandler, boolean isError, String data, byte[] userData) {
		return Engine.record("responseHandlerCallback", nativeHandler, isError, data, userData);
	}

	@Implementation
	protected int fileCompleteCallback(long nativeHandler, boolean isError, String error, String filePath, String mimeType, String checksum) {
		return Engine.record("fileCompleteCallback", nativeHandler, isError, error, filePath, mimeType, checksum);
	}

	@Implementation
	protected int fileProgressCallback(long nativeHandler, long fileSize, long bytesRead) {
		return Engine.record("fileProgressCallback", nativeHandler, fileSize, bytesRead);
	}

	@Implementation
	protected String makeCrossPlatformFriendly(String str) {
		return str.replaceAll("[^A-Za-z0-9._/-]", "_");
	}
}
