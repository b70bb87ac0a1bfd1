package com.evsara.snsutils;

import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

public interface SNSFacebookListener 
{
 public void setUserProfile(final String imageUrl, final String name,final String fbid);
    
 
 public void setUserProfile(final String imageUrl, final String name,final String fbid, final String email);

    public void setFbPlayerInfo(final String name,final String fbid);
    
    
    public void showFaceBookInviteFriendsList(final String selectedTitle,
    								          final ArrayList<HashMap<String,Object>> friends_using_app,
    										  final SNSFBFriendListListener listener, 
    								          final Object obj);

    public void onReceiveFBTicket(Message msg);
    
}
