package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the tag manager service: publish, the stand-in's own call, keeps the newest version
 * of a container's values, and loading gives the version published then (none: an empty one). One
 * data layer keeps what is pushed.
 */
public class TagManager {
	private static final Map<String, Map<String, Object>> s_published = new HashMap<String, Map<String, Object>>();
	private static TagManager s_instance;
	private final DataLayer m_dataLayer = new DataLayer();

	public static synchronized TagManager getInstance(Context context) {
		if (s_instance == null) {
			s_instance = new TagManager();
		}
		return s_instance;
	}

	public static void publish(String containerId, Map<String, Object> values) {
		synchronized (s_published) {
			s_published.put(containerId, new HashMap<String, Object>(values));
		}
	}

	static Container published(String containerId) {
		synchronized (s_published) {
			Map<String, Object> values = s_published.get(containerId);
			return new Container(values == null ? new HashMap<String, Object>() : values);
		}
	}

	public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
		// The default resource is ignored; the service falls back to it.
		return new PendingResult<ContainerHolder>(new ContainerHolder(containerId));
	}

	public DataLayer getDataLayer() {
		return m_dataLayer;
	}
}
