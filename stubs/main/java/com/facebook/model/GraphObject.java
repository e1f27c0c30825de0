package com.facebook.model;

import java.util.Map;

/**
 * Stand-in for the social service's graph object: a map of properties.
 */
public class GraphObject {
	private final Map<String, Object> m_properties;

	public GraphObject(Map<String, Object> properties) {
		m_properties = properties;
	}

	public Map<String, Object> asMap() {
		return m_properties;
	}

	public Object getProperty(String name) {
		return m_properties.get(name);
	}
}
