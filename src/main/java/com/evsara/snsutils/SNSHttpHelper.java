package com.evsara.snsutils;

import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * The app's HTTP requests, all through one shared AsyncHttpClient. GET sends the params as a
 * query string, POST sends them form-encoded. The handler's callbacks come on the looper of the
 * thread that created the handler.
 */
public class SNSHttpHelper {
	/**
	 * One client serves every request, so they share its cookie store and its default timeouts.
	 */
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
				// If building the body fails, nothing is sent. The handler gets a failure with
				// status 0 and no headers or body.
				request.setEntity(params.getEntity(handler));
			} catch (IOException e) {
				handler.sendFailureMessage(0, null, null, e);
				return;
			}
			HttpParams hp = request.getParams();
			// Seconds become milliseconds: 30 gives 30000. These params belong to this request
			// only, so the shared client keeps its own timeouts.
			HttpConnectionParams.setConnectionTimeout(hp, timeout * 1000);
			HttpConnectionParams.setSoTimeout(hp, timeout * 1000);
			// This goes through the sendRequest override below, so it also runs in a context of
			// its own. A null contentType keeps the entity's own content type.
			sendRequest((DefaultHttpClient) getHttpClient(), getHttpContext(), request, null, handler, null);
		}

		/**
		 * Each request runs in a context of its own over the shared one (its cookies): the shared
		 * one keeps the target host of whichever request set it last, so requests running at the
		 * same time could send another's Host header.
		 */
		@Override
		protected RequestHandle sendRequest(DefaultHttpClient httpClient, HttpContext httpContext,
				HttpUriRequest request, String contentType, ResponseHandlerInterface handler, Context context) {
			// A BasicHttpContext with a parent reads through to the shared context but keeps its
			// own writes to itself.
			return super.sendRequest(httpClient, new BasicHttpContext(httpContext), request, contentType, handler, context);
		}
	}
}
