package com.drarelin.frf.engine;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native FRF engine: the shadows of the shell's native methods record each call
 * here with its arguments and log it, so the start's output and the tests see what the engine
 * received. initApplication keeps the proxies it was handed.
 */
public class Engine {
	public static final class Call {
		public final String name;
		public final Object[] args;
		public final String thread = Thread.currentThread().getName();

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
		}
	}

	private static final List<Call> s_calls = new ArrayList<Call>();
	private static Object[] s_proxies = new Object[0];

	static int record(String name, Object... args) {
		Log.i("FRF", "Engine:: " + name + Arrays.deepToString(args));
		synchronized (s_calls) {
			s_calls.add(new Call(name, args));
		}
		return 1;
	}

	static void keepProxies(Object... proxies) {
		s_proxies = proxies;
	}

	public static <T> T proxy(Class<T> type) {
		for (Object proxy : s_proxies) {
			if (type.isInstance(proxy)) {
				return type.cast(proxy);
			}
		}
		return null;
	}

	public static List<Call> calls(String name) {
		List<Call> found = new ArrayList<Call>();
		synchronized (s_calls) {
			for (Call call : s_calls) {
				if (call.name.equals(name)) {
					found.add(call);
				}
			}
		}
		return found;
	}

	public static void reset() {
		synchronized (s_calls) {
			s_calls.clear();
		}
		s_proxies = new Object[0];
	}
}
