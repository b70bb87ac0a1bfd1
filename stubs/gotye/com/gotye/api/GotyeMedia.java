package com.gotye.api;

/** Stand-in for the media of a Gotye message: a recording of some milliseconds. */
public class GotyeMedia
{
	private final int duration;

	GotyeMedia(int duration)
	{
		this.duration = duration;
	}

	public int getDuration()
	{
		return duration;
	}
}
