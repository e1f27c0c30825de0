package com.google.android.gms.tagmanager;

import java.util.Map;

/**
 * Stand-in for a tag manager container: one published version of its values, read as the service
 * converts them; a key that is not there answers false, 0 or "".
 */
public class Container {
	private final Map<String, Object> m_values;

	Container(Map<String, Object> values) {
		m_values = values;
	}

	public boolean getBoolean(String key) {
		return Boolean.parseBoolean(getString(key));
	}

	public double getDouble(String key) {
		try {
			return Double.parseDouble(getString(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public long getLong(String key) {
		return (long) getDouble(key);
	}

	public String getString(String key) {
		Object value = m_values.get(key);
		return value == null ? "" : String.valueOf(value);
	}
}
