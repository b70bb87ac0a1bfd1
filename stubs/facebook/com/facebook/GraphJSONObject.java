/*
 * Part of the stand-in for the Facebook Android SDK 3.x graph objects: one view over a JSON object
 * answering as GraphObject, GraphMultiResult and GraphUser.
 */
package com.facebook;

import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONObject;

class GraphJSONObject implements GraphMultiResult, GraphUser {
	private final JSONObject json;

	GraphJSONObject(JSONObject json) {
		this.json = json;
	}

	@Override
	public Object getProperty(String propertyName) {
		return json.opt(propertyName);
	}

	@Override
	public JSONObject getInnerJSONObject() {
		return json;
	}

	@Override
	public GraphObjectList<GraphObject> getData() {
		JSONArray data = json.optJSONArray("data");
		return data == null ? null : new GraphJSONList<GraphObject>(data);
	}

	@Override
	public String getId() {
		return json.optString("id", null);
	}

	@Override
	public String getName() {
		return json.optString("name", null);
	}

	@Override
	public String getFirstName() {
		return json.optString("first_name", null);
	}
}
