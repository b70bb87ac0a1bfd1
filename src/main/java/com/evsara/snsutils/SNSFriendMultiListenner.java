/*
 * Callback reporting a finished request by error code, request ID and response text.
 */
package com.evsara.snsutils;

public interface SNSFriendMultiListenner 
{
    public void onRequestFinished(final int errorCode,final int requestID,final String response);

}
