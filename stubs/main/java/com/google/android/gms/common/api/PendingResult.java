package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the services' pending result: the result is there at once.
 */
public class PendingResult<R> {
	private final R m_result;

	public PendingResult(R result) {
		m_result = result;
	}

	public R await(long time, TimeUnit unit) {
		return m_result;
	}
}
