/*
 * Stand-in for the Facebook Android SDK 3.x GraphUser: a user object of the Graph.
 */
package com.facebook.model;

public interface GraphUser extends GraphObject {
	String getId();

	String getName();

	String getFirstName();
}
