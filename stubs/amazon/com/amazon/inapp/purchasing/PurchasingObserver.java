/*
 * Stand-in for the Amazon in-app purchasing (v1) observer: what the registered observer is told
 * when a request is answered.
 */
package com.amazon.inapp.purchasing;

public interface PurchasingObserver {
	void onGetUserIdResponse(GetUserIdResponse response);

	void onPurchaseResponse(PurchaseResponse response);
}
