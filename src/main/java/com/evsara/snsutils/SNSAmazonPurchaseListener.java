/*
 * Callbacks supplying the current user, an IAP prefix and request IDs.
 */
package com.evsara.snsutils;

import java.util.Map;

public interface SNSAmazonPurchaseListener {
	public void setCurrentUser(String cuser);

	public String getIAPPrefix();

	public String getCurrentUser();

	public Map<String, String> getRequestIDs();
}
