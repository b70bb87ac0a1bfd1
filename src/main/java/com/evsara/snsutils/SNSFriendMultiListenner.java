package com.evsara.snsutils;

public interface SNSFriendMultiListenner 
{
    public void onRequestFinished(final int requestID,final int errorCode,final String errMessage);

}
