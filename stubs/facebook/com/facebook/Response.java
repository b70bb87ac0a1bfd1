/*
 * Stand-in for the Facebook Android SDK 3.x Response: the answer to a Graph request, either a
 * graph object over the returned JSON or an error.
 */
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

public class Response {
	private final GraphObject graphObject;
	private final FacebookRequestError error;

	Response(JSONObject json) {
		graphObject = new GraphJSONObject(json);
		error = null;
	}

	Response(FacebookRequestError error) {
		graphObject = null;
		this.error = error;
	}

	public final FacebookRequestError getError() {
		return error;
	}

	public final GraphObject getGraphObject() {
		return graphObject;
	}

	public final <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
		return graphObject == null ? null : graphObjectClass.cast(graphObject);
	}
}
