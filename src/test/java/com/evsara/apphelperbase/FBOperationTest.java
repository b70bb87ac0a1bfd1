/*
 * Robolectric tests that launch the app through AppRun, log in to Facebook and call
 * SNSGameHelper's friend, invite, gift and coin methods. Each answer is then read back from the
 * engine lines AppRun prints. Every reply arrives through the same printed engine call, keyed by
 * the notify name the test passed. Each request therefore uses its own name, and a reused name
 * reads its latest answer.
 */
package com.evsara.apphelperbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evsara.apphelper.SNSGameHelper;
import com.facebook.StandInAccount;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import selleren.RoyalCasino.AppRun;

@RunWith(RobolectricTestRunner.class)
public class FBOperationTest {
	/**
	 * User ids of the local player and five friends. The first three friends play the game, and
	 * the last two are the ones expected in invite lists.
	 */
	static final String ME = "100000000000001", MARIA = "100000000000002", KENJI = "100000000000003",
			EMMA = "100000000000004", LUCAS = "100000000000005", ANNA = "100000000000006";

	private SNSGameHelper engine;

	/**
	 * Every test starts here. The settle after facebookLogin lets the login finish before the
	 * first friend request is made.
	 */
	private void launchAndLogin() throws Exception {
		AppRun.launch();
		engine = SNSGameHelper.getHelper();
		engine.facebookLogin();
		AppRun.settle(1500);
	}

	/** The reply the engine got under the notify name: {"type","notifyName"[,"content"]}. */
	private JSONObject reply(String notify) throws Exception {
		// The reply is the second quoted argument of the printed onGetInviteFriends call, up to
		// the closing quote, parenthesis and newline. lastIndexOf picks the newest reply under
		// this name.
		String start = "engine: onGetInviteFriends(\"" + notify + "\", \"";
		String all = AppRun.printedSoFar();
		int at = all.lastIndexOf(start);
		assertTrue("no reply " + notify, at >= 0);
		JSONObject obj = new JSONObject(all.substring(at + start.length(), all.indexOf("\")\n", at)));
		assertEquals(notify, obj.getString("type"));
		assertEquals(notify, obj.getString("notifyName"));
		return obj;
	}

	/**
	 * The content is itself a JSON string. Its friendsList array is serialised again so it can be
	 * compared as text with lists built by friend().
	 */
	private String friends(String notify) throws Exception {
		return new JSONObject(reply(notify).getString("content")).getJSONArray("friendsList").toString();
	}

	/**
	 * Builds one friend's JSON with uid before name, the order the engine's lists use, so whole
	 * arrays compare as plain strings.
	 */
	private static String friend(String uid, String name) {
		return "{\"uid\":\"" + uid + "\",\"name\":\"" + name + "\"}";
	}

	@Test
	public void friendListsReachTheEngineWithTheirIcons() throws Exception {
		launchAndLogin();
		engine.getFriends("frd");
		engine.getAllFriends("all");
		engine.getCanSendGiftFriends("cangift");
		engine.getInviteFriends("inv");
		AppRun.settle(1000);
		String[] all = { MARIA, KENJI, EMMA, LUCAS, ANNA };
		// Icons are fetched in the background. The test waits until, for all five friends, a file
		// exists at the icon path with "~" appended.
		AppRun.settleUntil(() -> Arrays.stream(all).allMatch(uid -> new File(AppRun.fbIcon(uid) + "~").exists()));
		String players = "[" + friend(MARIA, "Maria Lopez") + "," + friend(KENJI, "Kenji Sato") + "," + friend(EMMA, "Emma Brown") + "]";
		assertEquals(players, friends("frd"));
		assertEquals(players, friends("all"));
		assertEquals(players, friends("cangift"));
		assertEquals("[" + friend(LUCAS, "Lucas Martin") + "," + friend(ANNA, "Anna Schmidt") + "]", friends("inv"));
		// The two friends who do not play are the two that appear in the invite list.
		assertEquals(2, engine.getNoPlayGamedNum());
		for (String uid : all) {
			assertTrue(uid, new File(AppRun.fbIcon(uid) + "~").exists());
		}

		// an icon older than three days is fetched again
		long old = System.currentTimeMillis() - 4 * 86400 * 1000L;
		File lucas = new File(AppRun.fbIcon(LUCAS));
		lucas.setLastModified(old);
		engine.getInviteFriends("inv");
		// A refetch shows as a modification time more than a day after the backdated one.
		AppRun.settleUntil(() -> lucas.lastModified() > old + 86400 * 1000L);
		assertTrue(lucas.lastModified() > old + 86400 * 1000L);

		// lists asked for as the session closes fail: the user is told, the engine gets empty lists
		engine.getFriends("frd2");
		engine.getCanSendGiftFriends("cangift2");
		engine.getInviteFriends("inv2");
		engine.facebookLogout();
		AppRun.settle(500);
		for (String notify : new String[] { "frd2", "cangift2", "inv2" }) {
			assertEquals("[]", friends(notify));
		}
		// The failed loads raise an alert dialog, and only the start of its message is checked.
		assertTrue(org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
				.getMessage().toString().startsWith("Failed to load friend list from facebook."));
	}

