package com.evsara.snsutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import selleren.RoyalCasino.AppRun;
import selleren.RoyalCasino.SlotsCasino;
import standin.server.GameServer;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.apphelper.SplashActivity;

/** The game's servers: start-up chain, background and return, reports, push poll, Maxis poll, prize tasks. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	private final ByteArrayOutputStream seen = new ByteArrayOutputStream();
	private PrintStream out;

	@Before
	public void tee() {
		out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				out.write(b);
				seen.write(b);
			}
		}, true));
	}

	@After
	public void untee() {
		System.setOut(out);
		// a new process may download again (relaunch() destroys the game activity, which stops them)
		ReflectionHelpers.setStaticField(SNSLoadItemsRequest.class, "stopLoading", false);
	}

	private String seen() {
		return new String(seen.toByteArray(), StandardCharsets.UTF_8);
	}

	private static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	/** What the server kept from the log-only path, or null. */
	private static String received(String path) {
		synchronized (GameServer.class) {
			for (String r : GameServer.received) {
				if (r.startsWith(path))
					return r;
			}
		}
		return null;
	}

	private static ActivityController<?> game() {
		return ReflectionHelpers.getField(shadowOf(AppRun.game), "controller");
	}

	/** The user leaves the game (onPause, onStop: goes to the background). */
	private static void leave() {
		game().pause().stop();
		AppRun.settle(2000);
	}

	/** The user comes back after the given time (onRestart, onStart, onResume). */
	private static void comeBack(long awayMillis) {
		AppRun.settle(awayMillis);
		game().restart().start().resume();
		AppRun.settle(3000);
	}

	/** The game activity is destroyed while the process lives on; the user starts the app again from the launcher. */
	private static SlotsCasino relaunch() {
		game().destroy();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		Intent next = null;
		for (int i = 0; i < 200 && next == null; i++) {
			AppRun.settle(500);
			next = shadowOf(splash).getNextStartedActivity();
		}
		assertNotNull("the splash started no activity", next);
		AppRun.game = Robolectric.buildActivity(SlotsCasino.class, next).setup().get();
		AppRun.settle(3000);
		return AppRun.game;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void launchMergesTheStatusLoadsTheItemsThenStartsTheGame() throws Exception {
		SlotsCasino game = AppRun.launch();
		String config = read(new File(game.getFilesDir(), "config.dat"));
		assertTrue(config, config.contains("\"userID\":\"10001\"") && config.contains("\"sessionKey\":\""
				+ SNSConfigManager.getConfigManager().getConfigValue("sessionKey") + "\""));
		File conf = game.getDir("Conf", Context.MODE_PRIVATE);
		JSONObject catalogue = new JSONObject(read(new File("stubs/server/files/getItemList.json")));
		for (Iterator<String> keys = catalogue.keys(); keys.hasNext();) {
			String key = keys.next();
			if (key.startsWith("item_") && !key.equals("item_remotefiles"))
				assertTrue(key, new File(conf, key + "_new").exists());
		}
		assertTrue(read(new File(conf, "item_remotefiles")).contains("machine1.png"));
		File items = game.getDir("Items", Context.MODE_PRIVATE);
		assertTrue(new File(items, "machine1.png").length() > 0);
		assertFalse("a manual file waits to be asked for", new File(items, "machine2.png").exists());
		// the game scene starts only after the item list is written
		List<String> log = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(game.getPackageName()))
			log.add(item.msg.startsWith("save to " + conf + "/item_remotefiles") ? "items written" : item.msg);
		assertTrue(log.indexOf("items written") >= 0 && log.indexOf("items written") < log.indexOf("startGameScene"));
	}

	@Test
	public void launchLoadsTheRemoteSaveWhenTheStatusAsksForIt() throws Exception {
		SlotsCasino game = AppRun.launch();
		SNSGameHelper.getHelper().setGameData("{\"spins\":7}");
		SNSGameHelper.getHelper().addGameResource(3, 5);
		leave();
		assertTrue(game.deleteFile("save.dat"));
		GameServer.statusKeys.put("loadSave", "1");
		int before = seen().length();
		relaunch();
		assertTrue(seen().substring(before).contains("engine: setGameData(\"{\"spins\":7}\")"));
	}

	@Test
	public void launchWithNoServerGoesOnAfterTheTimeOut() throws Exception {
		AppRun.launch();
		leave();
		GameServer.stop();
		try {
			relaunch();
		} finally {
			GameServer.start();
		}
		assertTrue(SNSServerHelper.getHelper().getIsGameStarted());
	}

	@Test
	public void backgroundUploadsTheSaveAndSpinStatsAndTheReturnReloadsTheStatus() throws Exception {
		AppRun.launch();
		SNSGameHelper.getHelper().addGameResource(3, 2);
		int exp = SNSGameHelper.getHelper().getGameResource(3);
		leave();
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		assertEquals(exp, mgr.getConfigInt("kLastUploadSaveID"));
		String spin = received("stats.example/api/statSpin.php");
		assertTrue(spin, spin.contains("userID=10001") && spin.contains("spinStat=") && spin.contains("spinStat2="));
		assertTrue(seen().contains("engine: getSessionStatNative()"));
		GameServer.statusKeys.put("kAndroidOnlineVersion", "\"1.0\"");
		comeBack(5000);
		assertEquals(1, count(seen(), "getStatus3.php 200"));
		leave();
		comeBack(31000);
		assertEquals(2, count(seen(), "getStatus3.php 200"));
		assertEquals("1.0", mgr.getConfigValue("kAndroidOnlineVersion"));
	}

	@Test
	public void noticeReportsAndNoticeImages() throws Exception {
		SlotsCasino game = AppRun.launch();
		String period = "\"os\":1,\"startTime\":0,\"endTime\":4000000000,\"noticeVer\":1,\"country\":\"GENERAL\"";
		GameServer.statusKeys.put("noticeInfo", "[{\"id\":21,\"type\":3,\"popup\":1,\"message\":\"Big win week!\",\"prizeGold\":100,\"action\":\"http://promo.example/\","
				+ period + "},{\"id\":22,\"type\":4,\"popup\":0,\"picVer\":1,\"picExt\":\"png\"," + period + "}]");
		leave();
		comeBack(31000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Big win week!", shadowOf(dialog).getMessage().toString());
		assertTrue(received("game.example/api/noticeReport.php").contains("actionType=1"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle(1000);
		assertTrue(seen().contains("engine: addGameResourceNative(1, 100)"));
		assertTrue(GameServer.received.toString().contains("actionType=2"));
		// the next start downloads the image notice's picture
		game = AppRun.launch();
		assertTrue(new File(game.getCacheDir(), "Notice/22-GENERAL-1.png").length() > 0);
	}

	@Test
	public void loginStatReachesTheStatServer() throws Exception {
		AppRun.launch();
		SNSGameHelper.getHelper().reportToStatLogin("10001");
		AppRun.settle(1000);
		String stat = received("stats.example/api/statLogin.php");
		assertTrue(stat, stat.contains("userID=10001") && stat.contains("appID=RoyalCasinoAndroid"));
	}

	@Test
	public void crashLogOfThePreviousRunIsUploadedAndRemoved() throws Exception {
		SlotsCasino game = AppRun.launch();
		Thread t = new Thread(() -> {
			throw new IllegalStateException("crash of the first run");
		});
		t.start();
		t.join();
		File log = new File(game.getDir("Report", Context.MODE_PRIVATE), "crash.log");
		assertTrue(log.exists());
		AppRun.launch();
		String report = received("game.example/api/errorReport.php");
		assertNotNull(report);
		String base64 = report.replaceAll("(?s).*stack trace:([A-Za-z0-9+/=]*).*", "$1");
		assertTrue(new String(Base64.decode(base64), StandardCharsets.UTF_8).contains("crash of the first run"));
		assertFalse(log.exists());
	}

	@Test
	public void pushServicePollsTheReportServerAndShowsItsNotification() throws Exception {
		SlotsCasino game = AppRun.launch();
		Intent start = shadowOf(game).getNextStartedService();
		while (!start.getComponent().getClassName().equals(SNSPushService.class.getName()))
			start = shadowOf(game).getNextStartedService();
		ServiceController<SNSPushService> service = Robolectric.buildService(SNSPushService.class, start).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		AlarmManager alarms = service.get().getSystemService(AlarmManager.class);
		for (int i = 0; i < 50 && shadowOf(alarms).peekNextScheduledAlarm() == null; i++)
			AppRun.settle(100);
		assertTrue(received("report.example/api/statLogin.php").contains("uid=10001"));
		Notification n = shadowOf(nm).getNotification(0);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// the alarm it set brings the next poll
		Intent next = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		service.withIntent(next).startCommand(0, 2);
		for (int i = 0; i < 50 && count(GameServer.received.toString(), "report.example") < 2; i++)
			AppRun.settle(100);
		assertEquals(2, count(GameServer.received.toString(), "report.example"));
	}

	@Test
	public void maxisPollAtStartCreditsTheChargeAndReportsThePayment() throws Exception {
		AppRun.launch();
		leave();
		GameServer.charged("10001", "slotscasino coin1 10001", 500, 0);
		relaunch();
		assertTrue(seen().contains("engine: addGameResourceNative(1, 500)"));
		assertEquals("You just get 500 coins!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		String stat = received("stats.example/api/statPayment.php");
		assertTrue(stat, stat.contains("iapID=coin1") && stat.contains("price=99") && stat.contains("userID=10001"));
	}

	@Test
	public void crossPromoAndInstallTaskPrizesWhereTheTaskDataAreStored() throws Exception {
		SlotsCasino game = AppRun.launch();
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		SNSGameHelper.getHelper().addGameResource(1, 100);
		// installed through a promotion of this app: the condition met is reported (create)
		String cond = "{\"appID\":\"RoyalCasinoAndroid\",\"noticeID\":\"7\",\"userID\":\"10001\",\"prizeCond\":\"1:50\"}";
		mgr.setNSDefaultValue("crossPromoPrizeNotice", cond);
		mgr.setNSDefaultValue("crossPromoSig",
				MD5Util.getMD5String(MD5Util.getMD5String("RoyalCasinoAndroid-7-10001-1:50") + "YOUR_CROSS_PROMO_SALT"));
		// an install task whose app is now installed
		PackageInfo other = new PackageInfo();
		other.packageName = "com.other.game";
		shadowOf(game.getPackageManager()).installPackage(other);
		mgr.setNSDefaultValue("pendingInstallPrize", "8");
		mgr.setNSDefaultValue("prizeNotice-8", "{\"id\":8,\"urlScheme\":\"com.other.game://\",\"prizeGold\":200}");
		leave();
		comeBack(31000);
		assertTrue(seen().contains("server: POST service.example/service/prizeTask.php 200"));
		assertEquals(null, mgr.getNSDefaultValue("kCrossPromoCond"));
		assertEquals(null, mgr.getNSDefaultValue("pendingInstallPrize"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle(500);
		assertTrue(seen().contains("engine: addGameResourceNative(1, 200)"));
		// a cross-promo task this app started: its prize comes once the task is done (check)
		mgr.setNSDefaultValue("kCrossPromoTask", "7-10001");
		mgr.setNSDefaultValue("prizeNotice-7", "{\"id\":7,\"prizeGold\":300,\"prizeMesg\":\"Promo task done!\"}");
		leave();
		comeBack(31000);
		assertEquals(null, mgr.getNSDefaultValue("kCrossPromoTask"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Promo task done!", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle(500);
		assertTrue(seen().contains("engine: addGameResourceNative(1, 300)"));
	}
}
