/*
 * Stand-in for an Amazon Insights event: a type and its attributes.
 */
package com.amazon.insights;

import java.util.Map;

public class Event {
	final String type;
	final Map<String, String> attributes;

	public Event(String type, Map<String, String> attributes) {
		this.type = type;
		this.attributes = attributes;
	}
}
