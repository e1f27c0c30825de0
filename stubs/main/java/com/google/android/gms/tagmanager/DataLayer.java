package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the tag manager's data layer: keeps what is pushed.
 */
public class DataLayer {
	private final Map<String, Object> m_data = new HashMap<String, Object>();

	public synchronized void push(Map<String, Object> update) {
		// Shallow merge; the service merges nested maps.
		m_data.putAll(update);
	}

	public synchronized Object get(String key) {
		return m_data.get(key);
	}
}
