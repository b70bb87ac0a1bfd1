/*
 * Tests the stats helper and the bubble level service end to end against the in-process
 * GameServer. Each log call uploads asynchronously, so every check first runs AppRun.settle and
 * then reads the request text GameServer kept. AppRun.launch resets the server's record, so report
 * can insist on exactly one kept request per endpoint. The payment total is read through both the
 * stats helper and SNSGameHelper, across launch and relaunch, to show what the per-user stats file
 * carries over.
 */
package com.evsara.snsutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import selleren.RoyalCasino.AppRun;
import standin.server.GameServer;

import com.evsara.apphelper.SNSGameHelper;

/**
 * The engine's stats (SNSStatsHelper) and the bubble level service (BubbleServiceHelper).
 */
@RunWith(RobolectricTestRunner.class)
public class StatsBubbleTest {
	/** The one report that the server stand-in kept for the given address. */
	private static String report(String hostPath) {
		// The trailing space ends the host-and-path part, so another path that only starts with
		// the same text is not matched.
		List<String> found = AppRun.requests(hostPath + " ");
		// Exactly one match is required; on failure the message lists everything the server
		// received, so a duplicate or missing upload is visible.
		assertEquals(GameServer.received.toString(), 1, found.size());
		return found.get(0);
	}

	@Test
	public void statsLogUploadsStatsFilePerUserAndTotalPaid() throws Exception {
		AppRun.launch();
		SNSStatsHelper stats = SNSStatsHelper.getHelper();
		// Read before logging because the resource report's last field must equal this value, as
		// the statResource check below expects.
		int level = SNSGameHelper.getHelper().getGameResource(4);
		stats.logAchievement("lv_2");
		// The upload reorders the arguments: the expected data is boost,2,1,300,1,default, so the
		// last argument 2 comes first, then 1, 300, 1 and a trailing default.
		stats.logBuyItem("boost", 1, 300, 1, 2);
		stats.logResource(1, 500, 3);
		// The three reports leave asynchronously; one second of looper time lets them all reach
		// the server before they are read.
		AppRun.settle(1000);
		String r = report("stats.example/api/statAchievement.php");
		assertTrue(r, r.contains("data=lv_2") && r.contains("userID=10001") && r.contains("appID=RoyalCasinoAndroid"));
		assertTrue(report("stats.example/api/statBuyItem.php").contains("data=boost,2,1,300,1,default"));
		// The three logged values followed by the level read earlier, for example 1,500,3,level.
		assertTrue(report("stats.example/api/statResource.php").contains("data=1,500,3," + level));
		stats.logAction("spin");
		AppRun.settle(1000);
		assertTrue(report("stats.example/api/statAction.php").contains("data=spin"));
		// today's counts add this buy only
		stats.logBuyItem("boost", 1, 300, 1, 2);
		// After two identical buys the item entry holds num 2 and m1 600, which is 300 twice.
		JSONObject today = stats.exportToDictionary().getJSONObject("today").getJSONObject("item").getJSONObject("boost");
		assertEquals(2, today.getInt("num"));
		assertEquals(600, today.getInt("m1"));

		stats.logPayment(299, "coin3", "t-1");
		assertEquals(299, SNSGameHelper.getHelper().getTotalPayment());
		String text = AppRun.read(new File(AppRun.game.getFilesDir(), "stats-10001.dat"));
		// The test skips the file's first 36 characters and parses the rest as JSON whose pt field
		// holds the total paid.
		assertEquals(299, new JSONObject(text.substring(36)).getInt("pt"));

		// the next start reads the user's stats file; a later payment adds to the total
		AppRun.launch();
		assertEquals(299, SNSGameHelper.getHelper().getTotalPayment());
		SNSStatsHelper.getHelper().logPayment(499, "coin3", "t-2");
		// 299 + 499 = 798.
		assertEquals(798, SNSGameHelper.getHelper().getTotalPayment());
		// added pay goes into the user's stats file, which keeps its other stats
		SNSStatsHelper.getHelper().addTotalPay(100);
		// 798 + 100 = 898.
		assertEquals(898, SNSStatsHelper.getHelper().getTotalPay());
		JSONObject saved = new JSONObject(AppRun.read(new File(AppRun.game.getFilesDir(), "stats-10001.dat")).substring(36));
		assertEquals(898, saved.getInt("pt"));
		// The rewritten file still holds the achievement logged before the second launch.
		assertTrue(saved.toString(), saved.getJSONObject("ach").has("lv_2"));

		// a payment made while the game data listener is missing counts once at the next start
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		SNSGameDataListener lsn = mgr.getGameDataListener();
		mgr.setGameDataListener(null);
		SNSStatsHelper.getHelper().logPayment(100, "coin3", "t-3");
		mgr.setGameDataListener(lsn);
		AppRun.relaunch();
		// 898 + 100 = 998, so the t-3 payment counted exactly once; relaunch keeps files and
		// server data, unlike launch.
		assertEquals(998, SNSGameHelper.getHelper().getTotalPayment());
	}

