/*
 * Stand-in for the Amazon in-app purchasing (v1) PurchasingManager: each request gets a request id
 * at once and is answered later, on the main looper, through the registered observer. The user is
 * one id made on this machine for the process. The store answers unpaid: every purchase fails.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PurchasingManager {
	private static final String userId = "standin-" + UUID.randomUUID().toString();
	private static PurchasingObserver observer = null;

	public static void registerObserver(PurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
	}

	public static String initiateGetUserIdRequest() {
		final String requestId = UUID.randomUUID().toString();
		answer(new Runnable() {
			@Override
			public void run() {
				observer.onGetUserIdResponse(new GetUserIdResponse(requestId, RequestStatus.SUCCESSFUL, userId));
			}
		});
		return requestId;
	}

	public static String initiatePurchaseRequest(String sku) {
		final String requestId = UUID.randomUUID().toString();
		answer(new Runnable() {
			@Override
			public void run() {
				observer.onPurchaseResponse(new PurchaseResponse(requestId, RequestStatus.FAILED, null));
			}
		});
		return requestId;
	}

	/**
	 * With no observer registered there is no one to answer.
	 */
	private static void answer(final Runnable response) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (observer != null) {
					response.run();
				}
			}
		});
	}
}
