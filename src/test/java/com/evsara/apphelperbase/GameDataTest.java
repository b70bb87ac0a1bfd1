/*
 * Robolectric tests of SNSGameHelper's data jobs. Each test launches the app through AppRun, calls
 * the helper as the engine would, and checks what results: files in the app's storage, shared
 * preferences, started intents and the engine calls AppRun prints. Some tests launch a second time
 * to see what a new start hands the engine. AppRun.printed returns the lines since its last call,
 * so a call just before an action limits later checks to that action.
 */
package com.evsara.apphelperbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import selleren.RoyalCasino.AppRun;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.snsutils.SNSConfigManager;

/**
 * The engine's data jobs through SNSGameHelper: game data, config and preference bridges, the IAP
 * catalogue with coupons, tasks and the Christmas machine, remote files, the zip and DES helpers,
 * mail and links.
 */
@RunWith(RobolectricTestRunner.class)
public class GameDataTest {
	/** The save hash: the first 32 hex digits of SHA-1 over the engine's FNV-1a hash of the text. */
	private static String saveHash(String text) throws Exception {
		// 64-bit FNV-1a: start from the offset basis, then for each UTF-8 byte xor it in and
		// multiply by the prime. The long wraps modulo 2^64.
		long h = 0xcbf29ce484222325L;
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			h = (h ^ (b & 0xff)) * 0x100000001b3L;
		}
		StringBuilder sb = new StringBuilder();
		// SHA-1 is taken over the hash's 16-digit lowercase hex text, leading zeros kept. Its 40
		// hex digits are then cut to the first 32.
		for (byte b : MessageDigest.getInstance("SHA-1").digest(String.format("%016x", h).getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.substring(0, 32);
	}

	@Test
	public void saveGameWritesSaveDatAndTheNextStartHandsItBack() throws Exception {
		AppRun.launch();
		SNSGameHelper h = SNSGameHelper.getHelper();
		h.setGameData("{\"coins\":500}"); // what the engine holds
		h.setExtraInfoInt("stars", 5);
		h.saveGame();
		String text = AppRun.read(new File(AppRun.game.getFilesDir(), "save.dat"));
		// save.dat holds "|1|", the 32-digit hash, "|", then the JSON. DOTALL lets the JSON part
		// span lines.
		Matcher m = Pattern.compile("\\|1\\|([0-9a-f]{32})\\|(.*)", Pattern.DOTALL).matcher(text);
		assertTrue(text, m.matches());
		// The stored hash must equal the one recomputed over exactly the JSON part.
		assertEquals(saveHash(m.group(2)), m.group(1));
		JSONObject saved = new JSONObject(m.group(2));
		assertEquals("{\"coins\":500}", saved.getString("data"));
		assertEquals(5, saved.getJSONObject("extInfo").getInt("stars"));
		// exportToString gives the same text as the file on disk.
		assertEquals(text, h.exportToString());

		AppRun.launch();
		h = SNSGameHelper.getHelper();
		String engine = AppRun.printed();
		// On the next start the engine is first reset with null and only later given the saved
		// data, so both lines and their order are checked.
		int reset = engine.indexOf("engine: setGameData(null)");
		assertTrue(engine, reset >= 0 && engine.indexOf("engine: setGameData(\"{\"coins\":500}\")") > reset);
		assertEquals(5, h.getExtraInfoInt("stars"));

		// a file that does not parse is refused: the engine starts from empty data
		assertTrue(h.importFromString("|1|" + saveHash("x") + "|{\"data\":"));
		AppRun.launch();
		engine = AppRun.printed();
		assertFalse(engine, engine.contains("engine: setGameData(\""));
		assertEquals(0, SNSGameHelper.getHelper().getExtraInfoInt("stars"));
	}

	@Test
	public void configAndPreferenceBridges() throws Exception {
		AppRun.launch();
		SNSGameHelper h = SNSGameHelper.getHelper();
		// kTopStatAppID comes from the packaged config, and values set from the engine are read
		// back from the same config manager.
		assertEquals("RoyalCasinoAndroid", h.getConfigString("kTopStatAppID"));
		h.setConfigString("kLuaKey", "v1");
		h.setConfigInt("kLuaInt", 3);
		assertEquals("v1", h.getConfigString("kLuaKey"));
		assertEquals(3, h.getConfigInt("kLuaInt"));
		h.setNSDefaultString("luaPref", "p1");
		h.setNSDefaultInt("luaCount", 4);
		assertEquals("p1", h.getNSDefaultString("luaPref"));
		assertEquals(4, h.getNSDefaultInt("luaCount"));
		// NSDefault values land in the SharedPreferences file SNSGame, read here directly.
		assertEquals(4, AppRun.game.getSharedPreferences("SNSGame", 0).getInt("luaCount", 0));

		// The launch sets up user id 10001, and setCurrentUID replaces it.
		assertEquals("10001", h.getCurrentUserID());
		h.setCurrentUID("10002");
		assertEquals("10002", h.getCurrentUserID());
		assertEquals("1.0", h.getClientVersion());
		long now = System.currentTimeMillis() / 1000;
		// getCurrentTime is in epoch seconds; two minutes of slack allow for the clock moving on.
		assertTrue(Math.abs(h.getCurrentTime() - now) < 120);
		// getTodayDate is the local date as six digits, two each for year, month and day, read as
		// an int.
		assertEquals(Integer.parseInt(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyMMdd"))), h.getTodayDate());
		// getTimeForValue reads "yyyy-MM-dd HH:mm" in the default time zone and returns epoch
		// seconds.
		assertEquals(LocalDateTime.of(2015, 1, 1, 21, 0).atZone(ZoneId.systemDefault()).toEpochSecond(),
				h.getTimeForValue("2015-01-01 21:00"));
		assertEquals(Locale.getDefault().getLanguage(), h.getLanguageCode());
		assertEquals("US", h.getDeviceCountry());
		assertEquals(0, h.getPlatformType());
	}

	@Test
	public void deviceWithoutASimInJapanGetsItsCountryAndEnglishTextsForItsMissingLanguage() throws Exception {
		// The default locale is shared by the whole JVM, so it is restored in finally for the
		// tests that follow.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.JAPAN);
		try {
			// With an empty SIM country the country comes from the locale, so JAPAN gives JP.
			shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.telephony.TelephonyManager.class)).setSimCountryIso("");
			AppRun.launch();
			assertEquals("JP", SNSGameHelper.getHelper().getDeviceCountry());
			// snslocalize has no "ja" column: its English text
			assertEquals("Come and play Royal Casino with me!", SNSConfigManager.getConfigManager().getLocalizedString("invite_friends"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void iapCatalogueCouponsTasksAndChristmasMachine() throws Exception {
		AppRun.launch();
		String engine = AppRun.printed();
		assertTrue(engine.contains("engine: setGoldsAmount()"));
		// Percents reach the engine in exponent form: 2e+01 is 20, 5e+01 is 50.
		assertTrue(engine, engine.contains("engine: setIapPercentNative(\"coin2\", 2e+01)")
				&& engine.contains("engine: setIapPercentNative(\"coin3\", 5e+01)"));
		// of the server's tasks, only the running one is set, ending at its end date
		long end = LocalDate.of(2037, 1, 1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
		assertTrue(engine, engine.contains("engine: severToSetMissionByTag(7, " + end + ")"));
		assertFalse(engine.contains("severToSetMissionByTag(8,"));

		SNSGameHelper h = SNSGameHelper.getHelper();
		ArrayList<String> ids = h.getIAPItemIDList();
		// The catalogue's order is not fixed, so the ids are sorted before the compare.
		Collections.sort(ids);
		assertEquals(Arrays.asList("coin1", "coin2", "coin3", "gem1", "gem2"), ids);
		assertEquals("coin", h.getIAPItemName("coin2"));
		// The type is looked up by item name, and gem items are type 2.
		assertEquals(2, h.getIAPItemType(h.getIAPItemName("gem2")));
		// Item ids match ignoring case, so COIN2 finds coin2.
		assertEquals(120000, h.getIAPItemCount("COIN2"));
		assertEquals("$4.99", h.getIAPItemPrice("coin2"));
		// The int price is the display price as a whole number: 4.99 gives 5.
		assertEquals(5, h.getIAPItemPriceInt("coin2"));
		// The count 120000 is the base quantity 100000 plus coin2's 20 percent set at launch.
		assertEquals(100000, h.getIAPBaseQuantity("coin2"));
		// of the server's coupons, the expired one and the one for payers are left out
		JSONArray coupons = new JSONObject(h.getValidCouponList()).getJSONArray("couponsObj");
		assertEquals(1, coupons.length());
		assertEquals("c1", coupons.getJSONObject(0).getString("ID"));

		// The machine data is a start time followed by three values, separated by "|". It is
		// passed on when the activity comes back.
		h.setConfigString("kChristmasDayMachineData", "2016-12-25 00:00|1|2.5|3");
		AppRun.printed();
		// the game activity goes to the background and comes back (onStop, onRestart)
		AppRun.leave();
		AppRun.comeBack(0);
		long t = LocalDateTime.of(2016, 12, 25, 0, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
		// The start time reaches the engine as local epoch seconds, and the three values pass as
		// written.
		assertTrue(AppRun.printedSoFar(), AppRun.engineGot("initChristmasDayMachineNative(" + t + ", 1, 2.5, 3)"));
	}

	@Test
	public void remoteFilesAndTheirDownloads() throws Exception {
		AppRun.launch(); // the item list's machine1.png is downloaded at the start
		SNSGameHelper h = SNSGameHelper.getHelper();
		// Both existence checks agree, for the downloaded file and for the manual one.
		assertTrue(h.isRemoteFileExists("machine1.png"));
		assertTrue(h.isRemoteFileExists2("machine1.png"));
		// machine2.png is a manual file: the engine asks for it by its file ID
		assertFalse(h.isRemoteFileExists("machine2.png"));
		assertFalse(h.isRemoteFileExists2("machine2.png"));
		// a file ID with no stored download info fails; the next, known one starts its download
		assertFalse(h.downloadRemoteFile("99"));
		assertTrue(h.downloadRemoteFile("2"));
		AppRun.settle(2000);
		// Progress reaches the engine under the file ID. The check looks for the 99 percent
		// report.
		assertTrue(AppRun.printedSoFar(), AppRun.engineGot("fileLoadingPercentNative(\"2\", 99)"));
		assertTrue(h.isRemoteFileExists("machine2.png"));
		// with no payout file downloaded, the packaged one
		assertEquals("1:5,2:10,3:20,4:50,5:100", h.readRemotePayout(1));

		File dest = new File(AppRun.game.getFilesDir(), "got.png");
		// downloadFile takes a full URL and a destination path. The result must match the server's
		// file byte for byte.
		h.downloadFile("http://files.example/item_files/general/machine2.png", dest.getPath());
		AppRun.settle(2000);
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/item_files/general/machine2.png")),
				Files.readAllBytes(dest.toPath()));
	}

	@Test
	public void levelPayoutJsonAndDocumentFiles() throws Exception {
		AppRun.launch();
		SNSGameHelper h = SNSGameHelper.getHelper();
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		// the server's level list, keyed by level; without it the packaged one
		assertEquals("900", new JSONObject(h.readRemoteVegasLevelFile()).getJSONObject("2").getString("exp"));
		// Deleting the downloaded list from the config path makes the helper read the packaged
		// one.
		assertTrue(new File(mgr.getConfigPath(), "item_funlevel_new").delete());
		assertEquals("1000", new JSONObject(h.readRemoteVegasLevelFile()).getJSONObject("2").getString("exp"));

		// a payout file made with the engine's key: only digits, commas and colons are taken
		Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		// Triple DES, ECB mode, PKCS5 padding, then Base64, the form the helper decodes payout
		// lines from.
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("engine-stand-in-des-key!".getBytes(StandardCharsets.US_ASCII), "DESede"));
		String good = Base64.getEncoder().encodeToString(c.doFinal("0:5,1:10".getBytes()));
		String bad = Base64.getEncoder().encodeToString(c.doFinal("0:5;drop".getBytes()));
		// Each slotsinfo.dat line is an id, "|" and an encrypted payout. Id 3 decrypts to a valid
		// payout; id 4 holds a semicolon and letters, so it gives null.
		Files.write(new File(mgr.getItemImagePath(), "slotsinfo.dat").toPath(), ("3|" + good + "\n4|" + bad + "\n").getBytes());
		assertEquals("0:5,1:10", h.readRemotePayout(3));
		assertNull(h.readRemotePayout(4));

		String asset = new String(Files.readAllBytes(Paths.get("src/main/assets/slotsinfo.dat")), StandardCharsets.UTF_8);
		// getJsonString returns the asset with its newlines removed, and null when the asset does
		// not exist.
		assertEquals(asset.replace("\n", ""), h.getJsonString("slotsinfo.dat", 0));
		assertNull(h.getJsonString("missing.json", 0));

		// The path is taken under the files directory; its leading slash does not make it
		// absolute.
		assertTrue(h.writeToDocumentsFile("hello", "/note.txt"));
		assertEquals("hello", AppRun.read(new File(AppRun.game.getFilesDir(), "note.txt")));
	}

	@Test
	public void zipAndDesHelpers() throws Exception {
		AppRun.launch();
		SNSGameHelper h = SNSGameHelper.getHelper();
		byte[] data = "spin,spin,spin,spin,spin,bonus".getBytes();
		// The output is zlib with header and checksum. A plain Inflater, without nowrap, reads
		// back exactly the 30 input bytes and reports the stream finished.
		byte[] zipped = h.compressZipData(data);
		Inflater inf = new Inflater();
		inf.setInput(zipped);
		byte[] back = new byte[data.length];
		assertEquals(data.length, inf.inflate(back));
		assertTrue(inf.finished());
		assertArrayEquals(data, back);
		assertArrayEquals(data, h.decompressZipData(zipped));

		// DES, CBC mode, PKCS5 padding. The helper must match the JDK cipher for the same 8-byte
		// key and IV, padding 30 bytes to 32.
		byte[] key = "DES_KEY_".getBytes(), iv = "12345678".getBytes();
		Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(iv));
		byte[] enc = h.encryptDESData(data, key, iv);
		assertArrayEquals(c.doFinal(data), enc);
		assertArrayEquals(data, h.decryptDES(enc, key, iv));
	}

	@Test
	public void mailAndLinksStartTheirIntents() throws Exception {
		AppRun.launch();
		SNSGameHelper h = SNSGameHelper.getHelper();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// The support mail goes through a chooser. The mail intent sits in EXTRA_INTENT with the
		// support address and the user id in its subject.
		h.writeEmailToSupport();
		AppRun.settle(500);
		Intent chooser = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "support@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("UID:10001"));

		// the engine's mail goes to its address with its subject and text
		h.sendEmail("friend@mail.example", "subject", "body");
		AppRun.settle(500);
		mail = app.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "friend@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("body", mail.getStringExtra(Intent.EXTRA_TEXT));

		// the invite mail carries the gift link of the config
		h.setConfigString("kGiftEmailPrizeItunesAppID", "http://fb.example/gift?id=7");
		h.showInviteFriends();
		// it is written on a thread of its own
		Intent[] started = new Intent[1];
		// The one-element array lets the lambda hand out the intent it found. The test polls
		// rather than waiting a fixed time.
		AppRun.settleUntil(() -> (started[0] = app.getNextStartedActivity()) != null);
		Intent invite = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, invite.getAction());
		assertEquals("message/rfc822", invite.getType());
		assertTrue(String.valueOf(invite.getCharSequenceExtra(Intent.EXTRA_TEXT)).contains("http://fb.example/gift?id=7"));

		// openURL starts a plain ACTION_VIEW with the URL as its data.
		h.openURL("http://www.example.com/promo");
		AppRun.settle(500);
		Intent view = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.example.com/promo", view.getDataString());
	}
}
