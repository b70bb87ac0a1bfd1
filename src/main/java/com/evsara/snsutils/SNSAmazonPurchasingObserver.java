package com.evsara.snsutils;

import android.util.Log;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingObserver;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.RequestStatus;

/**
 * Answers of the Amazon in-app purchasing service (platform 1), delivered on the main thread: the
 * Amazon user goes to the listener, and a paid purchase started by buyIAPItem (its request id
 * stored in the listener's request ids) is credited to the game like a Google Play one.
 */
public class SNSAmazonPurchasingObserver implements PurchasingObserver {
	private static final String TAG = "Amazon-IAP";

	private SNSAmazonPurchaseListener listener = null;

	public SNSAmazonPurchasingObserver(SNSAmazonPurchaseListener listener) {
		this.listener = listener;
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse response) {
		// Only a successful answer replaces the current user. A failed one leaves the previous
		// user in place and is only logged.
		if (response.getStatus() == RequestStatus.SUCCESSFUL) {
			listener.setCurrentUser(response.getUserId());
		} else {
			Log.v(TAG, "GetUserId failed, request: " + response.getRequestId());
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		// The request id was stored with the full sku (prefix + item id) when the purchase started.
		String itemName = listener.getRequestIDs().remove(response.getRequestId());
		// An id that was never stored, or was already removed by an earlier answer, is dropped.
		// Because of the remove above, each request is credited at most once.
		if (itemName == null) {
			Log.v(TAG, "Unknown purchase request: " + response.getRequestId());
			return;
		}
		// A cancelled or failed purchase has already lost its request id, so a late second answer
		// for it is treated as unknown.
		if (response.getStatus() != RequestStatus.SUCCESSFUL) {
			Log.v(TAG, "Purchase of " + itemName + " not completed: " + response.getStatus());
			return;
		}
		Receipt receipt = response.getReceipt();
		String itemID = receipt.getSku();
		String prefix = listener.getIAPPrefix();
		// Only a sku that starts with the prefix loses it: prefix "p." and sku "p.coin2" give
		// "coin2". Any other sku is passed on unchanged.
		if (itemID.startsWith(prefix)) {
			itemID = itemID.substring(prefix.length());
		}
		SNSGameDataListener data = SNSConfigManager.getConfigManager().getGameDataListener();
		data.onBuyIAPItem(itemID, 0, receipt.getPurchaseToken());
	}
}
