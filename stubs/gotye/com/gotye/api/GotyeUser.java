package com.gotye.api;

/** Stand-in for a Gotye user: a chat party made by login (or a room's other member). */
public class GotyeUser extends GotyeChatTarget
{
	GotyeUser(String name)
	{
		super(name);
	}
}
