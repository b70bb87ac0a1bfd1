/*
 * Stand-in for the Amazon in-app purchasing (v1) status of an answered request.
 */
package com.amazon.inapp.purchasing;

public enum RequestStatus {
	SUCCESSFUL,
	FAILED
}
