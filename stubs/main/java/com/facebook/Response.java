package com.facebook;

import com.facebook.model.GraphObject;

/**
 * Stand-in for the social service's response: a graph object or an error.
 */
public class Response {
	private final GraphObject m_graphObject;
	private final FacebookRequestError m_error;

	Response(GraphObject graphObject, FacebookRequestError error) {
		m_graphObject = graphObject;
		m_error = error;
	}

	public GraphObject getGraphObject() {
		return m_graphObject;
	}

	public FacebookRequestError getError() {
		return m_error;
	}
}
