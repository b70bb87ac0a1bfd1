/*
 * Stand-in for the Facebook Android SDK 3.x Request: a Graph request (path, parameters, method)
 * answered by StandInAccount. executeAsync delivers the Response to the callback on the main
 * looper; a request without an open session fails.
 */
package com.facebook;

import android.os.Bundle;
import android.util.Log;

import com.facebook.model.GraphUser;

import java.util.List;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;
	private String version = null;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, null, new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null)
					callback.onCompleted(response.getGraphObjectAs(GraphUser.class), response);
			}
		});
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, null, null, callback);
	}

	public final void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Unlike the SDK, which returns a RequestAsyncTask and sends from a background thread, this
	 * returns nothing and answers on the main looper.
	 */
	public final void executeAsync() {
		StandInAccount.runOnMainLooper(new Runnable() {
			@Override
			public void run() {
				Response response = execute();
				if (callback != null)
					callback.onCompleted(response);
			}
		});
	}

	public static void executeBatchAsync(Request... requests) {
		for (Request request : requests)
			request.executeAsync();
	}

	private Response execute() {
		if (Settings.isLoggingBehaviorEnabled(LoggingBehavior.REQUESTS))
			Log.d("Request", httpMethod + " " + (version != null ? version + "/" : "") + graphPath + " " + parameters);
		// Without an open session this stub fails locally; the SDK would send the request without
		// a token.
		if (session == null || !session.isOpened())
			return new Response(new FacebookRequestError("An active access token must be used to query information about the current user."));
		try {
			return new Response(StandInAccount.graph(httpMethod, graphPath, parameters));
		} catch (FacebookException e) {
			return new Response(new FacebookRequestError(e.getMessage()));
		}
	}
}
