package com.drarelin.frf.shell;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Host name verifier that checks host names with the platform's default verifier.
 */
class RelaxedVerifier implements HostnameVerifier {
	/**
	 * Captured once when the class loads, so later default changes are not seen.
	 */
	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	public boolean verify(String name, SSLSession s) {
		return PLATFORM_VERIFIER.verify(name, s);
	}
}
