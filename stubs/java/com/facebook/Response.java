/* Stand-in for the Facebook Android SDK 3 (sign-in service). Not the real SDK. */
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
	private final GraphObject graphObject;
	private final FacebookException error;

	Response(GraphObject graphObject, FacebookException error) {
		this.graphObject = graphObject;
		this.error = error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	/**
	 * Gives a FacebookException here; the SDK returns a FacebookRequestError.
	 */
	public FacebookException getError() {
		return error;
	}
}
