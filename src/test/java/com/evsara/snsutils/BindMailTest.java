/*
 * Tests email binding and the remote save it keeps on the server, starting each job from the
 * SNSGameHelper call the engine makes. Small helpers read the showing AlertDialog, fill the bind
 * form, and press buttons with a settle, so server round trips and follow-up dialogs finish before
 * the next check. Server traffic is counted in AppRun's printed lines. The restart helper rebuilds
 * the game without lifecycle calls and can first wipe the app's preferences and files, while the
 * server keeps its accounts. Together they cover input checks, account creation, the 12-hour
 * upload of the packed save, and taking over an account's save on a second device.
 */
package com.evsara.snsutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import selleren.RoyalCasino.AppRun;
import selleren.RoyalCasino.SlotsCasino;
import standin.server.GameServer;

import com.evsara.apphelper.SNSGameHelper;

/**
 * Bind email and the remote data service, each job from the SNSGameHelper call the engine makes.
 */
@RunWith(RobolectricTestRunner.class)
public class BindMailTest {

	private static final String EMAIL = "player@mail.test";
	/**
	 * Seven characters, enough for the length rule that refuses "abc".
	 */
	private static final String PASSWORD = "secret1";

	/** The dialog that shows now. */
	private static AlertDialog dialog() {
		// Asserts the dialog is showing, so every helper built on it fails at once when the
		// expected dialog is missing.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		return d;
	}

	private static String title(AlertDialog d) {
		// String.valueOf turns a missing title into "null" instead of throwing.
		return String.valueOf(shadowOf(d).getTitle());
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		// 2000 ms lets server requests and the dialogs that follow them run before the next check.
		AppRun.settle(2000);
	}

	/** Fills the bind dialog and presses OK. */
	private static void enter(String email, String password) {
		AlertDialog d = dialog();
		assertEquals("Registration/Log In", title(d));
		((EditText) d.findViewById(selleren.RoyalCasino.R.id.emailEdit)).setText(email);
		((EditText) d.findViewById(selleren.RoyalCasino.R.id.passwordEdit)).setText(password);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** The engine asks to bind an email: EMAIL and PASSWORD are entered. */
	private static void bind() {
		SNSGameHelper.getHelper().bindEmail();
		AppRun.settle(1000);
		enter(EMAIL, PASSWORD);
	}

	private static int count(String line) {
		// Counts how often a line appears in the output printed so far, e.g. one server request.
		return AppRun.count(AppRun.printedSoFar(), line);
	}

	/**
	 * The app's process starts again with no lifecycle call to the game activity (killed, or left on the
	 * other device); on a new device the app's preferences and files are gone first. The server keeps its accounts.
	 */
	private static void restart(boolean newDevice) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		if (newDevice) {
			// Clears the SNSGame preferences and every file in the files directory, so the app
			// starts as on a fresh install.
			app.getSharedPreferences("SNSGame", 0).edit().clear().commit();
			for (File f : app.getFilesDir().listFiles()) {
				f.delete();
			}
		}
		// Dropping the controller makes relaunch build a new activity with no stop or destroy call
		// to the old one.
		AppRun.controller = null;
		AppRun.relaunch();
	}

