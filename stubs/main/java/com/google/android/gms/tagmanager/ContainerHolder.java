package com.google.android.gms.tagmanager;

import android.util.Log;

/**
 * Stand-in for the tag manager's container holder: refresh has nothing to fetch.
 */
public class ContainerHolder {
	private final Container m_container;

	ContainerHolder(Container container) {
		m_container = container;
	}

	public Container getContainer() {
		return m_container;
	}

	public void refresh() {
		Log.i("FRF", "ContainerHolder:: refresh " + m_container.getContainerId());
	}
}
