/*
 * Stand-in for the Amazon in-app purchasing (v1) answer to a purchase request; a receipt comes
 * only with a paid purchase.
 */
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
	private final String requestId;
	private final RequestStatus status;
	private final Receipt receipt;

	PurchaseResponse(String requestId, RequestStatus status, Receipt receipt) {
		this.requestId = requestId;
		this.status = status;
		this.receipt = receipt;
	}

	public String getRequestId() {
		return requestId;
	}

	public RequestStatus getStatus() {
		return status;
	}

	public Receipt getReceipt() {
		return receipt;
	}
}