	@Test
	public void invitesAndGiftsAreSentAndReceivedGiftsTaken() throws Exception {
		launchAndLogin();
		// Invites go to the two non-players. Each sent request is kept by the Facebook side under
		// its request id, which facebookKept reads back.
		engine.inviteFriends("inv", "{\"friendsList\":[" + friend(LUCAS, "Lucas Martin") + "," + friend(ANNA, "Anna Schmidt") + "]}");
		AppRun.settle(500);
		engine.sendGiftFriends("gift", "{\"friendsList\":[{\"uid\":\"" + MARIA + "\"}]}");
		AppRun.settle(500);
		// Request ids are handed out in order of sending: the invite got the one ending in 100,
		// the gift the next.
		assertEquals("{\"to\":[\"" + LUCAS + "\",\"" + ANNA + "\"],\"request\":\"500000000000100\"}", reply("inv").getString("content"));
		assertEquals("invite", AppRun.facebookKept("500000000000100").getString("data"));
		assertEquals("{\"to\":[\"" + MARIA + "\"],\"request\":\"500000000000101\"}", reply("gift").getString("content"));
		JSONObject gift = AppRun.facebookKept("500000000000101");
		assertEquals("gift", gift.getString("data"));
		assertEquals("sent you 5000 coins.", gift.getString("message"));

		// setCancelNext makes the next request dialog cancel. The gift2 reply then has no content,
		// and a toast tells the user.
		StandInAccount.setCancelNext(true);
		engine.sendGiftFriends("gift2", "{\"friendsList\":[{\"uid\":\"" + KENJI + "\"}]}");
		AppRun.settle(500);
		assertFalse(reply("gift2").has("content"));
		assertEquals("User canceled request.", ShadowToast.getTextOfLatestToast());
		// today's lists leave out the friends sent to; the cancelled gift's friend stays
		engine.getCanSendGiftFriends("cangift");
		engine.getInviteFriends("inv2");
		AppRun.settle(500);
		// The gifted friend is gone from today's gift list, while the friend of the cancelled gift
		// stays. The invite list is empty because both non-players were invited.
		assertEquals("[" + friend(KENJI, "Kenji Sato") + "," + friend(EMMA, "Emma Brown") + "]", friends("cangift"));
		assertEquals("[]", friends("inv2"));
		assertEquals(2, engine.getInvitedNum());

		engine.getreceiveGiftFriends("recv");
		AppRun.settle(500);
		// Each received gift lists its sender with the request id as msgid and the request's
		// message. Two are waiting, matching getGiftNum.
		assertEquals("[{\"uid\":\"" + MARIA + "\",\"name\":\"Maria Lopez\",\"msgid\":\"500000000000001\",\"message\":\"sent you 5000 coins.\"},"
				+ "{\"uid\":\"" + KENJI + "\",\"name\":\"Kenji Sato\",\"msgid\":\"500000000000002\",\"message\":\"sent you 5000 coins.\"}]",
				friends("recv"));
		assertEquals(2, engine.getGiftNum());
		// Taking a gift by its msgid answers with that id, and the request is no longer kept, so
		// facebookKept gives null.
		engine.takeGiftFriends("take", "500000000000001");
		AppRun.settle(500);
		assertEquals("500000000000001", reply("take").getString("content"));
		assertNull(AppRun.facebookKept("500000000000001"));
	}

	@Test
	public void userCoinsComeFromTheFacebookRanking() throws Exception {
		launchAndLogin();
		engine.getUserCoins("coins", ME + "," + MARIA);
		AppRun.settle(1000);
		// Before any upload the ranking holds nothing, so even the player's own uid gives an empty
		// list.
		assertEquals("[]", friends("coins"));
		// going to the background uploads the player's ranking data
		AppRun.leave();
		engine.getUserCoins("coins", ME + "," + MARIA);
		AppRun.settle(1000);
		// After the upload the player's row carries getGameResource(1) as coin. The other uid has
		// no ranking data and is left out.
		assertEquals("[{\"uid\":\"" + ME + "\",\"coin\":\"" + engine.getGameResource(1) + "\"}]", friends("coins"));
	}
}
