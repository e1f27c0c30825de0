package com.google.android.gms.tagmanager;

import android.util.Log;

/**
 * Stand-in for the tag manager's container holder: holds the version loaded, refresh takes the newest
 * published one.
 */
public class ContainerHolder {
	private final String m_containerId;
	private Container m_container;

	ContainerHolder(String containerId) {
		m_containerId = containerId;
		m_container = TagManager.published(containerId);
	}

	public Container getContainer() {
		return m_container;
	}

	public void refresh() {
		Log.i("FRF", "ContainerHolder:: refresh " + m_containerId);
		m_container = TagManager.published(m_containerId);
	}
}
