package com.google.android.gms.tagmanager;

/**
 * Stand-in for an empty tag manager container: every key answers false, 0 or "".
 */
public class Container {
	private final String m_containerId;

	Container(String containerId) {
		m_containerId = containerId;
	}

	public String getContainerId() {
		return m_containerId;
	}

	public boolean getBoolean(String key) {
		return false;
	}

	public double getDouble(String key) {
		return 0;
	}

	public long getLong(String key) {
		return 0;
	}

	public String getString(String key) {
		return "";
	}
}
