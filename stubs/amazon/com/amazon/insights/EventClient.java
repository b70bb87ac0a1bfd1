/*
 * Stand-in for the Amazon Insights event client: recorded events wait in memory until
 * submitEvents, which moves them to the submitted list (there is no service to send them to).
 */
package com.amazon.insights;

import java.util.ArrayList;
import java.util.List;

public class EventClient {
	final List<Event> recorded = new ArrayList<Event>();
	final List<Event> submitted = new ArrayList<Event>();

	public synchronized void recordEvent(Event event) {
		recorded.add(event);
	}

	public synchronized void submitEvents() {
		submitted.addAll(recorded);
		recorded.clear();
	}
}
