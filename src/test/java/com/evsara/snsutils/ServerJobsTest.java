/*
 * Exercises the app's server traffic over whole lifecycles. AppRun's launch, leave, comeBack and
 * relaunch drive the activity, and GameServer.statusKeys sets what the next status answer carries.
 * Results are read back from printed lines, received requests, engine calls, dialogs, logs and
 * files. Config, save files and SNSConfigManager defaults survive between launches inside one
 * test. A test can therefore store something, leave, and check what the return or relaunch does
 * with it.
 */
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import selleren.RoyalCasino.AppRun;
import selleren.RoyalCasino.SlotsCasino;
import standin.server.GameServer;

import com.evsara.apphelper.SNSGameHelper;

/** The game's servers: start-up chain, background and return, reports, push poll, Maxis poll, prize tasks. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	/** What the server kept from the log-only path, or null. */
	private static String received(String path) {
		// First recorded request whose text contains the fragment, or null.
		List<String> found = AppRun.requests(path);
		return found.isEmpty() ? null : found.get(0);
	}

	@Test
	public void launchMergesTheStatusLoadsTheItemsThenStartsTheGame() throws Exception {
		SlotsCasino game = AppRun.launch();
		// The merged status leaves the user id and session key in config.dat; the key is read back
		// from the config manager, so no fixed value is needed.
		String config = AppRun.read(new File(game.getFilesDir(), "config.dat"));
		assertTrue(config, config.contains("\"userID\":\"10001\"") && config.contains("\"sessionKey\":\""
				+ SNSConfigManager.getConfigManager().getConfigValue("sessionKey") + "\""));
		File conf = game.getDir("Conf", Context.MODE_PRIVATE);
		JSONObject catalogue = new JSONObject(AppRun.read(new File("stubs/server/files/getItemList.json")));
		// Every item_ key in the catalogue except item_remotefiles must be saved in Conf under its
		// name with _new appended.
		for (Iterator<String> keys = catalogue.keys(); keys.hasNext();) {
			String key = keys.next();
			if (key.startsWith("item_") && !key.equals("item_remotefiles"))
				assertTrue(key, new File(conf, key + "_new").exists());
		}
		assertTrue(AppRun.read(new File(conf, "item_remotefiles")).contains("machine1.png"));
		File items = game.getDir("Items", Context.MODE_PRIVATE);
		assertTrue(new File(items, "machine1.png").length() > 0);
		assertFalse("a manual file waits to be asked for", new File(items, "machine2.png").exists());
		// the game scene starts only after the item list is written
		List<String> log = new ArrayList<String>();
		// The save of item_remotefiles becomes a marker so its place can be compared with
		// startGameScene; a missing startGameScene gives index -1 and fails the check.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(game.getPackageName()))
			log.add(item.msg.startsWith("save to " + conf + "/item_remotefiles") ? "items written" : item.msg);
		assertTrue(log.indexOf("items written") >= 0 && log.indexOf("items written") < log.indexOf("startGameScene"));
		// the next launch, with the item version unchanged on the server, does not fetch the list again
		AppRun.leave();
		AppRun.printed();
		// With the item version unchanged, the relaunch must start the game without asking for the
		// item list.
		AppRun.relaunch();
		assertTrue(SNSServerHelper.getHelper().getIsGameStarted());
		assertFalse(AppRun.printedSoFar().contains("getItemList.php"));
	}

	@Test
	public void launchLoadsTheRemoteSaveWhenTheStatusAsksForIt() throws Exception {
		SlotsCasino game = AppRun.launch();
		// Data and a resource are set, then save.dat is deleted so only the server copy holds
		// them; loadSave in the status makes the relaunch load it and hand the data to the engine.
		SNSGameHelper.getHelper().setGameData("{\"spins\":7}");
		SNSGameHelper.getHelper().addGameResource(3, 5);
		AppRun.leave();
		assertTrue(game.deleteFile("save.dat"));
		GameServer.statusKeys.put("loadSave", "1");
		AppRun.printed();
		AppRun.relaunch();
		assertTrue(AppRun.engineGot("setGameData(\"{\"spins\":7}\")"));
	}

	@Test
	public void launchWithNoServerGoesOnAfterTheTimeOut() throws Exception {
		AppRun.launch();
		AppRun.leave();
		// The launch must reach a started game with the server down; finally brings the server
		// back even if relaunch throws, for the assertion and later tests.
		GameServer.stop();
		try {
			AppRun.relaunch();
		} finally {
			GameServer.start();
		}
		assertTrue(SNSServerHelper.getHelper().getIsGameStarted());
	}

	@Test
	public void backgroundUploadsTheSaveAndSpinStatsAndTheReturnReloadsTheStatus() throws Exception {
		AppRun.launch();
		SNSGameHelper.getHelper().addGameResource(3, 2);
		// exp is resource 3 after the +2, and leaving must record that same value as
		// kLastUploadSaveID.
		int exp = SNSGameHelper.getHelper().getGameResource(3);
		AppRun.leave();
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		assertEquals(exp, mgr.getConfigInt("kLastUploadSaveID"));
		// The spin stats go out after the leave, so the test waits for them.
		AppRun.settleUntil(() -> received("stats.example/api/statSpin.php") != null);
		String spin = received("stats.example/api/statSpin.php");
		assertTrue(spin, spin.contains("userID=10001") && spin.contains("spinStat=") && spin.contains("spinStat2="));
		assertTrue(AppRun.engineGot("getSessionStatNative()"));
		// The status carries the JSON string "\"1.0\"", and the config keeps it as 1.0 without
		// quotes.
		GameServer.statusKeys.put("kAndroidOnlineVersion", "\"1.0\"");
		// After the 5000 ms absence one status load is printed, and after the 31000 ms absence a
		// second.
		AppRun.comeBack(5000);
		assertEquals(1, AppRun.count(AppRun.printedSoFar(), "getStatus3.php 200"));
		AppRun.leave();
		AppRun.comeBack(31000);
		assertEquals(2, AppRun.count(AppRun.printedSoFar(), "getStatus3.php 200"));
		assertEquals("1.0", mgr.getConfigValue("kAndroidOnlineVersion"));
	}

	@Test
	public void returnPassesAnUnreadableGiftLinkAndLetsAClientNewerThanTheForcedVersionPlay() throws Exception {
		SlotsCasino game = AppRun.launch();
		// Client 1.10 against forced 1.9: the return must not force an update. That holds when
		// versions compare part by part, 10 above 9, but not as plain strings, where "1.10" sorts
		// before "1.9".
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).versionName = "1.10";
		GameServer.statusKeys.put("kForceUpdateVersionGoogle", "\"1.9\"");
		GameServer.statusKeys.put("kForceUpdateLinkGoogle", "\"http://files.example/update\"");
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		// A gift link with an arbitrary signature waits for the return, which must get past it to
		// the version check.
		mgr.setNSDefaultValue("gmLinkGift", "uid=10001&gid=5");
		mgr.setNSDefaultValue("gmLinkGiftSig", "0123456789");
		mgr.setNSDefaultValue("gmLinkType", "emailgift");
		AppRun.leave();
		AppRun.comeBack(31000);
		assertEquals("1.9", mgr.getConfigValue("kForceUpdateVersionGoogle"));
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(game.getPackageName()))
			assertFalse(item.msg.equals("showForceUpdate"));
	}

	@Test
	public void aFileTheServerDoesNotHaveIsReportedNotLoaded() throws Exception {
		SlotsCasino game = AppRun.launch();
		// One-element array the callback can write; it stays null until the callback runs, so
		// FALSE shows it ran and reported failure.
		Boolean[] loaded = { null };
		new AsyncFileLoader(SNSConfigManager.getConfigManager().getImageServerURL() + "general/nothere.png",
				new File(game.getCacheDir(), "nothere.png").getPath(), new AsyncFileLoader.FileLoaderCallback() {
					public void fileLoaded(AsyncFileLoader loader, boolean ok) {
						loaded[0] = ok;
					}

					public void fileLoadingPercent(AsyncFileLoader loader, int percent) {
					}
				}).load();
		AppRun.settle(45000);
		assertEquals(Boolean.FALSE, loaded[0]);
	}

	@Test
	public void noticeReportsAndNoticeImages() throws Exception {
		SlotsCasino game = AppRun.launch();
		// Shared by both notices: start 0 and an end far ahead keep them current.
		String period = "\"os\":1,\"startTime\":0,\"endTime\":4000000000,\"noticeVer\":1,\"country\":\"GENERAL\"";
		// Notice 21 pops up with a message and 100 gold; notice 22 is a picture, saved by id,
		// country and picture version, here 22-GENERAL-1.png.
		GameServer.statusKeys.put("noticeInfo", "[{\"id\":21,\"type\":3,\"popup\":1,\"message\":\"Big win week!\",\"prizeGold\":100,\"action\":\"http://promo.example/\","
				+ period + "},{\"id\":22,\"type\":4,\"popup\":0,\"picVer\":1,\"picExt\":\"png\"," + period + "}]");
		AppRun.leave();
		AppRun.comeBack(31000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Big win week!", shadowOf(dialog).getMessage().toString());
		// Showing the popup reports actionType=1; pressing its positive button credits 100 and
		// reports actionType=2.
		assertTrue(received("game.example/api/noticeReport.php").contains("actionType=1"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle(1000);
		assertTrue(AppRun.engineGot("addGameResourceNative(1, 100)"));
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
		// The login stat carries the user id passed in and the app id.
		assertTrue(stat, stat.contains("userID=10001") && stat.contains("appID=RoyalCasinoAndroid"));
	}

	@Test
	public void crashLogOfThePreviousRunIsUploadedAndRemoved() throws Exception {
		SlotsCasino game = AppRun.launch();
		// An exception left uncaught on another thread must be written to crash.log in the Report
		// directory; the next launch uploads and removes it.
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
		// Keeps only the Base64 text after "stack trace:"; (?s) lets the dots cross line breaks.
		String base64 = report.replaceAll("(?s).*stack trace:([A-Za-z0-9+/=]*).*", "$1");
		assertTrue(new String(Base64.decode(base64), StandardCharsets.UTF_8).contains("crash of the first run"));
		assertFalse(log.exists());
	}

	@Test
	public void pushServicePollsTheReportServerAndShowsItsNotification() throws Exception {
		SlotsCasino game = AppRun.launch();
		Intent start = shadowOf(game).getNextStartedService();
		// Skips the other services the launch started until the push service's intent comes up.
		while (!start.getComponent().getClassName().equals(SNSPushService.class.getName()))
			start = shadowOf(game).getNextStartedService();
		ServiceController<SNSPushService> service = Robolectric.buildService(SNSPushService.class, start).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		AlarmManager alarms = service.get().getSystemService(AlarmManager.class);
		// The wait ends once the next poll's alarm is set; the first poll's request is checked
		// after it.
		AppRun.settleUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
		assertTrue(received("report.example/api/statLogin.php").contains("uid=10001"));
		Notification n = shadowOf(nm).getNotification(0);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// the alarm it set brings the next poll
		Intent next = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		// Delivering the alarm's saved intent runs the second poll.
		service.withIntent(next).startCommand(0, 2);
		AppRun.settleUntil(() -> AppRun.requests("report.example").size() >= 2);
		assertEquals(2, AppRun.requests("report.example").size());
		// the system's restart of the killed service brings no intent
		service.get().onStartCommand(null, 0, 3);
		// once stopped, an alarm set before brings no more polls (the system makes a new service for it)
		SNSPushService.actionStop(game);
		// The stop intent reaches the running service, then a new service gets the old alarm
		// intent; the count staying at 2 shows neither polled again.
		service.withIntent(shadowOf(game).getNextStartedService()).startCommand(0, 4);
		Robolectric.buildService(SNSPushService.class, next).create().startCommand(0, 1);
		AppRun.settle(2000);
		assertEquals(2, AppRun.requests("report.example").size());
	}

	@Test
	public void maxisPollAtStartCreditsTheChargeAndReportsThePayment() throws Exception {
		AppRun.launch();
		AppRun.leave();
		// A 500-coin charge for coin1 is recorded while the game is away; the relaunch picks it up
		// and credits it.
		GameServer.charged("10001", "slotscasino coin1 10001", 500, 0);
		AppRun.relaunch();
		assertTrue(AppRun.engineGot("addGameResourceNative(1, 500)"));
		assertEquals("You just get 500 coins!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		String stat = received("stats.example/api/statPayment.php");
		// The payment stat names the item, its price and the user.
		assertTrue(stat, stat.contains("iapID=coin1") && stat.contains("price=99") && stat.contains("userID=10001"));
		// the game server's answer to the payment report (paySendAndroid.php) brings the second stat report
		String pay = received("game.example/api/paySendAndroid.php");
		assertTrue(pay, pay.contains("iapID=coin1") && pay.contains("price=99") && pay.contains("userID=10001"));
		// The second report follows the game server's answer, so it is waited for.
		AppRun.settleUntil(() -> AppRun.requests("stats.example/api/statPayment.php").size() == 2);
		assertEquals(2, AppRun.requests("stats.example/api/statPayment.php").size());
	}

	@Test
	public void maxisSmsSentResultReachesItsReceiver() throws Exception {
		SlotsCasino game = AppRun.launch();
		// on a Maxis SIM the buy asks to confirm the SMS charge; the SIM's identifiers are not printed
		org.robolectric.shadows.ShadowTelephonyManager sim = shadowOf(game.getSystemService(android.telephony.TelephonyManager.class));
		// Subscriber, device, line and serial ids of the SIM; none may appear in printed output.
		String[] ids = { "502120000000017", "350000000000017", "60120000017", "8960120000000000017" };
		sim.setSubscriberId(ids[0]);
		sim.setDeviceId(ids[1]);
		sim.setLine1Number(ids[2]);
		sim.setSimSerialNumber(ids[3]);
		SNSMaxisBillingHelper.getHelper().buyItem("coin1");
		AppRun.settle(500);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("You will purchase RM1 "));
		for (String id : ids)
			assertFalse(AppRun.printedSoFar(), AppRun.printedSoFar().contains(id));
		assertTrue(SNSMaxisBillingHelper.getHelper().sendSMS("coin1", SNSMaxisBillingHelper.PHONENUM, "slotscasino coin1 10001"));
		// the radio reports the SMS sent through its PendingIntent
		shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()
				.send(game, android.app.Activity.RESULT_OK, null);
		// Firing the sent intent with RESULT_OK must lead to the success toast.
		AppRun.settle(100);
		assertEquals("send msg success.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void crossPromoAndInstallTaskPrizesWhereTheTaskDataAreStored() throws Exception {
		SlotsCasino game = AppRun.launch();
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		SNSGameHelper.getHelper().addGameResource(1, 100);
		// installed through a promotion of this app: the condition met is reported (create)
		String cond = "{\"appID\":\"RoyalCasinoAndroid\",\"noticeID\":\"7\",\"userID\":\"10001\",\"prizeCond\":\"1:50\"}";
		// The signature is the MD5 of the MD5 of appID, noticeID, userID and prizeCond joined by
		// '-', followed by a salt.
		mgr.setNSDefaultValue("crossPromoPrizeNotice", cond);
		mgr.setNSDefaultValue("crossPromoSig",
				MD5Util.getMD5String(MD5Util.getMD5String("RoyalCasinoAndroid-7-10001-1:50") + "YOUR_CROSS_PROMO_SALT"));
		// an install task whose app is now installed
		PackageInfo other = new PackageInfo();
		other.packageName = "com.other.game";
		// Installing com.other.game makes install task 8 count as done; its prize is read from
		// prizeNotice-8.
		shadowOf(game.getPackageManager()).installPackage(other);
		mgr.setNSDefaultValue("pendingInstallPrize", "8");
		mgr.setNSDefaultValue("prizeNotice-8", "{\"id\":8,\"urlScheme\":\"com.other.game://\",\"prizeGold\":200}");
		AppRun.leave();
		AppRun.comeBack(31000);
		// The return posts the prize task; afterwards kCrossPromoCond and pendingInstallPrize are
		// both unset.
		assertTrue(AppRun.printedSoFar().contains("server: POST service.example/service/prizeTask.php 200"));
		assertEquals(null, mgr.getNSDefaultValue("kCrossPromoCond"));
		assertEquals(null, mgr.getNSDefaultValue("pendingInstallPrize"));
		// Pressing the dialog's button credits the 200 gold of notice 8.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle(500);
		assertTrue(AppRun.engineGot("addGameResourceNative(1, 200)"));
		// a cross-promo task this app started: its prize comes once the task is done (check)
		mgr.setNSDefaultValue("kCrossPromoTask", "7-10001");
		mgr.setNSDefaultValue("prizeNotice-7", "{\"id\":7,\"prizeGold\":300,\"prizeMesg\":\"Promo task done!\"}");
		AppRun.leave();
		AppRun.comeBack(31000);
		// Once the task is done its key is gone, the dialog shows prizeMesg, and its button
		// credits 300.
		assertEquals(null, mgr.getNSDefaultValue("kCrossPromoTask"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Promo task done!", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle(500);
		assertTrue(AppRun.engineGot("addGameResourceNative(1, 300)"));
	}
}
