/*
 * Callbacks a host implements to receive profile fields, a player's ID and name, a request to show
 * a friend list built from maps, and an android.os.Message. The two setUserProfile overloads
 * differ only by a leading fbid.
 */
package com.evsara.snsutils;

import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

public interface SNSFacebookListener 
{
 public void setUserProfile(final String name, final String gender,final String locale);
    
 
 public void setUserProfile(final String fbid, final String name,final String gender, final String locale);

    public void setFbPlayerInfo(final String fbid,final String name);
    
    
    public void showFaceBookInviteFriendsList(final String selectedTitle,
    								          final ArrayList<HashMap<String,Object>> friends,
    										  final SNSFBFriendListListener listener, 
    								          final Object userObj);

    public void onReceiveFBTicket(Message msg);
    
}
