/*
 * Callback given a JSON array of users as its only argument.
 */
package com.evsara.snsutils;

import org.json.JSONArray;

public interface SNSFacebookFriendListener 
{
	public void onFacebookGetFrds(JSONArray users);
}
