/*
 * Part of the stand-in for the Facebook Android SDK 3.x graph objects: a GraphObjectList over a
 * JSON array of objects, each seen as a GraphJSONObject.
 */
package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;

import java.util.ArrayList;

import org.json.JSONArray;

class GraphJSONList<T> extends ArrayList<T> implements GraphObjectList<T> {
	@SuppressWarnings("unchecked")
	GraphJSONList(JSONArray array) {
		for (int i = 0; i < array.length(); i++)
			add((T) new GraphJSONObject(array.optJSONObject(i)));
	}

	@Override
	@SuppressWarnings("unchecked")
	public <U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass) {
		return (GraphObjectList<U>) (GraphObjectList<?>) this;
	}
}
