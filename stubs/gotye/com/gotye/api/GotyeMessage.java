package com.gotye.api;

/** Stand-in for a Gotye message: an audio message said by a sender in a room. */
public class GotyeMessage
{
	private final long id;
	private final GotyeChatTarget sender;
	final GotyeRoom room;
	private final GotyeMedia media;

	GotyeMessage(long id, GotyeChatTarget sender, GotyeRoom room, GotyeMedia media)
	{
		this.id = id;
		this.sender = sender;
		this.room = room;
		this.media = media;
	}

	public long getId()
	{
		return id;
	}

	public GotyeChatTarget getSender()
	{
		return sender;
	}

	public GotyeMedia getMedia()
	{
		return media;
	}

	// The stand-in carries audio messages only.
	public GotyeMessageType getType()
	{
		return GotyeMessageType.GotyeMessageTypeAudio;
	}
}
