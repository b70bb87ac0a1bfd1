package com.gotye.api;

/** Stand-in for the Gotye message types: only audio is used. */
public enum GotyeMessageType
{
	GotyeMessageTypeAudio
}
