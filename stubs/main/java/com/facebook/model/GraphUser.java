package com.facebook.model;

import java.util.Map;

/**
 * Stand-in for the social service's user object.
 */
public class GraphUser extends GraphObject {
	public GraphUser(Map<String, Object> properties) {
		super(properties);
	}

	public String getId() {
		return (String) getProperty("id");
	}

	public String getName() {
		return (String) getProperty("name");
	}
}
