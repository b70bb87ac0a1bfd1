package com.gotye.api;

/** Stand-in for a Gotye chat party, known by its name. */
public class GotyeChatTarget
{
	private final String name;

	GotyeChatTarget(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
