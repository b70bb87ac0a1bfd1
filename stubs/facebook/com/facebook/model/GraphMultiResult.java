/*
 * Stand-in for the Facebook Android SDK 3.x GraphMultiResult: a Graph answer holding a "data" list.
 */
package com.facebook.model;

public interface GraphMultiResult extends GraphObject {
	GraphObjectList<GraphObject> getData();
}
