/*
 * Stand-in for the Facebook Android SDK 3.x Session: the active session, its state, its access
 * token and its status callbacks. Opening finishes on the main looper: with a token cached from an
 * earlier login (kept in the app's SharedPreferences) it opens without login UI, else the stand-in
 * user logs in to the account of StandInAccount (or cancels, see StandInAccount.setCancelNext).
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static final String CACHE_NAME = "com.facebook.standin.Session";
	private static final String CACHE_TOKEN = "access_token";
	private static Session activeSession = null;

	private final Context context;
	private SessionState state;
	private String accessToken;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	Session(Context context) {
		this.context = context.getApplicationContext();
		accessToken = cache().getString(CACHE_TOKEN, null);
		state = accessToken != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	public static final Session getActiveSession() {
		return activeSession;
	}

	static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, StatusCallback callback) {
		Session session = activeSession;
		if (session != null && session.state == SessionState.OPENING) {
			session.addCallback(callback);
			return session;
		}
		if (session == null || (session.state != SessionState.CREATED && session.state != SessionState.CREATED_TOKEN_LOADED)) {
			session = new Session(activity);
			activeSession = session;
		}
		if (session.state == SessionState.CREATED && !allowLoginUI)
			return null;
		session.addCallback(callback);
		session.open();
		return session;
	}

	private void open() {
		final boolean loginUI = state == SessionState.CREATED;
		final boolean cancelled = loginUI && StandInAccount.takeCancelNext();
		state = SessionState.OPENING;
		StandInAccount.runOnMainLooper(new Runnable() {
			@Override
			public void run() {
				if (cancelled) {
					state = SessionState.CLOSED_LOGIN_FAILED;
					notifyCallbacks(new FacebookOperationCanceledException());
					return;
				}
				if (loginUI) {
					accessToken = StandInAccount.getToken();
					cache().edit().putString(CACHE_TOKEN, accessToken).commit();
				}
				state = SessionState.OPENED;
				notifyCallbacks(null);
			}
		});
	}

	public final SessionState getState() {
		return state;
	}

	public final String getAccessToken() {
		return accessToken;
	}

	public final boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public final boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public final void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback))
			callbacks.add(callback);
	}

	public final void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/**
	 * The SDK also clears its web cookies and closes a still-opening session as
	 * CLOSED_LOGIN_FAILED; this always sets CLOSED.
	 */
	public final void closeAndClearTokenInformation() {
		accessToken = null;
		cache().edit().remove(CACHE_TOKEN).commit();
		state = SessionState.CLOSED;
		StandInAccount.runOnMainLooper(new Runnable() {
			@Override
			public void run() {
				notifyCallbacks(null);
			}
		});
	}

	private void notifyCallbacks(Exception exception) {
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks))
			callback.call(this, state, exception);
	}

	private SharedPreferences cache() {
		return context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
	}
}