	@Test
	public void bindEmailRefusesBadInputThenCreatesTheAccount() throws Exception {
		SlotsCasino game = AppRun.launch();
		SNSGameHelper.getHelper().bindEmail();
		AppRun.settle(1000);
		AlertDialog d = dialog();
		assertEquals("Enter your email and password:", ((TextView) d.findViewById(selleren.RoyalCasino.R.id.tip)).getText().toString());

		// Each row holds an email, a password and the expected message: empty email, short
		// password, no "@", and no dot after "@".
		String[][] refused = { { "", PASSWORD, "Invalid email address, please try again." },
				{ EMAIL, "abc", "Please enter a password longer than 4 characters and try again." },
				{ "player.mail.test", PASSWORD, "Invalid email address, please try again." },
				{ "player@mailtest", PASSWORD, "Invalid email address, please try again." } };
		for (String[] r : refused) {
			enter(r[0], r[1]);
			assertEquals("Sorry", title(dialog()));
			assertEquals(r[2], shadowOf(dialog()).getMessage().toString());
			// OK on the Sorry alert returns to the bind form, which still holds the typed email.
			press(AlertDialog.BUTTON_POSITIVE);
			assertEquals("Registration/Log In", title(dialog()));
			assertEquals(r[0], ((EditText) dialog().findViewById(selleren.RoyalCasino.R.id.emailEdit)).getText().toString());
		}
		// No refused entry reached the server.
		assertNull(GameServer.remoteData("email", EMAIL));

		enter(EMAIL, PASSWORD);
		// Valid input creates the account on the server before the password-mail question.
		assertNotNull(GameServer.remoteData("email", EMAIL));
		assertEquals("Save Your Password", title(dialog()));
		press(AlertDialog.BUTTON_NEGATIVE); // "YES"
		// The mail goes out through a chooser that wraps the real intent in EXTRA_INTENT.
		Intent chooser = shadowOf(game).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(EMAIL, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Password: " + PASSWORD));
		assertTrue(AppRun.engineGot("postNotificationTo2dxNative(\"kEmailBindedNotification\")"));
		assertEquals(EMAIL, SNSGameHelper.getHelper().getBindedEmail());
	}

	@Test
	public void bindTipShowsOnceAndLeadsToTheDialog() throws Exception {
		AppRun.launch();
		SNSGameHelper helper = SNSGameHelper.getHelper();
		// The tip is marked as shown only once it has been displayed.
		assertFalse(helper.isBindEmailTipShowed());
		helper.showBindEmailTip();
		AppRun.settle(1000);
		assertEquals("Notice", title(dialog()));
		assertEquals("Sign up with your email to keep your data safe.", shadowOf(dialog()).getMessage().toString());
		assertTrue(helper.isBindEmailTipShowed());
		press(AlertDialog.BUTTON_NEGATIVE); // "OK"
		assertEquals("Registration/Log In", title(dialog()));
	}

	@Test
	public void goingToBackgroundUploadsThePackedSaveOnceIn12Hours() throws Exception {
		AppRun.launch();
		bind();
		// The password mail is declined so the flow ends without starting an activity.
		press(AlertDialog.BUTTON_POSITIVE); // "NO" to the password mail
		SNSGameHelper.getHelper().setExtraInfoInt("level", 7);
		AppRun.leave();
		String kept = GameServer.remoteData("email", EMAIL).get("default");
		JSONObject packed = SNSConfigManager.getConfigManager().parseSaveDataFromServer(kept);
		// The first account gets UID 10001. The packed save holds the user info, the extra info
		// set above under SAVEDATA, and stat2.
		assertEquals("10001", new JSONObject(packed.getString("SNSUserInfo")).getString("UID"));
		assertTrue(packed.getString("SAVEDATA").contains("\"level\":7"));
		assertTrue(packed.has("stat2"));
		// Leaving uploads exactly once.
		assertEquals(1, count("server: POST data.example/data/update 200"));

		AppRun.comeBack(0);
		AppRun.leave();
		// Coming back and leaving again at once, within 12 hours, adds no second upload.
		assertEquals(1, count("server: POST data.example/data/update 200"));
	}

	@Test
	public void sameEmailOnASecondDeviceSwitchesToItsSave() throws Exception {
		AppRun.launch();
		bind();
		press(AlertDialog.BUTTON_POSITIVE); // "NO" to the password mail
		SNSGameHelper.getHelper().setExtraInfoInt("level", 7);
		AppRun.leave();

		restart(true);
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		// The wiped device registers as a new user, 10002.
		assertEquals("10002", mgr.getCurrentUserID());
		bind();
		assertEquals("Account Detected", title(dialog()));
		press(AlertDialog.BUTTON_POSITIVE); // "Cancel"
		// Cancel leaves the new device unbound.
		assertFalse(SNSBindMailHelper.getHelper().isLoggedIn());
		assertNull(SNSGameHelper.getHelper().getBindedEmail());
		bind();
		assertEquals("Account Detected", title(dialog()));
		assertTrue(mgr.getSessionKey().length() > 0); // kept in the preferences too (as the Facebook bind reads it)
		press(AlertDialog.BUTTON_NEGATIVE); // "OK"
		assertEquals("Reload Game Required", title(dialog()));
		assertEquals("Restart", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// OK sets kForceLoadAWS to 1 and clears the session key in the config and the preferences,
		// so the next start loads the account's save.
		assertEquals(1, mgr.getNSDefaultInt("kForceLoadAWS"));
		assertEquals("", mgr.getConfigValue("sessionKey"));
		assertEquals("", mgr.getSessionKey());
		assertEquals(EMAIL, SNSGameHelper.getHelper().getBindedEmail());
		// "Restart" kills the process (SNSBindMailHelper.showExitPromptDialog, not pressed); the game starts anew:
		// the start-up chain (SNSServerHelper.checkAWSData) gets the account's save through data/get.

		ShadowLog.clear();
		// The log is cleared first so the steps collected below come only from this start.
		restart(false);
		assertEquals(1, count("server: GET data.example/data/get 200"));
		// the start-up steps run once each, the save step waiting for the account's data
		List<String> steps = new ArrayList<String>();
		// Collects each loadFinished status logged under the package name; substring(20) drops the
		// 20-character "loadFinished:status=" prefix.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AppRun.game.getPackageName()))
			if (item.msg.startsWith("loadFinished:status="))
				steps.add(item.msg.substring(20));
		// Steps 1, 2 and 7 appear once each, in that order.
		assertEquals("[1, 2, 7]", steps.toString());
		assertEquals("10001", SNSConfigManager.getConfigManager().getCurrentUserID());
		// The flag is reset after the forced load, and the account's UID and saved level 7 are
		// back.
		assertEquals(0, SNSConfigManager.getConfigManager().getNSDefaultInt("kForceLoadAWS"));
		assertEquals(7, SNSGameHelper.getHelper().getExtraInfoInt("level"));
	}
}
