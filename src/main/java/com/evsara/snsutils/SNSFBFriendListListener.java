/*
 * Callback given an array of selected IDs and an extra object.
 */
package com.evsara.snsutils;

public interface SNSFBFriendListListener 
{
	 public void onSendButtonClicked(final String[] selIDList, final Object extra);
}
