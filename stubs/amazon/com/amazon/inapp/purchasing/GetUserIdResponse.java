/*
 * Stand-in for the Amazon in-app purchasing (v1) answer to a user-id request.
 */
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {
	private final String requestId;
	private final RequestStatus status;
	private final String userId;

	GetUserIdResponse(String requestId, RequestStatus status, String userId) {
		this.requestId = requestId;
		this.status = status;
		this.userId = userId;
	}

	public String getRequestId() {
		return requestId;
	}

	public RequestStatus getStatus() {
		return status;
	}

	public String getUserId() {
		return userId;
	}
}
