/*
 * Callback contract for HTTP requests that report a successful response.
 */
package com.evsara.snsutils;

public interface SNSHttpListener {
	void onSuccess(int reqType, int reqID, String response);
}
