/* Stand-in for the Facebook Android SDK 3 (sign-in service): answers graph requests from facebook-graph.json. Not the real SDK. */
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.TreeSet;

public class Request {
	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters == null ? new Bundle() : parameters;
		this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
		this.callback = callback;
	}

	public static void executeBatchAsync(Request... requests) {
		for (Request request : requests) request.executeAsync();
	}

	/**
	 * Unlike the Facebook SDK, which runs the request on a background thread, this stub answers at
	 * once on the calling thread and only posts the callback to the main looper.
	 */
	public void executeAsync() {
		final Response response = execute();
		if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
	}

	static JSONObject graph() {
		try (InputStream in = Request.class.getResourceAsStream("/facebook-graph.json")) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new FacebookException("facebook-graph.json unreadable: " + e);
		}
	}

	/**
	 * Only GET /me, the two friend lists and POST to scores or photos get answers here; any other
	 * path fails as unsupported, while the real Graph API serves any path.
	 */
	private Response execute() {
		String request = httpMethod + " " + graphPath;
		if (session == null || !session.isOpened()) return failure(request + ": no open session");
		try {
			JSONObject graph = graph();
			switch (request) {
			case "GET /me":
				return success(new JSONObject(graph.getJSONObject("me").toString()));
			case "GET /me/friends":
			case "GET /v2.0/me/invitable_friends":
				boolean invitable = graphPath.endsWith("invitable_friends");
				JSONArray friends = graph.getJSONArray("friends"), data = new JSONArray();
				for (int i = 0; i < friends.length(); i++) {
					JSONObject friend = friends.getJSONObject(i);
					boolean installed = friend.optBoolean("installed");
					if (invitable && installed) continue;
					JSONObject entry = new JSONObject().put("id", friend.getString("id")).put("name", friend.getString("name"));
					data.put(installed ? entry.put("installed", true) : entry);
				}
				return success(new JSONObject().put("data", data));
			case "POST /me/scores":
			case "POST /me/photos":
				StringBuilder line = new StringBuilder(request);
				for (String key : new TreeSet<String>(parameters.keySet())) {
					Object value = parameters.get(key);
					line.append(' ').append(key).append('=').append(value instanceof Bitmap ? "bitmap" : value);
				}
				Log.i(Session.TAG, line.toString());
				return success(new JSONObject().put("success", true));
			default:
				return failure(request + ": unsupported");
			}
		} catch (JSONException e) {
			return failure(request + ": " + e.getMessage());
		}
	}

	private static Response success(final JSONObject json) {
		return new Response(() -> json, null);
	}

	private static Response failure(String message) {
		Log.i(Session.TAG, "error " + message);
		return new Response(null, new FacebookException(message));
	}
}
