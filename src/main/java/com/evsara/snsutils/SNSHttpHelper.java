package com.evsara.snsutils;

import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * The app's HTTP requests, all through one shared AsyncHttpClient. GET sends the params as a
 * query string, POST sends them form-encoded. The handler's callbacks come on the looper of the
 * thread that created the handler.
 */
public class SNSHttpHelper {
	private static final Client client = new Client();

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.get(url, params, handler);
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.post(url, params, handler);
	}

	/**
	 * A POST with its own connect and read timeout, in seconds; other requests keep the
	 * client's.
	 */
	public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler, int timeout) {
		client.post(url, params, handler, timeout);
	}

	private static class Client extends AsyncHttpClient {
		void post(String url, RequestParams params, AsyncHttpResponseHandler handler, int timeout) {
			HttpPost request = new HttpPost(url);
			try {
				request.setEntity(params.getEntity(handler));
			} catch (IOException e) {
				handler.sendFailureMessage(0, null, null, e);
				return;
			}
			HttpParams hp = request.getParams();
			HttpConnectionParams.setConnectionTimeout(hp, timeout * 1000);
			HttpConnectionParams.setSoTimeout(hp, timeout * 1000);
			sendRequest((DefaultHttpClient) getHttpClient(), getHttpContext(), request, null, handler, null);
		}
	}
}