	@Test
	public void statsWithoutAGameDataListener() throws Exception {
		AppRun.launch();
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		SNSGameDataListener lsn = mgr.getGameDataListener();
		mgr.setGameDataListener(null);
		SNSStatsHelper stats = SNSStatsHelper.getHelper();
		// With no listener the export still works, giving 0 paid and the config's user id.
		JSONObject export = new JSONObject(stats.exportToJsonString());
		assertEquals(0, export.getInt("pt"));
		assertEquals("10001", export.getString("uid"));
		stats.logResource(1, 500, 3);
		stats.logAchievement("lv_3");
		// The listener is back before settling, yet the resource report still ends in 0 where the
		// first test had the level, so the level is fixed at the time of the log call.
		mgr.setGameDataListener(lsn);
		AppRun.settle(1000);
		assertTrue(report("stats.example/api/statResource.php").contains("data=1,500,3,0"));
		assertTrue(report("stats.example/api/statAchievement.php").contains("data=lv_3"));
	}

	@Test
	public void bubbleLevelSyncAndLevelStats() throws Exception {
		AppRun.launch();
		BubbleServiceHelper bubble = BubbleServiceHelper.getBubbleServiceHelper();
		assertEquals(1, bubble.getLevelCount(1)); // raw/topbubbleinfo
		// A completed sync shows in the printed output as the server's POST line and the engine's
		// onLoadLevelComplete call.
		bubble.startSyncWithServer();
		AppRun.settle(1000);
		String printed = AppRun.printed();
		assertTrue(printed, printed.contains("server: POST service.example/bubble/level/sync 200"));
		assertTrue(printed, printed.contains("engine: onLoadLevelComplete()"));
		// the server's levels, but the one for a newer engine
		assertEquals(2, bubble.getLevelCount(1));
		assertTrue(bubble.hasUnsupportLevels());
		// a second sync completes too
		bubble.startSyncWithServer("2");
		AppRun.settle(1000);
		// printed() cleared the buffer at the first read, so these matches come from the second
		// sync only.
		printed = AppRun.printed();
		assertTrue(printed, printed.contains("server: POST service.example/bubble/level/sync 200"));
		assertTrue(printed, printed.contains("engine: onLoadLevelComplete()"));
		// a sync that fails ends too (the local levels stay), and the next one goes out
		String root = bubble.stServiceRoot;
		// Pointing the service root at an unreachable host forces a failing sync; the root is
		// restored so that the next sync reaches the working service.
		bubble.stServiceRoot = "http://unreachable.example/bubble/";
		bubble.startSyncWithServer();
		AppRun.settle(1000);
		assertTrue(AppRun.printed().contains("engine: onLoadLevelComplete()"));
		bubble.stServiceRoot = root;
		bubble.startSyncWithServer();
		AppRun.settle(1000);
		assertTrue(AppRun.printed().contains("server: POST service.example/bubble/level/sync 200"));

		// Level stats go in as a ready comma-joined string and appear unchanged in the data
		// parameter.
		bubble.reportToStatLevel("2,3,1500");
		bubble.reportToStatUnlockEpisode("1");
		AppRun.settle(1000);
		assertTrue(report("stats.example/api/statFinishLevel.php").contains("data=2,3,1500"));
		assertTrue(report("stats.example/api/statUnlockEpisode.php").contains("data=1"));
	}
}
