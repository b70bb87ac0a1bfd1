/*
 * Stand-in for the Facebook Android SDK 3.x GraphObject: a Graph answer seen through its JSON.
 */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	Object getProperty(String propertyName);

	JSONObject getInnerJSONObject();
}
