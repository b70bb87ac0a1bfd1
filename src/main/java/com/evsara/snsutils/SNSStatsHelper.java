/*
 * Collects per-user game statistics in memory: payments, currency gains and spends, achievements,
 * item purchases, action counts, session play time and a weekday-by-hour play-time histogram. It
 * saves them as a hashed JSON file named after the user ID and posts resource, achievement,
 * purchase and action events to a statistics server as they happen. A single instance from
 * getHelper holds all state; resetGameStats rebuilds the defaults, merges the saved file through
 * initSession and importFromDictionary, then starts the main play-time clock. Each log method
 * updates both the lifetime maps and the SnsDailyStats copy for the current day, and saveStats
 * writes everything through exportToDictionary, whose keys importFromDictionary reads back.
 * Payment totals are also mirrored into the game data listener's "totalPay" value whenever a
 * listener exists.
 */
package com.evsara.snsutils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对游戏数据进行统计上报功能的帮助类。 该类把游戏里和付费点有关的信息记录到本地文件里， 同时记录货币的获取和消费信息，并实时上报到统计服务器。
 * 要使用该类，需要先调用{@link #getHelper()} 获取一个唯一的实例对象。
 */
public class SNSStatsHelper {
	/**
	 * Created lazily by getHelper on the first call and filled with defaults before it is handed
	 * out.
	 */
	private static SNSStatsHelper sHelper = null;
	/**
	 * 统计信息是否已经初始化
	 */
	private boolean isInitialized = false;
	/**
	 * 是否是测试用户
	 */
	private int isTester = 0;
	/**
	 * Names the stats file, so it must be set, by initSession or setCurrentUID, before
	 * getGameStatsFile is used; while it is null the file name contains "null".
	 */
	private String uid = null;
	/**
	 * Running payment total: logPayment and addTotalPay add to it, importFromDictionary adds the
	 * saved "pt" on top, and syncTotalPay replaces it from the listener when it is zero or less.
	 */
	private int payTotal = 0;
	/**
	 * Maps each paid item ID to its purchase count, and also holds a "recs" array with one
	 * "tid,itemID,price" string per payment, which isTransactionIDExisting scans.
	 */
	private JSONObject payItemInfo = null;
	/**
	 * 虚拟货币的获赠和消费信息。key-value中key为货币类型，
	 * 对应于一个 {@link SnsResourceStats}的对象
	 */
	private JSONObject resInfo = null;
	/**
	 * 游戏中过成就点的信息，key-value的类型是String -> JSONObject， 其中
	 * JSONObject对象的key有"tm", "pt", "pc", "lv"
	 */
	private JSONObject achievementInfo = null;
	/**
	 * 游戏中商品道具购买的信息，key-value的类型是String -> JSONObject， 其中
	 * JSONObject对象的key-value的值请参见 {@link #logBuyItem(String, int, int, int, int)}
	 */
	private JSONObject buyItemInfo = null;
	/**
	 * 常规动作的统计信息。key-value的类型是String -> int
	 */
	private JSONObject actionInfo = null;
	/**
	 * 游戏总体的时间playtime相关的信息
	 */
	private SnsTimeStats mainTimeStat = null;
	/**
	 * 游戏内各个子游戏的时间统计信息，key-value的类型是String -> SnsTimeStats
	 */
	private JSONObject timeStatInfo = null;
	/**
	 * 每个用户当天的数据信息
	 */
	private SnsDailyStats dailyStats = null;
	/**
	 * Index is (Calendar.DAY_OF_WEEK - 1) * 24 + hour of day, so bucket 0 is Sunday 00:00 to 00:59
	 * and bucket 167 is Saturday 23:00 to 23:59; logStopTime fills it and exportToDictionary
	 * writes it as the "whp" string.
	 */
	int[] weekHourPlayTime = new int[24 * 7];// 七天，每天24h，单位为秒
	/**
	 * Used by addTotalPay and exportToJsonString; the other methods fetch the manager again into a
	 * local variable.
	 */
	private SNSConfigManager mgr = SNSConfigManager.getConfigManager();

	/**
	 * 获取统计帮助类的唯一对象
	 */
	public static SNSStatsHelper getHelper() {
		if (sHelper == null) {
			sHelper = new SNSStatsHelper();
			sHelper.initHelper();
		}
		return sHelper;
	}

	/**
	 * 把内部数据结构初始化为默认值
	 */
	private void initHelper() {
		this.setDefaultStats();
	}

	private void setDefaultStats() {
		// Clearing the flag lets the next initSession load the stats file again, which resetStats
		// relies on.
		isInitialized = false;
		payTotal = 0;
		isTester = 0;
		// Debug builds mark every exported record as coming from a test user.
		if (SNSConfigManager.DEBUG_MODE) {
			isTester = 1;
		}

		uid = null;
		payItemInfo = new JSONObject();
		resInfo = new JSONObject();
		achievementInfo = new JSONObject();
		timeStatInfo = new JSONObject();
		buyItemInfo = new JSONObject();
		actionInfo = new JSONObject();
		mainTimeStat = new SnsTimeStats();
		dailyStats = new SnsDailyStats();

		// Zeroes the existing array in place, so it keeps its 168 slots from the field
		// initialiser.
		for (int i = 0; i < weekHourPlayTime.length; i++) {
			weekHourPlayTime[i] = 0;
		}
	}

	/**
	 * 重置游戏相关的统计信息，包括游戏时间、付费点、货币消费获赠、成就等信息，开始一个新的统计流程。
	 */
	public void resetGameStats() {
		// Order matters: defaults first, then initSession merges the saved file, and only then
		// does the main clock start, so lastPlayTime holds this session's start rather than the
		// loaded value.
		this.resetStats();
		this.logStartTime("main");
	}

	private void resetStats() {
		this.setDefaultStats();
		this.initSession();
	}

	/**
	 * 初始化统计的子系统，从存档文件中加载进度信息。
	 */
	public void initSession() {
		// 如果没有初始化过，就加载当前用户的统计信息
		if (!isInitialized) {
			// Set before loading, so a second call does nothing even when reading or parsing the
			// file fails.
			isInitialized = true;
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			uid = mgr.getCurrentUserID();
			String fileName = getGameStatsFile();

			// The file holds the hashed text that saveStats writes; readHashedSaveData turns it
			// back into JSON text, and any failure is only printed, leaving the defaults in place.
			if (mgr.isUserFileExists(fileName)) {
				try {
					String statsFilePath = mgr.getDocumentRootPath() + "/"
							+ fileName;
					String text = mgr.readHashedSaveData(statsFilePath);
					JSONObject data = new JSONObject(text);
					this.importFromDictionary(data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// 同步总付费信息
			syncTotalPay();
		}
	}

	public String getGameStatsFile() {
		// For example, uid "42" gives "stats-42.dat".
		return "stats-" + uid + ".dat";
	}

	/**
	 * 设置游戏的当前的用户uid，用于初始化流程
	 */
	public void setCurrentUID(String userID) {
		this.uid = userID;
	}

	/**
	 * 获取该用户的总付钱数量
	 */
	public int getTotalPay() {
		return this.payTotal;
	}

	/**
	 * 设置该用户的总付钱数量，用于总付钱功能的初始化流程
	 */
	public void setTotalPay(int money) {
		this.payTotal = money;
	}

	/**
	 * Reconciles payTotal with the listener's "totalPay". With payTotal 0 and a listener value of
	 * 150, payTotal becomes 150; with payTotal 200, the listener is set to 200. Without a listener
	 * nothing changes.
	 */
	public void syncTotalPay() {
		SNSGameDataListener lsn = SNSConfigManager.getConfigManager().getGameDataListener();
		if (lsn != null) {
			int totalExt = lsn.getExtraInfoInt("totalPay");
			if (this.payTotal <= 0) {
				this.setTotalPay(totalExt);
			} else {
				lsn.setExtraInfoInt("totalPay", this.payTotal);
			}
		}
	}

	/**
	 * 获取该用户的安装时间，时间单位为1970年以来的秒数
	 */
	public int getInstallTime() {
		return this.mainTimeStat == null ? 0 : this.mainTimeStat.installTime;
	}

	public void saveStats() {
		// Writes the whole in-memory state, replacing whatever the file held, including any "pt"
		// that addTotalPay wrote there directly.
		JSONObject dict = this.exportToDictionary();
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String text = mgr.addHashToSaveData(dict.toString());
		this.saveJsonStringToLocalFile(text);
	}

	/**
	 * 给用户加钱
	 * 
	 * @param money
	 */
	public void addTotalPay(int money) {
		// Starts empty, so a missing or unreadable file still yields a record that holds only the
		// new "pt".
		JSONObject data = new JSONObject();
		// Reads and writes the per-user stats file, in the hashed form saveStats writes.
		String fileName = getGameStatsFile();
		if (mgr.isUserFileExists(fileName)) {
			try {
				String text = mgr.readHashedSaveData(mgr.getDocumentRootPath() + "/" + fileName);
				data = new JSONObject(text);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The stored total becomes money plus the stored "pt" when that value is positive; a
		// missing "pt" makes getInt throw, which is caught, leaving just money. For example,
		// stored 300 and money 60 give "pt" 360.
		int totalPay = money;
		try {
			int pre_pt = data.getInt("pt");
			if (pre_pt > 0) {
				totalPay += pre_pt;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			data.put("pt", totalPay);
			// The in-memory total grows by money alone, tracked separately from the value read out
			// of the file.
			this.payTotal += money;
			String dataStr = mgr.addHashToSaveData(data.toString());
			saveJsonStringToLocalFile(dataStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 把JSON格式内容的字符串保存到本地文件里，用于统计数据的持久化工作
	 * 
	 * @return 是否保存成功
	 */
	public boolean saveJsonStringToLocalFile(String content) {
		// Returns false if opening or writing fails, after passing the exception to logException.
		boolean result = false;
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String fileName = getGameStatsFile();
		try {
			// MODE_PRIVATE creates or truncates the app-private file, so each call replaces the
			// previous content entirely.
			OutputStream out = mgr.getContext().openFileOutput(fileName,
					Context.MODE_PRIVATE);
			SNSFileUtil.writeTextToOutputStream(out, content);
			out.close();
			result = true;
		} catch (Exception e) {
			mgr.logException(e);
		}

		return result;
	}

	/**
	 * 把本地用户统计文件（stats-uid.dat）中的统计信息连同总付钱数和用户ID以JSON格式输出
	 * 
	 * @return 统计数据的JSON格式内容
	 */
	public String exportToJsonString() {
		JSONObject data = new JSONObject();
		String fileName = getGameStatsFile();
		if (mgr.isUserFileExists(fileName)) {
			try {
				String text = mgr.readHashedSaveData(mgr.getDocumentRootPath() + "/" + fileName);
				data = new JSONObject(text);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Takes "pt" from the file and falls back to the listener's "totalPay" when it is missing
		// or not positive; for example, a file without "pt" and a listener value of 90 give 90.
		int totalPay = 0;
		try {
			totalPay = data.getInt("pt");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (totalPay <= 0 && mgr.getGameDataListener() != null) {
			totalPay = mgr.getGameDataListener().getExtraInfoInt("totalPay");
		}

		try {
			data.put("pt", totalPay);
			// "uid" is overwritten with the config's current user ID, not the one stored in the
			// file.
			data.put("uid", mgr.getCurrentUserID());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return data.toString();
	}

	/**
	 * 把统计的全部数据导出成一个JSON结构的 {@link JSONObject}结构，用于存档和上报功能
	 */
	public JSONObject exportToDictionary() {
		// The resource and time maps hold live objects, so each one is converted through its own
		// exportToDictionary into plain JSON before being stored.
		JSONArray names = null;
		String resName = null;

		// SnsResourceStats
		names = resInfo.names();
		SnsResourceStats st = null;
		JSONObject resDict = new JSONObject();
		if (names != null) {
			for (int i = 0; i < names.length(); i++) {
				resName = names.optString(i);
				st = (SnsResourceStats) resInfo.opt(resName);
				try {
					resDict.put(resName, st.exportToDictionary());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// SnsTimeStats
		names = timeStatInfo.names();
		SnsTimeStats timeSt = null;
		JSONObject timeDict = new JSONObject();
		if (names != null) {
			for (int i = 0; i < names.length(); i++) {
				resName = names.optString(i);
				timeSt = (SnsTimeStats) timeStatInfo.opt(resName);
				try {
					timeDict.put(resName, timeSt.exportToDictionary());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// weekHourPlayTime
		int offset = 0;
		String whpStr = "";
		// 24 passes of 7 values cover all 168 buckets in index order; dropping the trailing comma
		// leaves exactly 168 comma-separated numbers, the count importFromDictionary requires.
		for (int i = 0; i < 24; i++) {
			whpStr += String
					.format("%s,%s,%s,%s,%s,%s,%s,",
							weekHourPlayTime[offset],
							weekHourPlayTime[offset + 1],
							weekHourPlayTime[offset + 2],
							weekHourPlayTime[offset + 3],
							weekHourPlayTime[offset + 4],
							weekHourPlayTime[offset + 5],
							weekHourPlayTime[offset + 6]);
			offset += 7;
		}
		whpStr = whpStr.substring(0, whpStr.length() - 1);// 去掉末尾的逗号

		JSONObject dailySt = dailyStats.exportToDictionary();

		// Top-level keys "test", "uid", "pt", "pi", "res", "ach", "item", "act", "mts", "gts",
		// "whp" and "today" are the ones importFromDictionary reads.
		JSONObject dict = new JSONObject();
		try {
			dict.put("test", isTester);
			dict.put("uid", this.uid);
			dict.put("pt", this.payTotal);
			dict.put("pi", payItemInfo);
			dict.put("res", resDict);
			dict.put("ach", achievementInfo);
			dict.put("item", buyItemInfo);
			dict.put("act", actionInfo);
			dict.put("mts", mainTimeStat.exportToDictionary());
			dict.put("gts", timeDict);
			dict.put("whp", whpStr);
			dict.put("today", dailySt);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return dict;
	}

	/**
	 * 把统计信息从{@link JSONObject}格式读入到内存中
	 * 
	 * @param dict
	 *            数据格式请参见 {@link #exportToDictionary()}
	 */
	public void importFromDictionary(JSONObject dict) {
		// Merges a saved record into the current state rather than replacing it outright; whether
		// a field is added, overwritten or merged differs by key, as below.
		if (dict == null) {
			return;
		}

		// The tester flag can only be raised here, never cleared.
		int val = dict.optInt("test");
		if (val == 1) {
			isTester = 1;
		}
		this.uid = dict.optString("uid");
		val = dict.optInt("pt");
		// The saved total is added to payTotal, so right after the defaults (0), a file "pt" of
		// 500 gives 500.
		if (val > 0) {
			this.payTotal += val;
		}

		// JSONObject
		JSONObject pi = dict.optJSONObject("pi");
		if (pi != null && pi.length() > 0) {
			// Counts from the current payItemInfo are added into the loaded object key by key, and
			// the loaded object then replaces it; "recs" is skipped, so the payment records kept
			// are the loaded ones. For example, current {"gem":1} and loaded {"gem":2} give 3.
			if (payItemInfo != null && payItemInfo.length() > 0) {
				JSONArray names = this.payItemInfo.names();
				String key = null;
				for (int i = 0; i < names.length(); i++) {
					key = names.optString(i);
					if (key.equals("recs")) {
						continue;
					}
					val = this.payItemInfo.optInt(key);
					val += pi.optInt(key);
					try {
						pi.put(key, val);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			this.payItemInfo = pi;
		}

		// SnsResourceStats
		JSONArray names = null;
		JSONObject obj = null;
		String resName = null;
		JSONObject resDict = dict.optJSONObject("res");
		// Each saved resource entry becomes a fresh SnsResourceStats that replaces any current
		// entry with the same name.
		if (resDict != null && resDict.length() > 0) {
			names = resDict.names();
			if (names != null) {
				for (int i = 0; i < names.length(); i++) {
					resName = names.optString(i);
					obj = resDict.optJSONObject(resName);
					SnsResourceStats res = new SnsResourceStats();
					res.importFromDictionary(obj);

					try {
						this.resInfo.put(resName, res);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// JSONObject
		JSONObject achDict = dict.optJSONObject("ach");
		// Achievement and item entries overwrite current entries with the same key; entries under
		// other keys are kept.
		if (achDict != null && achDict.length() > 0) {
			names = achDict.names();
			if (names != null) {
				String key = null;
				for (int i = 0; i < names.length(); i++) {
					key = names.optString(i);
					obj = achDict.optJSONObject(key);
					try {
						this.achievementInfo.put(key, obj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// JSONObject
		JSONObject itemDict = dict.optJSONObject("item");
		if (itemDict != null && itemDict.length() > 0) {
			names = itemDict.names();
			if (names != null) {
				String key = null;
				for (int i = 0; i < names.length(); i++) {
					key = names.optString(i);
					obj = itemDict.optJSONObject(key);
					try {
						this.buyItemInfo.put(key, obj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// JSONObject
		JSONObject actDict = dict.optJSONObject("act");
		if (actDict != null && actDict.length() > 0) {
			SNSMiscUtil.joinJSONObjects(this.actionInfo, actDict);
		}

		// SnsTimeStats
		JSONObject timeDict = dict.optJSONObject("mts");
		if (timeDict != null && timeDict.length() > 0) {
			// mainTimeStat keeps its current value for any field that the saved record has as zero
			// or missing.
			this.mainTimeStat.importFromDictionary(timeDict);
		}

		// SnsTimeStats
		timeDict = dict.optJSONObject("gts");
		if (timeDict != null && timeDict.length() > 0) {
			names = timeDict.names();
			if (names != null) {
				String key = null;
				for (int i = 0; i < names.length(); i++) {
					key = names.optString(i);
					obj = timeDict.optJSONObject(key);
					SnsTimeStats st = new SnsTimeStats();
					st.importFromDictionary(obj);
					try {
						this.timeStatInfo.put(key, st);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// String
		String str = dict.optString("whp");
		if (str != null) {
			String[] arr = str.split(",");
			// The histogram is updated only when exactly 168 fields are present; a missing "whp"
			// gives "", which splits into one field and leaves the array unchanged.
			if (arr.length == 168) {
				for (int i = 0; i < 168; i++) {
					this.weekHourPlayTime[i] = Integer.parseInt(arr[i]);
				}
			}
		}

		// 每日数据统计
		JSONObject todaySt = dict.optJSONObject("today");
		// SnsDailyStats ignores saved data whose date is not today.
		if (todaySt != null && todaySt.length() > 0) {
			this.dailyStats.importFromDictionary(todaySt);
		}

		// 补记之前未能记录的付费
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		// A payment stored when no game data listener existed is replayed here, unless the loaded
		// records already hold its transaction, then cleared so it is logged once.
		String lostPayInfo = mgr.getNSDefaultValue("kLostPayInfo");
		if (lostPayInfo != null && lostPayInfo.length() > 10) {
			String[] arr = lostPayInfo.split(",");
			if (arr.length >= 3) {
				// The stored value has the "price,itemID,tid" layout that logPayment writes.
				int price = Integer.parseInt(arr[0]);
				if (price > 0 && !isTransactionIDExisting(arr[2])) {
					logPayment(price, arr[1], arr[2]);
				}
			}

			mgr.setNSDefaultValue("kLostPayInfo", "");
		}
	}

	/**
	 * 游戏发生了付费事件，记录该事件所带来的各种信息
	 * 
	 * @param price
	 *            付费支付的钱数，币种可以是RMB、美金等
	 * @param itemID
	 *            所付费买的商品的itemID，比如魔法10钻，ID可以用 com_backpackdemo_10diamond这样的格式
	 * @param tid
	 *            该次付费的交易ID
	 */
	public void logPayment(int price, String itemID, String tid) {
		// The total grows before the listener update, so the listener receives the new sum.
		// Without a listener, the payment is parked under "kLostPayInfo" for importFromDictionary
		// to replay, and each call overwrites the previous one.
		payTotal += price;
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		SNSGameDataListener lsn = mgr.getGameDataListener();
		if (lsn != null) {
			lsn.setExtraInfo("totalPay", "" + this.payTotal);
		} else {
			mgr.setNSDefaultValue("kLostPayInfo", "" + price + "," + itemID
					+ "," + tid);
		}

		// optInt gives 0 for an item not seen before, so its first purchase stores 1.
		int num = payItemInfo.optInt(itemID);
		try {
			payItemInfo.put(itemID, num + 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Each payment appends one "tid,itemID,price" string, for example "T1,gem10,6".
		JSONArray tids = (JSONArray) payItemInfo.opt("recs");
		if (tids == null) {
			tids = new JSONArray();
		}
		String payInfo = "" + tid + "," + itemID + "," + price;
		tids.put(payInfo);
		try {
			payItemInfo.put("recs", tids);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Saved straight away, so the payment is on disk without waiting for a later saveStats
		// call.
		saveStats();
	}

	private boolean isTransactionIDExisting(String tid) {
		JSONArray tids = (JSONArray) payItemInfo.opt("recs");
		if (tids != null) {
			String[] arr;
			for (int i = 0; i < tids.length(); i++) {
				// Only the first comma-separated field of each record is compared, so the item ID
				// and price play no part.
				arr = tids.optString(i).split(",");
				if (arr[0].equals(tid)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * 游戏中的货币获赠或者消费发生变化的时候调用该方法做统计上报的处理
	 * 
	 * @param resType
	 *            货币类型，如果你游戏内有复杂的货币类型，可以适当的处理后传入int值
	 * @param num
	 *            货币的变化数量，正数表示获取，负数表示消费
	 * @param type
	 *            货币变化的类型，使用该变量就能知道该货币变化的原因了
	 */
	public void logResource(int resType, int num, int type) {
		// A zero change is neither stored nor reported.
		if (num == 0) {
			return;
		}

		String resName = "" + resType;
		SnsResourceStats st = (SnsResourceStats) resInfo.opt(resName);
		if (st == null) {
			st = new SnsResourceStats();
			try {
				resInfo.put(resName, st);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		SNSGameDataListener lsn = SNSConfigManager.getConfigManager().getGameDataListener();
		// The level is 0 without a listener; it chooses the per-level bucket and is sent in the
		// report.
		int level = lsn == null ? 0 : lsn.getGameResource(SNSConfigManager.RESOURCE_TYPE_LEVEL);
		st.logChange(num, type, level);

		// 实时上报
		dailyStats.logResource(resType, num, type);
		// The payload is "resType,num,type,level"; for example, "1,-20,3,7" means 20 of currency 1
		// spent through change type 3 at level 7, and report type "1" routes it to the resource
		// endpoint.
		String data = "" + resType + "," + num + "," + type + "," + level;
		JSONObject info = new JSONObject();
		try {
			info.put("type", "1");
			info.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		reportToStatServer(info);
	}

	/**
	 * 玩家完成了一个成就点，记录其中一个成就点的完成
	 * 
	 * @param achieveName
	 *            成就点的ID字符串
	 */
	public void logAchievement(String achieveName) {
		if (achieveName == null) {
			return;
		}

		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		int level = mgr.getGameDataListener() == null ? 0 : mgr.getGameDataListener().getGameResource(SNSConfigManager.RESOURCE_TYPE_LEVEL);
		// Only the first completion of each achievement is stored and reported; later calls with
		// the same name do nothing.
		JSONObject dict = achievementInfo.optJSONObject(achieveName);
		if (dict == null) {// 第一次写入
			JSONObject entry = new JSONObject();
			long now = mgr.getCurrentTime();
			// tm is seconds since install, pt is seconds played including the current session, and
			// pc counts the current session. For example, install 1000, lastPlayTime 5000,
			// playSeconds 300 and now 5060 give tm 4060 and pt 360. Nothing is recorded unless now
			// is past installTime.
			if (now > mainTimeStat.installTime) {
				try {
					entry.put("tm", now - mainTimeStat.installTime);
					entry.put("pt",
							now - mainTimeStat.lastPlayTime
									+ mainTimeStat.playSeconds);
					entry.put("pc", mainTimeStat.playTimes + 1);
					entry.put("lv", level);
					achievementInfo.put(achieveName, entry);
					// The same entry object is placed in both the lifetime map and the daily map.
					dailyStats.achievementInfo.put(achieveName, entry);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// 实时上报
				JSONObject info = new JSONObject();
				try {
					info.put("type", "2");
					info.put("data", achieveName);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				reportToStatServer(info);
			}
		}
	}

	/**
	 * 玩家在游戏内使用货币购买了道具，记录该次购买信息
	 * 
	 * @param itemID
	 *            道具ID
	 * @param count
	 *            购买的数量
	 * @param cost
	 *            这次购买道具消费的货币数量
	 * @param moneyType
	 *            这次购买道具消费的货币类型
	 * @param itemType
	 *            这次购买道具属于哪一类，没有的话传0
	 */
	public void logBuyItem(String itemID, int count, int cost, int moneyType,
			int itemType) {
		this.logBuyItem(itemID, count, cost, moneyType, itemType,
				"default");
	}

	/**
	 * 玩家在游戏内使用货币购买了道具，记录该次购买信息
	 * 
	 * @param itemID
	 *            道具ID
	 * @param count
	 *            购买的数量
	 * @param cost
	 *            这次购买道具消费的货币数量
	 * @param moneyType
	 *            这次购买道具消费的货币类型
	 * @param itemType
	 *            这次购买道具属于哪一类
	 * @param method
	 *            购买道具的方式、场景。
	 */
	public void logBuyItem(String itemID, int count, int cost, int moneyType,
			int itemType, String method) {
		if (itemID == null) {
			return;
		}

		JSONObject dict = buyItemInfo.optJSONObject(itemID);
		if (dict == null) {
			dict = new JSONObject();
			try {
				buyItemInfo.put(itemID, dict);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Count and per-currency cost accumulate per item, while "tp" is overwritten by the latest
		// itemType; cost is stored under "m" plus moneyType only when it is positive.
		int newCount = count + dict.optInt("num");
		// itemCost keeps this purchase's own cost for the daily stats, because cost is turned into
		// the running total below. For example, with "m2" at 50, buying for 30 with moneyType 2
		// makes "m2" 80, the daily stats get 30 and the report sends 80.
		int itemCost = cost;
		try {
			dict.put("num", newCount);
			dict.put("tp", itemType);
			if (cost > 0) {
				String key = "m" + moneyType;
				cost += dict.optInt(key);
				dict.put(key, cost);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 实时上报
		dailyStats.logBuyItem(itemID, count, itemCost, moneyType, itemType);
		// The payload is "itemID,itemType,totalCount,cost,moneyType,method".
		String data = String.format("%s,%s,%s,%s,%s,%s", itemID, itemType,
				newCount, cost, moneyType, method);
		JSONObject info = new JSONObject();
		try {
			info.put("type", "3");
			info.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		reportToStatServer(info);
	}

	/**
	 * 记录一次用户在游戏里的动作
	 * 
	 * @param actionName
	 */
	public void logAction(String actionName) {
		if (actionName == null) {
			return;
		}

		int count = actionInfo.optInt(actionName);
		try {
			actionInfo.put(actionName, count + 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Each call adds 1 to both the lifetime and daily counts and sends one type "4" report.
		dailyStats.logAction(actionName, 1);

		// 实时上报
		JSONObject info = new JSONObject();
		try {
			info.put("type", "4");
			info.put("data", actionName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		reportToStatServer(info);
	}

	/**
	 * 记录一次用户在游戏里的动作
	 * 
	 * @param actionName
	 * @param num
	 */
	public void logAction(String actionName, int num) {
		// Unlike the one-argument form, this one sends no report; it only adds num to the lifetime
		// and daily counts.
		if (actionName == null) {
			return;
		}

		int count = actionInfo.optInt(actionName);
		try {
			actionInfo.put(actionName, count + num);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dailyStats.logAction(actionName, num);
	}

	/**
	 * 在游戏开始时调用，可以是玩家打开游戏或者是子游戏开始时做调用
	 * 
	 * @param gameName
	 *            游戏的名称，方便以后隔离各个小游戏。该参数一般传空字符串，这样是统计整个游戏的playtime。 否则统计某个子游戏的playtime
	 */
	public void logStartTime(String gameName) {
		// null, empty and "main" all select the whole-game clock; any other name gets its own
		// SnsTimeStats, created on first use.
		if (gameName == null || gameName.equals("main")
				|| gameName.length() == 0) {
			mainTimeStat.logStartTime();
		} else {
			SnsTimeStats st = (SnsTimeStats) timeStatInfo.opt(gameName);
			if (st == null) {
				st = new SnsTimeStats();
				try {
					timeStatInfo.put(gameName, st);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			st.logStartTime();
		}
	}

	/**
	 * 在游戏关闭时调用，子游戏关闭时也可以调用
	 */
	public void logStopTime(String gameName) {
		if (gameName == null || gameName.equals("main")
				|| gameName.length() == 0) {
			mainTimeStat.logStopTime();

			// 周玩时间段统计
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			int now = (int) mgr.getCurrentTime();
			// SnsTimeStats.logStopTime leaves lastPlayTime unchanged, so this is the length of the
			// session just ended; it goes to today's stats and into the histogram.
			int seconds = now - mainTimeStat.lastPlayTime;
			dailyStats.logPlayTime(seconds);
			// Timestamps are in seconds and Date takes milliseconds, hence the long cast and the
			// factor 1000; Calendar reads them in the device's default time zone.
			Date dt1 = new Date(((long) mainTimeStat.lastPlayTime) * 1000);
			Date dt2 = new Date(((long) now) * 1000);
			Calendar cal = Calendar.getInstance();
			cal.setTime(dt1);
			int weekday1 = cal.get(Calendar.DAY_OF_WEEK);
			int hour1 = cal.get(Calendar.HOUR_OF_DAY);
			int second1 = cal.get(Calendar.SECOND);
			int minute1 = cal.get(Calendar.MINUTE);
			cal.setTime(dt2);
			int weekday2 = cal.get(Calendar.DAY_OF_WEEK);
			int hour2 = cal.get(Calendar.HOUR_OF_DAY);
			int second2 = cal.get(Calendar.SECOND);
			int minute2 = cal.get(Calendar.MINUTE);
			int idx1 = (weekday1 - 1) * 24 + hour1;// 范围在0~167之间
			int idx2 = (weekday2 - 1) * 24 + hour2;
			// A session inside one bucket adds all its seconds there. Otherwise the start hour
			// gets what remained of it, the stop hour gets its elapsed part and each whole hour
			// between gets 3600. For example, Monday 10:40:00 to 12:15:00 adds 1200 to bucket 34,
			// 900 to bucket 36 and 3600 to bucket 35, 5700 in total.
			if (idx1 == idx2) {
				weekHourPlayTime[idx1] += seconds;
			} else {
				weekHourPlayTime[idx1] += 3600 - (minute1 * 60 + second1);// 先把上一个时间段关闭
				// 找到日期的最终index
				weekHourPlayTime[idx2] += minute2 * 60 + second2;
				int i;
				if (idx1 + 1 < idx2) {
					for (i = idx1 + 1; i < idx2; i++) {
						weekHourPlayTime[i] += 3600;
					}
				}

				// From Saturday into Sunday, idx2 is below idx1, so the stop index is moved a week
				// ahead and the loop wraps past 167 to 0. For example, Saturday 23:30 to Sunday
				// 01:10 adds 1800 to bucket 167, 600 to bucket 1 and 3600 to bucket 0 through i =
				// 168.
				if (weekday1 == 7 && weekday2 == 1) {// 跨到下一个星期的第几小时了
					int idx3 = idx2 + 7 * 24;
					if (idx1 + 1 < idx3) {
						for (i = idx1 + 1; i < idx3; i++) {
							if (i < 7 * 24) {
								weekHourPlayTime[i] += 3600;
							} else {
								weekHourPlayTime[i - 7 * 24] += 3600;
							}
						}
					}
				}
			}
		} else {
			// Stopping a sub-game that was never started does nothing.
			SnsTimeStats st = (SnsTimeStats) timeStatInfo.opt(gameName);
			if (st != null) {
				st.logStopTime();
			}
		}
	}

	public void reportToStatServer(JSONObject info) {
		// 上报统计信息
		int type = info.optInt("type");
		String data = info.optString("data");
		if (type == 0 || data == null) {
			return;
		}

		// Only types 1 to 4 have an endpoint; any other type is dropped.
		if (type < 1 || type > 4) {
			return;
		}

		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String statLink = mgr.getSystemInfoValue("kTopStatLinkRoot");
		String appID = mgr.getSystemInfoValue("kTopStatAppID");
		// Reporting is skipped unless both the stats root link (at least 10 characters) and the
		// app ID (at least 2) are set up; the endpoint file name is appended straight onto the
		// root.
		if (statLink == null || statLink.length() < 10 || appID == null
				|| appID.length() < 2) {
			return;
		}

		if (type == 1) {// resource
			statLink += "statResource.php";
		} else if (type == 2) {// achievement
			statLink += "statAchievement.php";
		} else if (type == 3) {// buyItem
			statLink += "statBuyItem.php";
		} else if (type == 4) {// action
			statLink += "statAction.php";
		}

		String subID = mgr.getSubAppID();
		int level = mgr.getGameDataListener() == null ? 0 : mgr.getGameDataListener().getGameResource(SNSConfigManager.RESOURCE_TYPE_LEVEL);
		if (subID != null && subID.length() == 0) {
		}

		// The flag sent here follows DEBUG_MODE only, not the isTester value loaded from a saved
		// file.
		String isTestUser = "0";
		if (SNSConfigManager.DEBUG_MODE) {
			isTestUser = "1";
		}
		RequestParams params = new RequestParams();
		String uid = mgr.getCurrentUserID();
		String ver = mgr.getPackageVersion();
		String subid = mgr.getSubAppID();

		params.put("appID", appID);
		params.put("country", mgr.getOriginalCountryCode());
		params.put("isTestUser", isTestUser);
		params.put("level", "" + level);
		params.put("userID", uid);
		params.put("clientVer", ver);
		params.put("subID", subid);
		params.put("osType", "0");
		params.put("data", data);
		// The post is asynchronous; on success the server's reply text is passed to logErrorInfo,
		// and no failure handler is set here.
		SNSHttpHelper.post(statLink, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				mgr.logErrorInfo(content);
			}
		});
	}

	/**
	 * Mirrors the lifetime resource, achievement, item and action maps for the single day given by
	 * getTodayDate, plus that day's session count and seconds; it is stored under "today".
	 */
	class SnsDailyStats {
		/**
		 * 当天数据的日期
		 */
		int today = 0;
		int playTimes = 0;
		int playSeconds = 0;
		JSONObject resInfo;// 和SNSStatsHelper的resInfo一样
		JSONObject achievementInfo;
		JSONObject buyItemInfo;
		JSONObject actionInfo;

		public SnsDailyStats() {
			this.setDefaultStats();
		}

		public void setDefaultStats() {
			this.resInfo = new JSONObject();
			this.achievementInfo = new JSONObject();
			this.buyItemInfo = new JSONObject();
			this.actionInfo = new JSONObject();
			// The date is fixed when the object is built, so a later day needs a new instance,
			// made by the helper's setDefaultStats.
			today = SNSConfigManager.getConfigManager().getTodayDate();
			playSeconds = 0;
			playTimes = 0;
		}

		public void logResource(int resType, int num, int type) {
			if (num == 0) {
				return;
			}

			String resName = "" + resType;
			SnsResourceStats st = (SnsResourceStats) resInfo.opt(resName);
			if (st == null) {
				st = new SnsResourceStats();
				try {
					resInfo.put(resName, st);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			SNSGameDataListener lsn = SNSConfigManager.getConfigManager().getGameDataListener();
			int level = lsn == null ? 0 : lsn.getGameResource(SNSConfigManager.RESOURCE_TYPE_LEVEL);
			st.logChange(num, type, level);

		}

		public void logBuyItem(String itemID, int count, int cost,
				int moneyType, int itemType) {
			if (itemID == null) {
				return;
			}

			JSONObject dict = buyItemInfo.optJSONObject(itemID);
			if (dict == null) {
				dict = new JSONObject();
				try {
					buyItemInfo.put(itemID, dict);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			int newCount = count + dict.optInt("num");
			try {
				dict.put("num", newCount);
				dict.put("tp", itemType);
				if (cost > 0) {
					String key = "m" + moneyType;
					cost += dict.optInt(key);
					dict.put(key, cost);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		public void logAction(String actionName, int num) {
			if (actionName == null) {
				return;
			}

			int count = actionInfo.optInt(actionName);
			try {
				actionInfo.put(actionName, count + num);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Called once for each main-game stop, so playTimes counts the sessions finished today.
		 */
		public void logPlayTime(int seconds) {
			playSeconds += seconds;
			playTimes++;
		}

		@SuppressWarnings("unused")
		private void importFromDictionary(JSONObject dict) {
			if (dict == null || !dict.has("date")) {
				return;
			}

			int date = dict.optInt("date");
			// Saved data from another date is dropped, so the daily maps start empty when the day
			// has changed between runs.
			if (date == today) {
				this.playSeconds = dict.optInt("sec");
				this.playTimes = dict.optInt("tms");

				// SnsResourceStats
				JSONObject obj = null;
				JSONArray names = null;
				String resName = null;
				JSONObject resDict = dict.optJSONObject("res");
				if (resDict != null && resDict.length() > 0) {
					names = resDict.names();
					if (names != null) {
						for (int i = 0; i < names.length(); i++) {
							resName = names.optString(i);
							obj = resDict.optJSONObject(resName);
							SnsResourceStats res = new SnsResourceStats();
							res.importFromDictionary(obj);

							try {
								resInfo.put(resName, res);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}

				// JSONObject
				JSONObject achDict = dict.optJSONObject("ach");
				if (achDict != null && achDict.length() > 0) {
					names = achDict.names();
					if (names != null) {
						String key = null;
						for (int i = 0; i < names.length(); i++) {
							key = names.optString(i);
							obj = achDict.optJSONObject(key);
							try {
								this.achievementInfo.put(key, obj);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}

				// JSONObject
				JSONObject itemDict = dict.optJSONObject("item");
				if (itemDict != null && itemDict.length() > 0) {
					names = itemDict.names();
					if (names != null) {
						String key = null;
						for (int i = 0; i < names.length(); i++) {
							key = names.optString(i);
							obj = itemDict.optJSONObject(key);
							try {
								this.buyItemInfo.put(key, obj);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}

				// JSONObject
				JSONObject actDict = dict.optJSONObject("act");
				if (actDict != null && actDict.length() > 0) {
					SNSMiscUtil.joinJSONObjects(this.actionInfo, actDict);
				}
			}
		}

		/**
		 * Keys "res", "ach", "item", "act", "date", "sec" and "tms" match the ones
		 * importFromDictionary reads.
		 */
		@SuppressWarnings("unused")
		private JSONObject exportToDictionary() {
			JSONArray names = null;
			String resName = null;

			// SnsResourceStats
			names = resInfo.names();
			SnsResourceStats st = null;
			JSONObject resDict = new JSONObject();
			if (names != null) {
				for (int i = 0; i < names.length(); i++) {
					resName = names.optString(i);
					st = (SnsResourceStats) resInfo.opt(resName);
					try {
						resDict.put(resName, st.exportToDictionary());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			JSONObject dict = new JSONObject();
			try {
				dict.put("res", resDict);
				dict.put("ach", achievementInfo);
				dict.put("item", buyItemInfo);
				dict.put("act", actionInfo);
				dict.put("date", today);
				dict.put("sec", playSeconds);
				dict.put("tms", playTimes);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return dict;
		}
	}

	/**
	 * Totals for one currency type, split into gains and spends, each also bucketed by player
	 * level and by change type.
	 */
	class SnsResourceStats {
		int totalGet;
		int totalSpend;
		JSONObject levelsGet;
		JSONObject levelsSpend;
		JSONObject channelGet;
		JSONObject channelSpend;

		public SnsResourceStats() {
			setDefaultStats();
		}

		private void setDefaultStats() {
			totalGet = 0;
			totalSpend = 0;
			levelsGet = new JSONObject();
			levelsSpend = new JSONObject();
			channelGet = new JSONObject();
			channelSpend = new JSONObject();
		}

		/**
		 * The totals are overwritten from "tg" and "ts", while the four maps are combined with
		 * joinJSONObjects.
		 */
		private void importFromDictionary(JSONObject dict) {
			totalGet = dict.optInt("tg");
			totalSpend = dict.optInt("ts");
			JSONObject obj = dict.optJSONObject("lg");
			if (obj != null && obj.length() > 0) {
				SNSMiscUtil.joinJSONObjects(levelsGet, obj);
			}
			obj = dict.optJSONObject("ls");
			if (obj != null && obj.length() > 0) {
				SNSMiscUtil.joinJSONObjects(levelsSpend, obj);
			}
			obj = dict.optJSONObject("cg");
			if (obj != null && obj.length() > 0) {
				SNSMiscUtil.joinJSONObjects(channelGet, obj);
			}
			obj = dict.optJSONObject("cs");
			if (obj != null && obj.length() > 0) {
				SNSMiscUtil.joinJSONObjects(channelSpend, obj);
			}
		}

		private JSONObject exportToDictionary() {
			JSONObject dict = new JSONObject();
			try {
				dict.put("tg", totalGet);
				dict.put("ts", totalSpend);
				dict.put("lg", levelsGet);
				dict.put("ls", levelsSpend);
				dict.put("cg", channelGet);
				dict.put("cs", channelSpend);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return dict;
		}

		private void logChange(int num, int type, int level) {
			JSONObject levelCounts = null;
			JSONObject channelCounts = null;
			// A positive num is a gain; anything else counts its magnitude as spending. For
			// example, num -5 with type 3 at level 7 adds 5 to totalSpend, to levelsSpend["7"] and
			// to channelSpend["3"].
			if (num > 0) {
				levelCounts = levelsGet;
				totalGet += num;
				channelCounts = channelGet;
			} else {
				levelCounts = levelsSpend;
				num = 0 - num;
				totalSpend += num;
				channelCounts = channelSpend;
			}

			String stLevel = "" + level;
			int count = levelCounts.optInt(stLevel);
			count += num;
			try {
				levelCounts.put(stLevel, count);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String stChannel = "" + type;
			count = channelCounts.optInt(stChannel);
			count += num;
			try {
				channelCounts.put(stChannel, count);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Play-time record for the whole game or for one sub-game, with timestamps in whole seconds
	 * from getCurrentTime.
	 */
	class SnsTimeStats {
		int installTime;
		int lastPlayTime;
		int playTimes;
		int playSeconds;
		int lastPlayDate;
		int playDays;

		public SnsTimeStats() {
			setDefaultStats();
		}

		public void setDefaultStats() {
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			installTime = (int) mgr.getCurrentTime();
			lastPlayTime = (int) mgr.getCurrentTime();
			playTimes = 0;
			playSeconds = 0;
			// The day number is seconds since 1970 divided by 86400, so days roll over at midnight
			// UTC, not at local midnight.
			lastPlayDate = lastPlayTime / (60 * 60 * 24);
			// The day the object is created counts as the first play day.
			playDays = 1;
		}

		public void logStartTime() {
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			lastPlayTime = (int) mgr.getCurrentTime();
			if (installTime > lastPlayTime) {
				installTime = lastPlayTime;
			}

			int today = lastPlayTime / (60 * 60 * 24);
			// playDays grows once for each new day on which a session starts; for example,
			// sessions on day 19000 and day 19002 count two days, not three.
			if (today != lastPlayDate) {
				lastPlayDate = today;
				playDays++;
			}
		}

		public void logStopTime() {
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			int now = (int) mgr.getCurrentTime();
			if (now > lastPlayTime) {
				int seconds = now - lastPlayTime;
				playTimes++;
				playSeconds += seconds;
			}
		}

		private void importFromDictionary(JSONObject dict) {
			// Only positive saved values override, so zero or missing fields keep the defaults set
			// at construction.
			int val = dict.optInt("int");
			if (val > 0) {
				installTime = val;
			}
			val = dict.optInt("lpt");
			if (val > 0) {
				lastPlayTime = val;
			}
			val = dict.optInt("pts");
			if (val > 0) {
				playTimes = val;
			}
			val = dict.optInt("pss");
			if (val > 0) {
				playSeconds = val;
			}
			val = dict.optInt("lpd");
			if (val > 0) {
				lastPlayDate = val;
			}
			val = dict.optInt("pds");
			if (val > 0) {
				playDays = val;
			}
		}

		private JSONObject exportToDictionary() {
			JSONObject dict = new JSONObject();

			try {
				dict.put("int", installTime);
				dict.put("lpt", lastPlayTime);
				dict.put("pts", playTimes);
				dict.put("pss", playSeconds);
				dict.put("lpd", lastPlayDate);
				dict.put("pds", playDays);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return dict;
		}
	}
}
