package com.gotye.api;

/** Stand-in for the Gotye voice effect modes: only the plain one is used. */
public enum WhineMode
{
	DEFAULT
}
