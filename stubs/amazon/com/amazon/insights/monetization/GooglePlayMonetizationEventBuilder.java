/*
 * Stand-in for the Amazon Insights builder of a Google Play purchase event: collects the product,
 * price, quantity and transaction id into an Event.
 */
package com.amazon.insights.monetization;

import com.amazon.insights.Event;
import com.amazon.insights.EventClient;

import java.util.HashMap;
import java.util.Map;

public class GooglePlayMonetizationEventBuilder {
	private final Map<String, String> attributes = new HashMap<String, String>();

	public static GooglePlayMonetizationEventBuilder create(EventClient eventClient) {
		GooglePlayMonetizationEventBuilder builder = new GooglePlayMonetizationEventBuilder();
		builder.attributes.put("store", "GooglePlay");
		return builder;
	}

	public GooglePlayMonetizationEventBuilder withProductId(String productId) {
		attributes.put("productId", productId);
		return this;
	}

	public GooglePlayMonetizationEventBuilder withFormattedItemPrice(String price) {
		attributes.put("price", price);
		return this;
	}

	public GooglePlayMonetizationEventBuilder withQuantity(int quantity) {
		attributes.put("quantity", String.valueOf(quantity));
		return this;
	}

	public GooglePlayMonetizationEventBuilder withTransactionId(String transactionId) {
		attributes.put("transactionId", transactionId);
		return this;
	}

	public Event build() {
		return new Event("purchase", attributes);
	}
}
