/*
 * Stand-in for the game server's API (<kGameServerGlobal>/api/): the status check getStatus3.php
 * (a user and session key per device user, the newest save's ID, the server time, plus any keys
 * kept in stubs/server/files/getStatus3.json and in GameServer.statusKeys), the cloud saves
 * syncSave2.php (the last five saves
 * per user; a load is signed with userKey as SNSLoadGameRequest checks it), the item list
 * getItemList.php (the catalogue kept in stubs/server/files/getItemList.json) and the payment
 * reports paySendAndroid.php (kept in GameServer.received).
 */
package standin.server;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Saves {
	static class User {
		String uid;
		String sessionKey;
		/** {saveInfo, saveID}, newest first. */
		LinkedList<String[]> saves = new LinkedList<String[]>();
	}

	static final Map<String, User> users = new HashMap<String, User>();
	static int lastUid = 10000;

	static void reset() {
		users.clear();
		lastUid = 10000;
	}

	static String status(Map<String, String> p) {
		String uid = p.get("userID");
		if (uid == null || uid.isEmpty() || uid.equals("0")) {
			do {
				uid = String.valueOf(++lastUid);
			} while (users.containsKey(uid));
		}
		User u = users.get(uid);
		if (u == null) {
			u = new User();
			u.uid = uid;
			u.sessionKey = GameServer.token(16);
			users.put(uid, u);
		}
		// The members of the kept object are added to the reply.
		String extra = GameServer.file("getStatus3.json");
		extra = extra == null ? "" : extra.trim();
		extra = extra.length() > 2 ? extra.substring(1, extra.length() - 1).trim() : "";
		return "{\"userID\":" + GameServer.q(uid) + ",\"sessionKey\":" + GameServer.q(u.sessionKey)
				+ ",\"saveID\":" + (u.saves.isEmpty() ? "0" : u.saves.getFirst()[1])
				+ ",\"itemVer\":" + itemVer(GameServer.file("getItemList.json"))
				+ ",\"serverTime\":" + GameServer.now() + (extra.isEmpty() ? "" : "," + extra) + keys() + "}";
	}

	private static String keys() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : GameServer.statusKeys.entrySet())
			sb.append(',').append(GameServer.q(e.getKey())).append(':').append(e.getValue());
		return sb.toString();
	}

	static String sync(Map<String, String> p) {
		User u = null;
		for (User x : users.values()) {
			if (x.sessionKey.equals(p.get("sessionKey")))
				u = x;
		}
		if (u == null)
			return "{\"success\":0}";
		if ("save".equals(p.get("action"))) {
			String saveID = String.valueOf(GameServer.toInt(p.get("saveID")));
			u.saves.addFirst(new String[] { p.get("saveInfo"), saveID });
			if (u.saves.size() > 5)
				u.saves.removeLast();
			return "{\"success\":1,\"saveID\":" + saveID + "}";
		}
		// loadOldSave 1 is the newest save, 2..5 the older ones.
		int n = Math.max(1, GameServer.toInt(p.get("loadOldSave")));
		if (u.saves.size() < n)
			return "{\"success\":0}";
		String[] s = u.saves.get(n - 1);
		String userKey = GameServer.fnv(GameServer.md5(s[0] + "-" + s[1]));
		return "{\"success\":1,\"userID\":" + GameServer.q(u.uid) + ",\"save\":" + GameServer.q(s[0])
				+ ",\"saveID\":" + s[1] + ",\"userKey\":" + GameServer.q(userKey) + "}";
	}

	/**
	 * A payment report is valid (1) when it names a user of the server, an item and a price, else
	 * not (0); a store's receipt (googleOrder, amazonOrder) is checked with the store's key, which
	 * this stand-in does not have, so a report that carries one is refused (-1).
	 */
	static String payment(Map<String, String> p) {
		if (!users.containsKey(p.get("userID")) || p.getOrDefault("iapID", "").isEmpty() || GameServer.toInt(p.get("price")) <= 0)
			return "{\"success\":0}";
		String receipt = p.getOrDefault("googleOrder", "") + p.getOrDefault("amazonOrder", "");
		return "{\"success\":" + (receipt.isEmpty() ? 1 : -1) + "}";
	}

	/** The whole catalogue, or only its version when the app already has that version. */
	static String itemList(Map<String, String> p) {
		String catalogue = GameServer.file("getItemList.json");
		int ver = itemVer(catalogue);
		if (catalogue == null || (ver > 0 && GameServer.toInt(p.get("itemVer")) >= ver))
			return "{\"itemVer\":" + ver + "}";
		return catalogue;
	}

	private static int itemVer(String catalogue) {
		Matcher m = Pattern.compile("\"itemVer\"\\s*:\\s*\"?(\\d+)").matcher(catalogue == null ? "" : catalogue);
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}
}
