package com.gotye.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Stand-in for a Gotye voice room: its id, its members' names and the messages said in it. */
public class GotyeRoom
{
	private final long id;
	final Set<String> members = new HashSet<String>();
	final List<GotyeMessage> messages = new ArrayList<GotyeMessage>();

	GotyeRoom(long id)
	{
		this.id = id;
	}

	public long getId()
	{
		return id;
	}
}
