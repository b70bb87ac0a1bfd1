/*
 * Entry point for calling a plugin method by name with arguments.
 */
package com.evsara.snsutils;

public interface SNSPluginInterface 
{
	public Object callObjectMethod(String name, Object... parameters);
}
