package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the social service's requests, run against an in-memory graph: GET answers what is
 * stored at the path, an empty "data" list for an empty edge of a stored node, or an error; POST
 * to an edge stores the parameters under a new id, which it answers, and makes them the edge's one
 * "data" entry; DELETE removes. putGraphObject is the stand-in's own call that fills the graph.
 */
public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private static final Map<String, Map<String, Object>> s_graph = new HashMap<String, Map<String, Object>>();
	private static int s_nextId = 1;

	private final String m_graphPath;
	private final Bundle m_parameters;
	private final HttpMethod m_httpMethod;
	private final Callback m_callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		this(session, graphPath, parameters, httpMethod, null);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		m_graphPath = graphPath;
		m_parameters = parameters == null ? new Bundle() : parameters;
		m_httpMethod = httpMethod;
		m_callback = callback;
	}

	/**
	 * Stores the object at the path and at its id ("id", or a new one); answers the id.
	 */
	public static String putGraphObject(String graphPath, Map<String, Object> object) {
		synchronized (s_graph) {
			Map<String, Object> stored = new HashMap<String, Object>(object);
			if (!stored.containsKey("id")) {
				stored.put("id", String.valueOf(s_nextId++));
			}
			String id = (String) stored.get("id");
			s_graph.put(graphPath, stored);
			s_graph.put(id, stored);
			return id;
		}
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			public void onCompleted(Response response) {
				GraphObject me = response.getGraphObject();
				callback.onCompleted(me == null ? null : new GraphUser(me.asMap()), response);
			}
		});
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
			public void onCompleted(Response response) {
				List<GraphUser> users = null;
				if (response.getGraphObject() != null) {
					users = new ArrayList<GraphUser>();
					JSONArray friends = (JSONArray) response.getGraphObject().getProperty("data");
					for (int i = 0; i < friends.length(); ++i) {
						JSONObject friend = friends.optJSONObject(i);
						users.add(new GraphUser(Map.of("id", friend.optString("id"), "name", friend.optString("name"))));
					}
				}
				callback.onCompleted(users, response);
			}
		});
	}

	/**
	 * Answers from the in-memory graph without any network call, unlike the SDK, which sends the
	 * request to the Graph API.
	 */
	public Response executeAndWait() {
		synchronized (s_graph) {
			if (m_httpMethod == HttpMethod.POST) {
				Map<String, Object> object = new HashMap<String, Object>();
				for (String key : m_parameters.keySet()) {
					object.put(key, m_parameters.get(key));
				}
				Map<String, Object> answer = new HashMap<String, Object>();
				answer.put("id", putGraphObject(m_graphPath, object));
				s_graph.put(m_graphPath, Map.of("data", new JSONArray().put(new JSONObject(object))));
				return new Response(new GraphObject(answer), null);
			}
			Map<String, Object> stored = m_httpMethod == HttpMethod.DELETE ? s_graph.remove(m_graphPath) : s_graph.get(m_graphPath);
			int edge = m_graphPath.indexOf('/');
			if (stored == null && m_httpMethod == HttpMethod.GET && edge > 0 && s_graph.containsKey(m_graphPath.substring(0, edge))) {
				stored = new HashMap<String, Object>();
				stored.put("data", new JSONArray());
			}
			if (stored == null) {
				return new Response(null, new FacebookRequestError("Unknown path: " + m_graphPath));
			}
			return new Response(new GraphObject(new HashMap<String, Object>(stored)), null);
		}
	}

	/**
	 * Runs the request later on the main looper and returns nothing, while the SDK runs it off the
	 * main thread and returns a RequestAsyncTask.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Response response = executeAndWait();
				if (m_callback != null) {
					m_callback.onCompleted(response);
				}
			}
		});
	}

	/**
	 * Runs each request on its own rather than as one batch call.
	 */
	public static void executeBatchAsync(Request... requests) {
		for (Request request : requests) {
			request.executeAsync();
		}
	}
}
