package com.gotye.api;

import java.util.List;

/** Stand-in for the Gotye listener: the callbacks GotyeAPI makes, all on the main looper. */
public interface GotyeDelegate
{
	void onLogin(int code, GotyeUser user);

	void onEnterRoom(int code, GotyeRoom room);

	void onGetRoomList(int code, int pageIndex, List<GotyeRoom> curPageRoomList, List<GotyeRoom> allRoomList);

	void onSendMessage(int code, GotyeMessage message);

	void onStopTalk(int code, GotyeMessage message, boolean isVoiceReal);

	void onReceiveMessage(GotyeMessage message);

	void onPlayStop(int code);

	void onPlaying(int code, int position);

	void onDownloadMediaInMessage(int code, GotyeMessage message);
}
