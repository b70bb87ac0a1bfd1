/*
 * Stand-in for the rewards, VIP and race server (rewards.example) and the Maxis charge server
 * (charge-server.example/mo/charge). Requests and replies travel as the app makes and reads them:
 * form fields usezip and data = Base64(DES-CBC(json, or zlib(json) when usezip is 1)), key and IV
 * "DES_KEY_" ("YOUR_KEY" for the charge server); a request that does not decode is answered "failed".
 * Kept per user: the VIP info, the Christmas collection count, the wheel reward on offer, the
 * rewards applied (recent list, ranking, cards) and the race room. Race rooms hold up to ten
 * players for five minutes; a spin adds the bet to the pool and the win to the score; the first
 * three ranks share the pool (50/30/20 %) once the room has ended. The charge server keeps, per user,
 * the coins and gems of the paid SMS the carrier reported (GameServer.charged) and answers their
 * totals, with the texts of the SMS not yet answered (charged 1), else charged 0.
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Rewards {
	static final List<String> PATHS = Arrays.asList("/info/sync", "/info/get", "/slots_misc/info/repre", "/vip/sync",
			"/vip/apply", "/reward/recent", "/reward/rank", "/reward/gets", "/hall/join", "/hall/spin", "/hall/reward",
			"/hall/apply", "/hall/rank");
	static final int[] WHEEL = { 1000, 2000, 5000, 10000, 20000, 50000 };
	static final double[] SHARES = { 0.5, 0.3, 0.2 };
	static final int ROOM_SIZE = 10;
	/** How long a race room lasts, in seconds; a test may shorten it, reset() restores it. */
	public static int raceSeconds = 300;

	static class User {
		String uid;
		Map<String, String> info = new HashMap<String, String>();
		double collected;
		String[] offer; // {reward, seed}
		long rewardTotal;
		List<String> cards = new ArrayList<String>();
		Room room;
	}

	static class Player {
		String uid, fid;
		double score;
		boolean claimed;
	}

	static class Room {
		String flag;
		long start, expire;
		double pool;
		Map<String, Player> players = new LinkedHashMap<String, Player>();
	}

	static final Map<String, User> users = new HashMap<String, User>();
	static final Map<String, Room> rooms = new HashMap<String, Room>();
	/** Applied wheel rewards, newest first: {uid, reward, time}. */
	static final List<String[]> recent = new ArrayList<String[]>();

	/** Per user: {coins, gems} paid in all, and the texts of the paid SMS not yet answered. */
	static final Map<String, int[]> charges = new HashMap<String, int[]>();
	static final Map<String, List<String>> chargeKeys = new HashMap<String, List<String>>();

	static void reset() {
		charges.clear();
		chargeKeys.clear();
		users.clear();
		rooms.clear();
		recent.clear();
		raceSeconds = 300;
	}

	static String answer(String path, Map<String, String> p) {
		Map<String, String> r = open(p, "DES_KEY_");
		if (r == null)
			return "failed";
		User u = user(r.get("uid"));
		long now = GameServer.now();
		String json;
		if (path.equals("/info/sync")) {
			u.info = r;
			json = "{\"result\":1}";
		} else if (path.equals("/info/get")) {
			json = "{\"name\":" + GameServer.q(u.info.get("name")) + ",\"gender\":" + GameServer.toInt(u.info.get("gender"))
					+ ",\"email\":" + GameServer.q(u.info.get("email")) + ",\"country\":" + GameServer.q(u.info.get("country")) + "}";
		} else if (path.equals("/slots_misc/info/repre")) {
			u.collected += GameServer.toDouble(r.get("num"));
			json = "{\"num\":" + u.collected + "}";
		} else if (path.equals("/vip/sync")) {
			json = offer(u);
		} else if (path.equals("/vip/apply")) {
			if (u.offer == null || !u.offer[0].equals(r.get("reward")) || !u.offer[1].equals(r.get("seed")))
				return seal("{\"result\":0," + offer(u).substring(1), "DES_KEY_");
			int reward = Integer.parseInt(u.offer[0]);
			u.offer = null;
			u.rewardTotal += reward;
			u.cards.add("{\"content\":\"wheel\",\"reward\":" + reward + ",\"status\":1}");
			recent.add(0, new String[] { u.uid, String.valueOf(reward), String.valueOf(now) });
			json = "{\"result\":1,\"reward\":" + reward + "}";
		} else if (path.equals("/reward/recent")) {
			StringBuilder sb = new StringBuilder("[");
			for (int i = 0; i < recent.size() && i < 10; i++) {
				String[] e = recent.get(i);
				sb.append(i > 0 ? "," : "").append("{\"name\":").append(GameServer.q(name(e[0]))).append(",\"reward\":")
						.append(e[1]).append(",\"reward_at\":").append(e[2]).append('}');
			}
			json = sb.append(']').toString();
		} else if (path.equals("/reward/rank")) {
			List<User> list = new ArrayList<User>(users.values());
			list.removeIf(x -> x.rewardTotal <= 0);
			list.sort((a, b) -> Long.compare(b.rewardTotal, a.rewardTotal));
			StringBuilder sb = new StringBuilder("[");
			for (int i = 0; i < list.size() && i < 10; i++) {
				sb.append(i > 0 ? "," : "").append("{\"name\":").append(GameServer.q(name(list.get(i).uid)))
						.append(",\"reward_total\":").append(list.get(i).rewardTotal).append('}');
			}
			json = sb.append(']').toString();
		} else if (path.equals("/reward/gets")) {
			// Asked with a uid, the cards come keyed by number; asked without one, as a list.
			boolean keyed = r.containsKey("uid");
			StringBuilder sb = new StringBuilder(keyed ? "{\"list\":{" : "{\"list\":[");
			for (int i = 0; i < u.cards.size(); i++)
				sb.append(i > 0 ? "," : "").append(keyed ? "\"" + i + "\":" : "").append(u.cards.get(i));
			json = sb.append(keyed ? "}}" : "]}").toString();
		} else if (path.equals("/hall/join")) {
			Room room = u.room;
			if (room == null || now >= room.expire) {
				room = null;
				for (Room x : rooms.values()) {
					if (now < x.expire && x.players.size() < ROOM_SIZE)
						room = x;
				}
				if (room == null) {
					room = new Room();
					room.flag = String.valueOf(rooms.size() + 1);
					room.start = now;
					room.expire = now + raceSeconds;
					rooms.put(room.flag, room);
				}
				Player pl = new Player();
				pl.uid = u.uid;
				room.players.put(u.uid, pl);
				u.room = room;
			}
			room.players.get(u.uid).fid = r.get("fid");
			json = "{\"room\":" + room(room, now) + ",\"stage1\":" + room.start + ",\"stage2\":" + room.expire
					+ ",\"rank\":{\"list\":" + ranks(room, 0, ROOM_SIZE) + "}}";
		} else if (path.equals("/hall/spin")) {
			if (u.room == null)
				return "failed";
			if (now < u.room.expire) {
				u.room.pool += GameServer.toDouble(r.get("bet"));
				u.room.players.get(u.uid).score += GameServer.toDouble(r.get("win"));
			}
			json = "{\"room\":" + room(u.room, now) + ",\"rank\":{\"list\":" + ranks(u.room, 0, ROOM_SIZE) + "}}";
		} else if (path.equals("/hall/reward")) {
			StringBuilder sb = new StringBuilder("{\"list\":{");
			for (int i = 0; u.room != null && i < SHARES.length; i++)
				sb.append(i > 0 ? "," : "").append("\"").append(i + 1).append("\":").append(u.room.pool * SHARES[i]);
			json = sb.append("}}").toString();
		} else if (path.equals("/hall/apply")) {
			Room room = rooms.get(r.get("flag"));
			Player pl = room == null ? null : room.players.get(u.uid);
			if (pl == null || now < room.expire || pl.claimed)
				return "failed";
			pl.claimed = true;
			int rank = rank(room, u.uid);
			if (u.room == room)
				u.room = null;
			json = "{\"reward\":" + (rank <= SHARES.length ? room.pool * SHARES[rank - 1] : 0) + "}";
		} else { // hall/rank
			json = "{\"list\":" + (u.room == null ? "[]" : ranks(u.room, GameServer.toInt(r.get("offset")), GameServer.toInt(r.get("limit")))) + "}";
		}
		return seal(json, "DES_KEY_");
	}

	static String charge(Map<String, String> p) {
		Map<String, String> r = open(p, "YOUR_KEY");
		if (r == null)
			return "failed";
		int[] total = charges.getOrDefault(r.get("uid"), new int[2]);
		List<String> keys = chargeKeys.remove(r.get("uid"));
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; keys != null && i < keys.size(); i++)
			sb.append(i > 0 ? "," : "").append(GameServer.q(keys.get(i)));
		return seal("{\"charged\":" + (keys == null ? 0 : 1) + ",\"items\":{\"coin\":" + total[0] + ",\"gem\":" + total[1]
				+ "},\"keys\":" + sb.append(']') + "}", "YOUR_KEY");
	}

	static void charged(String uid, String sms, int coin, int gem) {
		int[] total = charges.computeIfAbsent(uid, k -> new int[2]);
		total[0] += coin;
		total[1] += gem;
		chargeKeys.computeIfAbsent(uid, k -> new ArrayList<String>()).add(sms);
	}

	private static User user(String uid) {
		uid = uid == null ? "" : uid;
		User u = users.get(uid);
		if (u == null) {
			u = new User();
			u.uid = uid;
			users.put(uid, u);
		}
		return u;
	}

	private static String name(String uid) {
		String name = users.get(uid).info.get("name");
		return name == null || name.isEmpty() ? uid : name;
	}

	/** The wheel reward on offer to the user, drawn once and kept until it is applied. */
	private static String offer(User u) {
		if (u.offer == null)
			u.offer = new String[] { String.valueOf(WHEEL[GameServer.random.nextInt(WHEEL.length)]), GameServer.token(4) };
		return "{\"reward\":" + u.offer[0] + ",\"seed\":" + GameServer.q(u.offer[1]) + "}";
	}

	private static String room(Room room, long now) {
		boolean ended = now >= room.expire;
		return "{\"status\":" + (ended ? 2 : 1) + ",\"expire\":" + room.expire + ",\"member\":" + room.players.size()
				+ ",\"pool\":" + room.pool + (ended ? ",\"flag\":" + GameServer.q(room.flag) : "") + "}";
	}

	private static List<Player> ordered(Room room) {
		List<Player> list = new ArrayList<Player>(room.players.values());
		list.sort((a, b) -> Double.compare(b.score, a.score));
		return list;
	}

	private static int rank(Room room, String uid) {
		List<Player> list = ordered(room);
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).uid.equals(uid))
				return i + 1;
		}
		return 0;
	}

	private static String ranks(Room room, int offset, int limit) {
		List<Player> list = ordered(room);
		StringBuilder sb = new StringBuilder("[");
		for (int i = offset; i < list.size() && i < offset + limit; i++) {
			Player pl = list.get(i);
			sb.append(i > offset ? "," : "").append("{\"fid\":").append(GameServer.q(pl.fid)).append(",\"score\":").append(pl.score)
					.append(",\"uid\":").append(GameServer.q(pl.uid)).append(",\"rank\":").append(i + 1).append('}');
		}
		return sb.append(']').toString();
	}

	/** The request's JSON members, or null when it does not decode. */
	private static Map<String, String> open(Map<String, String> p, String key) {
		try {
			byte[] d = des(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(p.get("data")), key);
			if ("1".equals(p.get("usezip"))) {
				Inflater inf = new Inflater();
				inf.setInput(d);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				while (!inf.finished()) {
					int n = inf.inflate(buf);
					if (n == 0 && inf.needsInput())
						return null;
					out.write(buf, 0, n);
				}
				d = out.toByteArray();
			}
			return GameServer.flat(new String(d, StandardCharsets.UTF_8));
		} catch (Exception e) {
			return null;
		}
	}

	/** The reply envelope; a reply over 2048 bytes is zipped, as the app does with its requests. */
	private static String seal(String json, String key) {
		byte[] d = json.getBytes(StandardCharsets.UTF_8);
		int zip = d.length > 2048 ? 1 : 0;
		if (zip == 1) {
			Deflater def = new Deflater();
			def.setInput(d);
			def.finish();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			while (!def.finished())
				out.write(buf, 0, def.deflate(buf));
			d = out.toByteArray();
		}
		try {
			return "{\"usezip\":" + zip + ",\"data\":" + GameServer.q(Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE, d, key))) + "}";
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] des(int mode, byte[] data, String key) throws Exception {
		byte[] k = key.getBytes(StandardCharsets.US_ASCII);
		Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(k, "DES"), new IvParameterSpec(k));
		return c.doFinal(data);
	}
}
