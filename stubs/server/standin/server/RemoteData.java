/*
 * Stand-in for the remote data service (<kRemoteDataServiceRoot>): auth/create makes or opens an
 * account per type and uuid (e-mail with password and at most five devices, or Facebook id) and
 * gives its token and secret; data/update keeps a value per account and key (key "default" when
 * none is sent; a cas that is not the kept one is refused); data/get answers the kept values of the
 * uuids asked. Each request must carry sig = hex HMAC-MD5 of its values in sorted key order, with
 * the secret "default key" for auth/create and the account's secret otherwise (SNSRemoteDataHelper).
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class RemoteData {
	static class Account {
		int uid;
		String password, token, secret;
		Set<String> devices = new HashSet<String>();
		Map<String, String> data = new HashMap<String, String>();
		Map<String, String> cas = new HashMap<String, String>();
	}

	/** By type + "/" + uuid. */
	static final Map<String, Account> accounts = new HashMap<String, Account>();
	static int lastUid = 0, lastCas = 0;

	static void reset() {
		accounts.clear();
		lastUid = 0;
		lastCas = 0;
	}

	static String answer(String path, Map<String, String> p) {
		if (path.equals("/auth/create")) {
			if (!signed(p, "default key"))
				return "{\"ret\":400,\"msg\":\"bad signature\"}";
			String id = p.get("type") + "/" + p.get("uuid");
			Account a = accounts.get(id);
			int newuser = 0;
			if (a == null) {
				a = new Account();
				a.uid = ++lastUid;
				a.password = p.get("password");
				a.token = GameServer.token(16);
				a.secret = GameServer.token(8);
				accounts.put(id, a);
				newuser = 1;
			} else if (a.password != null && !a.password.equals(p.get("password"))) {
				return "{\"ret\":1001,\"msg\":\"wrong password\"}";
			}
			String duid = p.get("duid");
			if (duid != null && !a.devices.contains(duid)) {
				if (a.devices.size() >= 5)
					return "{\"ret\":1004,\"msg\":\"too many devices\"}";
				a.devices.add(duid);
			}
			return "{\"ret\":0,\"newuser\":" + newuser + ",\"token\":" + GameServer.q(a.token) + ",\"secret\":"
					+ GameServer.q(a.secret) + ",\"uid\":" + a.uid + "}";
		}
		Account a = null;
		for (Account x : accounts.values()) {
			if (x.token.equals(p.get("token")))
				a = x;
		}
		if (a == null)
			return "{\"ret\":401,\"msg\":\"bad token\"}";
		if (!signed(p, a.secret))
			return "{\"ret\":400,\"msg\":\"bad signature\"}";
		if (path.equals("/data/update")) {
			String key = p.containsKey("key") ? p.get("key") : "default";
			if (p.containsKey("cas") && !p.get("cas").equals(a.cas.get(key)))
				return "{\"ret\":1002,\"msg\":\"cas mismatch\"}";
			a.data.put(key, p.get("data"));
			a.cas.put(key, String.valueOf(++lastCas));
			return "{\"ret\":0,\"cas\":" + GameServer.q(a.cas.get(key)) + "}";
		}
		// data/get: one key per uuid, or one key for all of them.
		String[] uuids = p.containsKey("uuid") ? p.get("uuid").split(",") : new String[0];
		String[] keys = (p.containsKey("key") ? p.get("key") : "default").split(",");
		StringBuilder sb = new StringBuilder("{\"ret\":0,\"entities\":[");
		for (int i = 0; i < uuids.length; i++) {
			Account b = accounts.get(p.get("type") + "/" + uuids[i]);
			if (b == null)
				continue;
			String key = keys[Math.min(i, keys.length - 1)];
			if (sb.charAt(sb.length() - 1) == '}')
				sb.append(',');
			sb.append("{\"uuid\":").append(GameServer.q(uuids[i])).append(",\"type\":").append(GameServer.q(p.get("type")))
					.append(",\"data\":[");
			if (b.data.containsKey(key))
				sb.append("{\"key\":").append(GameServer.q(key)).append(",\"val\":").append(GameServer.q(b.data.get(key))).append('}');
			sb.append("]}");
		}
		return sb.append("]}").toString();
	}

	private static boolean signed(Map<String, String> p, String secret) {
		try {
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
			for (Map.Entry<String, String> e : new TreeMap<String, String>(p).entrySet()) {
				if (!e.getKey().equals("sig"))
					mac.update(e.getValue().getBytes(StandardCharsets.UTF_8));
			}
			return GameServer.hex(mac.doFinal()).equals(p.get("sig"));
		} catch (Exception e) {
			return false;
		}
	}
}
