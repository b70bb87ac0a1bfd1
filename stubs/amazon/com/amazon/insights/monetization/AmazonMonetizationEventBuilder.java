/*
 * Stand-in for the Amazon Insights builder of an Amazon Appstore purchase event: collects the
 * product, price and quantity into an Event.
 */
package com.amazon.insights.monetization;

import com.amazon.insights.Event;
import com.amazon.insights.EventClient;

import java.util.HashMap;
import java.util.Map;

public class AmazonMonetizationEventBuilder {
	private final Map<String, String> attributes = new HashMap<String, String>();

	public static AmazonMonetizationEventBuilder create(EventClient eventClient) {
		AmazonMonetizationEventBuilder builder = new AmazonMonetizationEventBuilder();
		builder.attributes.put("store", "Amazon");
		return builder;
	}

	public AmazonMonetizationEventBuilder withProductId(String productId) {
		attributes.put("productId", productId);
		return this;
	}

	public AmazonMonetizationEventBuilder withFormattedItemPrice(String price) {
		attributes.put("price", price);
		return this;
	}

	public AmazonMonetizationEventBuilder withQuantity(int quantity) {
		attributes.put("quantity", String.valueOf(quantity));
		return this;
	}

	public Event build() {
		return new Event("purchase", attributes);
	}
}
