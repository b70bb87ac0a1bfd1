/*
 * Stand-in for the Facebook service behind the Facebook Android SDK 3.x: the logged-in account, its
 * friends and the app requests, loaded from standin-account.json (on the classpath beside this
 * class) and kept in memory. Graph requests (Request) and dialogs (WebDialog) are answered from it;
 * requests and posts they make are kept, so later reads see them. Test hooks: reset() (reload the
 * data file, no active session) and setCancelNext(boolean) (the user cancels the next login or
 * dialog).
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.widget.WebDialog;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInAccount {
	private static JSONObject me;
	private static String token;
	private static JSONArray friends;
	private static Map<String, JSONObject> objects;	// app requests and posts, by id
	private static long nextId;
	private static boolean cancelNext;

	static {
		reset();
	}

	private StandInAccount() {
	}

	public static synchronized void reset() {
		try {
			InputStream in = StandInAccount.class.getResourceAsStream("standin-account.json");
			JSONObject data = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
			in.close();
			me = data.getJSONObject("me");
			token = data.getString("token");
			friends = data.getJSONArray("friends");
			objects = new LinkedHashMap<String, JSONObject>();
			JSONArray requests = data.getJSONArray("apprequests");
			for (int i = 0; i < requests.length(); i++) {
				JSONObject r = requests.getJSONObject(i);
				objects.put(r.getString("id"), r);
			}
			nextId = data.getLong("next_id");
		} catch (Exception e) {
			throw new IllegalStateException("cannot load standin-account.json", e);
		}
		cancelNext = false;
		Session.setActiveSession(null);
	}

	public static synchronized void setCancelNext(boolean cancel) {
		cancelNext = cancel;
	}

	static synchronized boolean takeCancelNext() {
		boolean cancel = cancelNext;
		cancelNext = false;
		return cancel;
	}

	static synchronized String getToken() {
		return token;
	}

	static void runOnMainLooper(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/** Answers one Graph request; a path or object it does not know gives a FacebookException. */
	static synchronized JSONObject graph(HttpMethod method, String path, Bundle params) {
		String[] parts = path.startsWith("/") ? path.substring(1).split("/") : path.split("/");
		String node = parts[0].equals("me") ? me.optString("id") : parts[0];
		String edge = parts.length > 1 ? parts[1] : null;
		try {
			if (method == HttpMethod.GET) {
				if (edge == null) {
					JSONObject obj = user(node);
					if (obj == null)
						obj = objects.get(node);
					if (obj == null)
						throw new FacebookException("Object with ID '" + node + "' does not exist");
					return select(obj, params);
				}
				JSONArray list = new JSONArray();
				if (edge.equals("friends") && node.equals(me.optString("id"))) {
					for (int i = 0; i < friends.length(); i++) {
						if (friends.getJSONObject(i).optBoolean("installed"))
							list.put(select(friends.getJSONObject(i), params));
					}
				} else if (edge.equals("invitable_friends") && node.equals(me.optString("id"))) {
					for (int i = 0; i < friends.length(); i++) {
						JSONObject f = friends.getJSONObject(i);
						if (f.optBoolean("installed"))
							continue;
						String url = String.format("https://graph.facebook.com/%s/picture?width=200&height=200", f.getString("id"));
						JSONObject picture = new JSONObject().put("data", new JSONObject().put("url", url));
						list.put(new JSONObject().put("id", f.getString("id")).put("name", f.getString("name")).put("picture", picture));
					}
				} else if (edge.equals("apprequests")) {
					for (JSONObject r : objects.values()) {
						JSONArray to = r.optJSONArray("to");
						for (int i = 0; to != null && i < to.length(); i++) {
							if (to.getJSONObject(i).optString("id").equals(node)) {
								list.put(select(r, params));
								break;
							}
						}
					}
				} else {
					throw new FacebookException("Unknown path components: /" + edge);
				}
				return new JSONObject().put("data", list);
			}
			if (method == HttpMethod.POST) {
				if ("feed".equals(edge))
					return new JSONObject().put("id", addPost(params));
				if ("apprequests".equals(edge))
					return new JSONObject().put("id", addRequest(new String[] { node }, params));
				throw new FacebookException("Unsupported post request: " + path);
			}
			if (edge == null && objects.remove(node) != null)
				return new JSONObject().put("success", true);
			throw new FacebookException("Unsupported delete request: " + path);
		} catch (JSONException e) {
			throw new FacebookException(e.getMessage());
		}
	}

	/**
	 * What the stand-in user does in a WebDialog ("feed" or "apprequests"), on the main looper. Used
	 * by WebDialog.show(); not a test hook.
	 */
	public static void completeDialog(final String action, final Session session, final Bundle parameters, final WebDialog.OnCompleteListener listener) {
		runOnMainLooper(new Runnable() {
			@Override
			public void run() {
				Bundle values = null;
				FacebookException error = null;
				if (session == null || !session.isOpened()) {
					error = new FacebookException("Attempted to use a Session that was not open.");
				} else if (takeCancelNext()) {
					error = new FacebookOperationCanceledException();
				} else if (action.equals("feed")) {
					values = new Bundle();
					values.putString("post_id", addPost(parameters));
				} else {
					String to = parameters == null ? null : parameters.getString("to");
					String[] ids = to == null || to.length() == 0 ? new String[0] : to.split(",");
					values = new Bundle();
					values.putString("request", addRequest(ids, parameters));
					for (int i = 0; i < ids.length; i++)
						values.putString("to[" + i + "]", ids[i]);
				}
				if (listener != null)
					listener.onComplete(values, error);
			}
		});
	}

	/** A feed post by the account; returns its id. */
	static synchronized String addPost(Bundle params) {
		String id = me.optString("id") + "_" + (nextId++);
		try {
			JSONObject post = fromParams(id, params);
			objects.put(id, post);
		} catch (JSONException e) {
			throw new FacebookException(e.getMessage());
		}
		return id;
	}

	/** An app request from the account to the given ids; returns its id. */
	static synchronized String addRequest(String[] to, Bundle params) {
		String id = String.valueOf(nextId++);
		try {
			JSONObject request = fromParams(id, params);
			JSONArray recipients = new JSONArray();
			for (String uid : to) {
				JSONObject u = user(uid);
				JSONObject r = new JSONObject().put("id", uid);
				if (u != null)
					r.put("name", u.optString("name"));
				recipients.put(r);
			}
			request.put("to", recipients);
			objects.put(id, request);
		} catch (JSONException e) {
			throw new FacebookException(e.getMessage());
		}
		return id;
	}

	private static JSONObject fromParams(String id, Bundle params) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("id", id);
		obj.put("from", new JSONObject().put("id", me.optString("id")).put("name", me.optString("name")));
		if (params != null) {
			for (String key : params.keySet()) {
				if (!key.equals("to"))
					obj.put(key, String.valueOf(params.get(key)));
			}
		}
		return obj;
	}

	private static JSONObject user(String id) throws JSONException {
		if (id.equals(me.optString("id")))
			return me;
		for (int i = 0; i < friends.length(); i++) {
			if (friends.getJSONObject(i).optString("id").equals(id))
				return friends.getJSONObject(i);
		}
		return null;
	}

	/** A copy of obj, only id and the asked "fields" when the request names some. */
	private static JSONObject select(JSONObject obj, Bundle params) throws JSONException {
		String fields = params == null ? null : params.getString("fields");
		if (fields == null)
			return new JSONObject(obj.toString());
		JSONObject out = new JSONObject();
		out.put("id", obj.opt("id"));
		for (String f : fields.split(",")) {
			if (obj.has(f))
				out.put(f, obj.get(f));
		}
		return new JSONObject(out.toString());
	}
}
