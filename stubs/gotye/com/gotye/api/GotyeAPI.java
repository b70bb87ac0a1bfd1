package com.gotye.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Gotye voice chat API: the service runs in-process with a fixed set of rooms
 * (ids 1 to ROOM_COUNT), each keeping its members (user names) and its messages. Login makes the
 * user; entering a room makes the user a member. A talk is timed with SystemClock.uptimeMillis:
 * shorter than MIN_TALK_MS it is dropped (code 809, no message), reaching maxSeconds it stops by
 * itself (code 807, with the message); otherwise stopTalk ends it (code 0, with the message).
 * Messages are audio only. Every delegate callback is posted to the main looper.
 * Test hook: deliverMessage, a message from another member of a room.
 */
public class GotyeAPI
{
	static final int ROOM_COUNT = 10;
	static final int MIN_TALK_MS = 1000;
	static final int CODE_OK = 0;
	static final int CODE_NOT_LOGIN = 1;
	static final int CODE_TALK_TOO_LONG = 807;
	static final int CODE_TALK_TOO_SHORT = 809;

	private static GotyeAPI instance = null;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<GotyeDelegate> listeners = new ArrayList<GotyeDelegate>();
	private final List<GotyeRoom> rooms = new ArrayList<GotyeRoom>();
	private final List<GotyeRoom> localRooms = new ArrayList<GotyeRoom>();
	private GotyeUser user = null;
	private long nextMessageId = 1;

	private GotyeRoom talkRoom = null;
	private long talkStart;
	private boolean talkRealtime;
	private final Runnable talkLimit = () -> endTalk(CODE_TALK_TOO_LONG);
	private final Runnable playEnd = () -> stopPlay();
	private GotyeMessage playing = null;

	private interface Call
	{
		void to(GotyeDelegate delegate);
	}

	private GotyeAPI()
	{
		for (int i = 1; i <= ROOM_COUNT; i++)
			rooms.add(new GotyeRoom(i));
	}

	public static GotyeAPI getInstance()
	{
		if (instance == null)
			instance = new GotyeAPI();
		return instance;
	}

	// Nothing to set up: the service lives in-process.
	public void init(Context context, String appKey)
	{
	}

	public void addListener(GotyeDelegate delegate)
	{
		listeners.add(delegate);
	}

	public void removeListener(GotyeDelegate delegate)
	{
		listeners.remove(delegate);
	}

	private void callBack(final Call call)
	{
		handler.post(() -> {
			for (GotyeDelegate delegate : new ArrayList<GotyeDelegate>(listeners))
				call.to(delegate);
		});
	}

	public void login(String name, String password)
	{
		final GotyeUser me = new GotyeUser(name);
		user = me;
		callBack(d -> d.onLogin(CODE_OK, me));
	}

	public void logout()
	{
		if (user != null)
			for (GotyeRoom room : rooms)
				room.members.remove(user.getName());
		user = null;
	}

	// Drops what is kept on the device: the room list fetched so far.
	public void clearCache()
	{
		localRooms.clear();
	}

	public List<GotyeRoom> getLocalRoomList()
	{
		return localRooms;
	}

	public void clearLocalRoomList()
	{
		localRooms.clear();
	}

	// All rooms fit on page 0.
	public void reqRoomList(final int pageIndex)
	{
		final List<GotyeRoom> page = pageIndex == 0 ? new ArrayList<GotyeRoom>(rooms) : new ArrayList<GotyeRoom>();
		for (GotyeRoom room : page)
			if (!localRooms.contains(room))
				localRooms.add(room);
		final List<GotyeRoom> all = new ArrayList<GotyeRoom>(localRooms);
		callBack(d -> d.onGetRoomList(CODE_OK, pageIndex, page, all));
	}

	public void enterRoom(final GotyeRoom room)
	{
		if (user != null)
			room.members.add(user.getName());
		final int code = user != null ? CODE_OK : CODE_NOT_LOGIN;
		callBack(d -> d.onEnterRoom(code, room));
	}

	public void leaveRoom(GotyeRoom room)
	{
		if (room != null && user != null)
			room.members.remove(user.getName());
	}

	// Only a member of the room can talk in it, one talk at a time.
	public void startTalk(GotyeRoom room, WhineMode mode, boolean realtime, int maxSeconds)
	{
		if (room == null || user == null || !room.members.contains(user.getName()) || talkRoom != null)
			return;
		talkRoom = room;
		talkRealtime = realtime;
		talkStart = SystemClock.uptimeMillis();
		handler.postDelayed(talkLimit, maxSeconds * 1000L);
	}

	public void stopTalk()
	{
		handler.removeCallbacks(talkLimit);
		endTalk(CODE_OK);
	}

	private void endTalk(int code)
	{
		if (talkRoom == null)
			return;
		int duration = (int) (SystemClock.uptimeMillis() - talkStart);
		GotyeMessage recorded = null;
		if (duration < MIN_TALK_MS)
			code = CODE_TALK_TOO_SHORT;
		else
			recorded = new GotyeMessage(nextMessageId++, user, talkRoom, new GotyeMedia(duration));
		talkRoom = null;
		final int result = code;
		final GotyeMessage message = recorded;
		final boolean realtime = talkRealtime;
		callBack(d -> d.onStopTalk(result, message, realtime));
	}

	public void sendMessage(final GotyeMessage message)
	{
		message.room.messages.add(message);
		callBack(d -> d.onSendMessage(CODE_OK, message));
	}

	public void downloadMediaInMessage(final GotyeMessage message)
	{
		callBack(d -> d.onDownloadMediaInMessage(CODE_OK, message));
	}

	// Plays for the message's duration, then reports the stop.
	public void playMessage(GotyeMessage message)
	{
		stopPlay();
		playing = message;
		callBack(d -> d.onPlaying(CODE_OK, 0));
		handler.postDelayed(playEnd, message.getMedia().getDuration());
	}

	public void stopPlay()
	{
		if (playing == null)
			return;
		handler.removeCallbacks(playEnd);
		playing = null;
		callBack(d -> d.onPlayStop(CODE_OK));
	}

	/**
	 * Test hook: another member (senderName) says something in room roomId for durationMs. The
	 * message is kept in the room; the delegates receive it when the logged-in user is a member.
	 * Returns the message id.
	 */
	public static long deliverMessage(long roomId, String senderName, int durationMs)
	{
		GotyeAPI api = getInstance();
		GotyeRoom room = null;
		for (GotyeRoom candidate : api.rooms)
			if (candidate.getId() == roomId)
				room = candidate;
		room.members.add(senderName);
		final GotyeMessage message = new GotyeMessage(api.nextMessageId++, new GotyeUser(senderName), room,
				new GotyeMedia(durationMs));
		room.messages.add(message);
		if (api.user != null && room.members.contains(api.user.getName()))
			api.callBack(d -> d.onReceiveMessage(message));
		return message.getId();
	}
}
