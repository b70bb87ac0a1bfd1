/*
 * Drives voice chat in a room through the Gotye API and relays recordings to the native game. init
 * registers the delegate once; enterRoom finds the room in the local list or requests page 0,
 * after which onGetRoomList enters it. startTalk records into that room, and onStopTalk sends the
 * recording when stopMode is 0. Sent or received audio messages are stored in listMessage and
 * announced to the game on the GL thread. playMessage looks up a stored message by id and
 * downloads its media, which onDownloadMediaInMessage then plays, with isPlay tracked by the
 * playback callbacks.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.gotye.api.GotyeAPI;
import com.gotye.api.GotyeChatTarget;
import com.gotye.api.GotyeDelegate;
import com.gotye.api.GotyeMedia;
import com.gotye.api.GotyeMessage;
import com.gotye.api.GotyeRoom;
import com.gotye.api.GotyeUser;
import com.gotye.api.WhineMode;

import java.util.ArrayList;
import java.util.List;

public class SNSVoiChannelHelper extends SNSPluginBase
{
	private static final String mTag = "VoiChannel";

	private static SNSVoiChannelHelper helper = null;

	private Activity context = null;

	/**
	 * Cleared by logout, so the next init registers the delegate again with the new activity.
	 */
	private boolean isInitialized = false;

	// 表示游戏当前已获取的API实例
	private GotyeAPI api = GotyeAPI.getInstance();

	private GotyeRoom myRoom = null;
	private String myRoomId = null;
	
	// 所有消息记录保存到这里
	private List<GotyeMessage> listMessage = new ArrayList<GotyeMessage>();

	public static SNSVoiChannelHelper getHelper()
	{
		if (helper == null)
			helper = new SNSVoiChannelHelper();
		return helper;
	}

	/**
	 * Only the first activity is kept, until logout.
	 */
	public void init(Activity cxt)
	{
		if (isInitialized == false)
		{
			context = cxt;
			// 注册Delegate监听回调
			String appKey = "YOUR_GOTYE_APP_KEY";
			api.init(cxt, appKey);
			api.addListener(delegate);
			Log.i(mTag, "qpiist ");
			isInitialized = true;
		}
	}

	/**
	 * Kept from the last login call.
	 */
	private String myName = null;

	public void login(String name)
	{
		myName = name;
		api.login(name, null);
	}

	public void logout()
	{
		api.logout();
		api.clearCache();
		// Removing the delegate here means no callbacks arrive until init runs again.
		api.removeListener(delegate);
		isInitialized = false;
	}

	// 根据房间Id进入房间，本地没有该房间时先请求房间列表
	public void enterRoom(String roomId)
	{
		Log.i(mTag, "enterroom3 ");
		// 清空消息记录列表
		listMessage.clear();

		// 尝试根据房间id获取本地房间列表，判断房间是否存在
		myRoom = null;
		// Stored for onGetRoomList, which matches against it if the room has to be fetched.
		myRoomId = roomId;
		List<GotyeRoom> roomList = api.getLocalRoomList();
		if (roomList != null)
		{
			for (int i = 0; i < roomList.size(); i++)
			{
				GotyeRoom room = roomList.get(i);
				// Ids are compared as strings, so room 12 matches "12" but not "012".
				if (String.valueOf(room.getId()).equals(roomId))
				{
					myRoom = room;
					break;
				}
			}
		}

		// 若不存在，则首先调用clearLocalRoomList清空本地缓存
		// 再通过reqRoomList(0)，请求第0页房间列表
		// 若存在，直接进入房间
		if (myRoom == null)
		{
			api.clearLocalRoomList();
			api.reqRoomList(0);
		}
		else
		{
			api.enterRoom(myRoom);
		}
	}

	public void leaveRoom()
	{
		api.leaveRoom(myRoom);
		// 清空消息记录列表
		listMessage.clear();
	}

	/**
	 * Records into myRoom, so it needs a prior successful enterRoom; time is passed straight to
	 * the API.
	 */
	public void startTalk(int time)
	{

		api.startTalk(myRoom, WhineMode.DEFAULT, false, time);
	}

	/**
	 * Read by onStopTalk: 0 sends the finished recording, any other value drops it.
	 */
	private int stopMode = 0;

	public void stopTalk(int mode)
	{
		api.stopTalk();
		stopMode = mode;
	}

	/**
	 * A non-numeric id makes Long.parseLong throw; only messages stored since the last enterRoom
	 * or leaveRoom can be found.
	 */
	public void playMessage(String id)
	{
		// 在messages里获得对应ID
		long messageId = Long.parseLong(id);
		GotyeMessage message = null;
		for (int i = 0; i < listMessage.size(); i++)
		{
			GotyeMessage candidate = listMessage.get(i);
			if (candidate.getId() == messageId)
			{
				message = candidate;
				// 先下载媒体文件，下载完成后在回调中播放
				api.downloadMediaInMessage(message);
				break;
			}
		}

		if (message == null)
		{
			Toast.makeText(context, "no this message " + id, Toast.LENGTH_SHORT).show();
		}
	}

	public void stopMessage()
	{
		api.stopPlay();
		// Cleared at once rather than waiting for onPlayStop.
		isPlay = false;
	}

	private boolean isPlay = false;

	public boolean getMediaStatus()
	{
		return isPlay;
	}

	private GotyeDelegate delegate = new GotyeDelegate() {
		// 登录回调
		@Override
		public void onLogin(int code, GotyeUser user)
		{
			Log.i(mTag, "login callback, code: " + code);
		}

		// 进入房间回调
		@Override
		public void onEnterRoom(int code, GotyeRoom room)
		{
			Log.i(mTag, String.format("roomCode%d", code));
		}

		// 获取房间列表回调，找到目标房间后进入
		@Override
		public void onGetRoomList(int code, int pageIndex, List<GotyeRoom> curPageList, List<GotyeRoom> allList)
		{
			if (allList != null)
			{
				for (int i = 0; i < allList.size(); i++)
				{
					GotyeRoom room = allList.get(i);
					Log.i(mTag, new StringBuilder(String.valueOf((room.getId()))).append("==").append(myRoomId)
							.toString());
					if (String.valueOf((room.getId())).equals(myRoomId))
					{
						myRoom = room;
						break;
					}

				}

				// enterRoom requests only page 0, so a room absent from allList ends in the no
				// room tip.
				if (myRoom != null)
				{
					api.enterRoom(myRoom);
				}
				else
				{
					Toast.makeText(context, "no room", Toast.LENGTH_SHORT).show();
				}
			}
		}

		// 发消息的回调
		@Override
		public void onSendMessage(int code, final GotyeMessage message)
		{
			Log.i(mTag, "sendMessage callback, code: " + code);
			Log.i(mTag, String.format("recordingid=%s", message.getId()));
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			// The native side gets the message id as text and the media duration, on the GL
			// thread.
			mgr.getGameDataListener().runOnGLThread(new Runnable() {

				@Override
				public void run()
				{
					GotyeMedia media = message.getMedia();
					int time = media.getDuration();
					SNSConfigManager mgr = SNSConfigManager.getConfigManager();
					mgr.getGameDataListener().sendVoiceNative(String.valueOf(message.getId()), time);
				}
			});
			// Stored so playMessage can replay it by id.
			listMessage.add(message);
		}

		// 录音结束回调
		@Override
		public void onStopTalk(int code, GotyeMessage message, boolean isVoiceReal)
		{
			Log.i(mTag, "recording finished. calling sendMessage to send it...");
			// Codes other than these four show nothing; 809 calls voiceTooShortNative instead of
			// showing a tip.
			switch (code)
			{
				case 806:
					Toast.makeText(context, "请设置打开Mic", Toast.LENGTH_SHORT).show();
					break;
				case 807:
					Toast.makeText(context, "录音时间超出", Toast.LENGTH_SHORT).show();
					break;
				case 808:
					Toast.makeText(context, "录音设备正在使用", Toast.LENGTH_SHORT).show();
					break;
				case 809:
					SNSConfigManager mgr = SNSConfigManager.getConfigManager();
					mgr.getGameDataListener().voiceTooShortNative();
					break;
				default:
					break;
			}

			// Error codes only show a tip; a non-null message is still sent when stopMode is 0.
			if (message != null)
			{

				if (stopMode == 0)// real recording
				{
					api.sendMessage(message);
				}
			}
		}

		// 收消息的回调
		@Override
		public void onReceiveMessage(final GotyeMessage message)
		{
			Log.i(mTag,
					"received a message from " + message.getSender().getName() + ", message type is "
							+ message.getType());

			// Only audio messages are stored and forwarded; other types are just logged.
			switch (message.getType())
			{
				case GotyeMessageTypeAudio:
					GotyeMedia media = message.getMedia();
					// Integer division: a duration of 3500 logs as 3s.
					Log.i(mTag, "audio duration: " + media.getDuration() / 1000 + "s, downloading audio automatically...");
					listMessage.add(message);
					SNSConfigManager mgr = SNSConfigManager.getConfigManager();
					mgr.getGameDataListener().runOnGLThread(new Runnable() {

						@Override
						public void run()
						{
							GotyeChatTarget sender = message.getSender();
							Log.i(mTag, "java_receiveVolice" + sender.getName());
							GotyeMedia media = message.getMedia();
							int time = media.getDuration();
							SNSConfigManager mgr = SNSConfigManager.getConfigManager();
							mgr.getGameDataListener().receiveVoiceNative(String.valueOf(message.getId()),
									sender.getName(), time);
						}
					});

					break;
				default:
					break;

			}
		}

		// 播放停止回调
		@Override
		public void onPlayStop(int code)
		{
			// isPlay mirrors these two playback callbacks for getMediaStatus.
			isPlay = false;
		}

		// 播放中回调
		@Override
		public void onPlaying(int code, int position)
		{
			isPlay = true;
		}

		// 媒体下载完成回调，开始播放
		@Override
		public void onDownloadMediaInMessage(int code, GotyeMessage message)
		{
			// Playback starts as soon as the download callback fires, whatever the code.
			api.playMessage(message);
		}
	};
}
