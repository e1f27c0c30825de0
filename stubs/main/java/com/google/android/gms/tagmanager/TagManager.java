package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;

/**
 * Stand-in for the tag manager service: every container id loads an empty container, and one data
 * layer keeps what is pushed.
 */
public class TagManager {
	private static TagManager s_instance;
	private final DataLayer m_dataLayer = new DataLayer();

	public static synchronized TagManager getInstance(Context context) {
		if (s_instance == null) {
			s_instance = new TagManager();
		}
		return s_instance;
	}

	public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
		return new PendingResult<ContainerHolder>(new ContainerHolder(new Container(containerId)));
	}

	public DataLayer getDataLayer() {
		return m_dataLayer;
	}
}
