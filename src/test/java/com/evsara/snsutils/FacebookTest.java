/*
 * Drives the app's Facebook features as the engine would. Each test launches through AppRun, calls
 * a method of SNSGameHelper or SNSFacebookHelper, and waits with settle or settleUntil. It then
 * checks the engine calls, what facebookKept finds under an id, the toasts and the icon files.
 * Login state is shared by the helpers' singletons and SNSConfigManager, so the steps inside a
 * test depend on their order. StandInAccount.setCancelNext ends the next login or dialog as
 * cancelled, and later calls succeed without resetting it.
 */
package com.evsara.snsutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evsara.apphelper.SNSGameHelper;
import com.facebook.StandInAccount;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import selleren.RoyalCasino.AppRun;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	/**
	 * ME is the uid the login reports, and the expected access token is built from it.
	 */
	static final String ME = "100000000000001", MARIA = "100000000000002", KENJI = "100000000000003";
	static final String FEED = "{\"name\":\"Big Win\",\"caption\":\"royal\",\"description\":\"I won 5000 coins\","
			+ "\"link\":\"http://files.example/win\",\"picture\":\"http://files.example/win.png\"}";

	/**
	 * The picture the image requests are answered with, so icon files the app writes can be
	 * compared with it byte for byte.
	 */
	static byte[] picture() throws Exception {
		return Files.readAllBytes(Paths.get("stubs/server/files/graph/picture.png"));
	}

	/**
	 * One cancelled login, then a completed one with profile and icon, then the logout that undoes
	 * it; the steps share login state and must run in this order.
	 */
	@Test
	public void loginGivesTheEngineTheUserAndFetchesTheIconAndLogoutClearsIt() throws Exception {
		AppRun.launch();
		SNSGameHelper engine = SNSGameHelper.getHelper();
		// A cancelled login still reports to the engine, with success "0" and no uid.
		StandInAccount.setCancelNext(true);
		engine.facebookLogin();
		AppRun.settle(500);
		assertTrue(AppRun.engineGot("setFacebookUserInfoNative(\"{\"type\":\"fbLogin\",\"success\":\"0\"}\")"));
		assertFalse(engine.FaceBookIsLogin());

		engine.facebookLogin();
		AppRun.settle(1000);
		AppRun.settleUntil(() -> new File(AppRun.fbIcon(ME)).exists());
		assertTrue(AppRun.engineGot("setFacebookUserInfoNative(\"{\"type\":\"fbLogin\",\"success\":\"1\",\"uid\":\"" + ME
				+ "\",\"name\":\"Sam Rivers\",\"token\":\"standin-access-token-" + ME + "\"}\")"));
		assertTrue(AppRun.engineGot("setUserProfileNative(\"Sam Rivers\", \"male\", \"en_US\")"));
		assertArrayEquals(picture(), Files.readAllBytes(Paths.get(AppRun.fbIcon(ME))));
		assertTrue(engine.FaceBookIsLogin());
		assertTrue(engine.facebookLoginBefore());

		// Logout must clear the current login, the remembered earlier one and the kFBUserID
		// default.
		engine.facebookLogout();
		AppRun.settle(200);
		assertFalse(engine.FaceBookIsLogin());
		assertFalse(engine.facebookLoginBefore());
		assertNull(SNSConfigManager.getConfigManager().getNSDefaultValue("kFBUserID"));
	}

	@Test
	public void feedAndInviteDialogsGetTheirParametersAndReportTheOutcome() throws Exception {
		AppRun.launch();
		SNSGameHelper engine = SNSGameHelper.getHelper();
		// logged out: the feed is posted after the login it starts
		engine.facebookPublishFeed(FEED);
		AppRun.settle(1000);
		assertTrue(AppRun.engineGot("onFacebookPublishFeedSuccessNative(true)"));
		// The post is kept under the user id, an underscore and the id the server gave it; all
		// five fields must arrive unchanged.
		JSONObject post = AppRun.facebookKept(ME + "_500000000000100");
		JSONObject feed = new JSONObject(FEED);
		for (String key : new String[] { "name", "caption", "description", "link", "picture" }) {
			assertEquals(feed.getString(key), post.getString(key));
		}

		StandInAccount.setCancelNext(true);
		engine.facebookPublishFeed(FEED);
		AppRun.settle(500);
		assertTrue(AppRun.engineGot("onFacebookPublishFeedSuccessNative(false)"));
		assertEquals("Publish cancelled", ShadowToast.getTextOfLatestToast());

		// Both invite entry points send an app request, kept under the next two ids with the same
		// message and the app_non_users filter.
		engine.facebookInviteFriend();
		AppRun.settle(500);
		engine.facebookInviteOrFeed();
		AppRun.settle(500);
		for (String id : new String[] { "500000000000101", "500000000000102" }) {
			JSONObject invite = AppRun.facebookKept(id);
			assertEquals("Hi, come to play together!", invite.getString("message"));
			assertEquals("app_non_users", invite.getString("filters"));
		}
		assertEquals("send success.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ticketAskReachesTheFriendsAndTheirReplyTheEngine() throws Exception {
		AppRun.launch();
		// logged out: the ask is sent after the login it starts
		SNSGameHelper.getHelper().sendTicketRequest(1);
		AppRun.settle(1500);
		// The ask is the first request stored this run. Its data field is the gift as JSON text,
		// compared whole, with the level passed to sendTicketRequest and a sender carrying name
		// and Facebook id.
		JSONObject ask = AppRun.facebookKept("500000000000100");
		assertEquals("Please help me to unlock the mermaid machine.", ask.getString("message"));
		JSONObject gift = new JSONObject(ask.getString("data"));
		assertEquals("{\"action\":\"ticketAsk\",\"level\":\"1\",\"uid\":\"10001\",\"sender\":{\"uid\":\"10001\","
				+ "\"name\":\"Sam Rivers\",\"fbid\":\"" + ME + "\"}}", gift.toString());

		// Kenji's ask, its sender without a name, reaches the service server too; Maria's game replies
		JSONObject kenji = new JSONObject("{\"action\":\"ticketAsk\",\"level\":\"2\",\"uid\":\"10003\",\"sender\":{\"uid\":\"10003\",\"fbid\":\"" + KENJI + "\"}}");
		// The same gift becomes Maria's reply: action ticketReply plus a replier with game uid,
		// Facebook id and name.
		gift.put("action", "ticketReply").put("replier", new JSONObject().put("uid", "10002").put("fbid", MARIA).put("name", "Maria Lopez"));
		tickets(kenji, gift);
		AppRun.settleUntil(() -> new File(AppRun.fbIcon(MARIA) + "~").exists());
		// Maria's icon fills the first of three slots, and the other two stay null.
		assertTrue(AppRun.engineGot("setThreeFriendHeadImageNative(\"" + AppRun.fbIcon(MARIA) + "\", null, null, 1)"));
		assertArrayEquals(picture(), Files.readAllBytes(Paths.get(AppRun.fbIcon(MARIA))));
		// the asker and the replier are the first friends kept
		assertEquals("[\"10003\",\"10002\"]", friendUids());

		// a replier known by its "id" alone: its icon is fetched by that id, the engine shows the default one
		tickets(gift.put("replier", new JSONObject().put("uid", "10003").put("id", KENJI)));
		AppRun.settleUntil(() -> new File(AppRun.fbIcon(KENJI) + "~").exists());
		assertTrue(AppRun.engineGot("setThreeFriendHeadImageNative(\"" + AppRun.fbIcon(MARIA) + "\", \"Icon@2x.png\", null, 1)"));
		// Uid 10003 is already kept from Kenji's ask, so this reply adds no friend.
		assertEquals("[\"10003\",\"10002\"]", friendUids());
	}

	/**
	 * Game uids of the kept friends in stored order, as compact JSON text to compare with one
	 * literal; a friend without a uid gives "".
	 */
	private static String friendUids() {
		JSONArray friends = SNSConfigManager.getConfigManager().getFriends(), uids = new JSONArray();
		for (int i = 0; i < friends.length(); i++)
			uids.put(friends.optJSONObject(i).optString("uid"));
		return uids.toString();
	}

	/** Friends' games send these tickets (asks, or replies: their sendTicketReply) through the service server; this game fetches them (ticketGet.php) on its return to the front. */
	private static void tickets(JSONObject... gifts) throws Exception {
		// Each gift is a form POST with uid 10001 and the URL-encoded gift, and must get 200
		// before the next one is sent.
		for (JSONObject gift : gifts) {
			HttpURLConnection c = (HttpURLConnection) new URL("http://service.example/service/ticketAdd.php").openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(("uid=10001&gift=" + URLEncoder.encode(gift.toString(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
			assertEquals(200, c.getResponseCode());
		}
		// One pause and resume after all the posts, so a single fetch picks up every gift.
		AppRun.controller.pause().resume();
		AppRun.settle(1000);
	}

	@Test
	public void dailyGiftToFriendsCachedFriendListAndBonusFeed() throws Exception {
		AppRun.launch();
		SNSGameHelper.getHelper().facebookLogin();
		AppRun.settle(1500);
		SNSFacebookHelper fb = SNSFacebookHelper.getHelper();
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		mgr.setConfigValue("kFacebookDailyPrize", "100");
		// the engine's friend selector: the user picks Maria from the friends it shows
		List<Object> shown = new ArrayList<Object>();
		SNSFacebookListener app = mgr.getSNSFacebookListener();
		// Proxy around the registered listener: every method but showFaceBookInviteFriendsList
		// goes on to the original. That one records the friend list it is given and at once
		// presses send with Maria chosen, in place of the selector UI.
		mgr.registerSNSFacebookListener((SNSFacebookListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SNSFacebookListener.class }, (proxy, method, args) -> {
					if (!method.getName().equals("showFaceBookInviteFriendsList"))
						return method.invoke(app, args);
					shown.add(args[1]);
					((SNSFBFriendListListener) args[2]).onSendButtonClicked(new String[] { MARIA }, null);
					return null;
				}));
		fb.showSelectFriends(true);
		AppRun.settle(1000);
		assertEquals(1, shown.size());
		assertEquals(3, ((List<?>) shown.get(0)).size());
		assertEquals(MARIA, AppRun.facebookKept("500000000000100").getJSONArray("to").getJSONObject(0).getString("id"));
		assertTrue(AppRun.engineGot("addGameResourceNative(1, 100)"));

		// the friend list, loaded once, is handed to every later asker
		List<JSONArray> got = new ArrayList<JSONArray>();
		// Two asks for the list, each with its own callback; both are answered, the second with
		// all three friends.
		fb.getAllFriends(got::add);
		AppRun.settle(500);
		fb.getAllFriends(got::add);
		AppRun.settle(500);
		assertEquals(2, got.size());
		assertEquals(3, got.get(1).length());

		// the daily bonus feed, once posted, counts as sent
		fb.publicFBDailyBonus("Coins", 1, 5);
		AppRun.settle(500);
		assertEquals("Request sent", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playerInfoAndImagePathOfAFriend() throws Exception {
		AppRun.launch();
		SNSGameHelper engine = SNSGameHelper.getHelper();
		engine.facebookLogin();
		AppRun.settle(1500);
		engine.GetFbPlayerInfo_byId(KENJI);
		// Asked before the icon is written, getFBImagePath gives null; afterwards it gives the
		// AppRun.fbIcon path.
		assertNull(engine.getFBImagePath(KENJI));
		AppRun.settle(1000);
		AppRun.settleUntil(() -> new File(AppRun.fbIcon(KENJI) + "~").exists());
		assertTrue(AppRun.engineGot("RACEgenPlayerNameNative(\"" + KENJI + "\", \"Kenji Sato\")"));
		assertEquals(AppRun.fbIcon(KENJI), engine.getFBImagePath(KENJI));
		assertArrayEquals(picture(), Files.readAllBytes(Paths.get(AppRun.fbIcon(KENJI))));
	}

	@Test
	public void requestOpenedFromALinkIsFetchedShownAndCleared() throws Exception {
		AppRun.launch(android.net.Uri.parse("http://apps.example/royal?request_ids=500000000000001"));
		// The request leaves the server only once the app has read and deleted it, so the launch
		// waits on its absence.
		AppRun.settleUntil(() -> AppRun.facebookKept("500000000000001") == null);
		assertTrue(AppRun.engineGot("addGameResourceNative(1, 0)"));
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(org.robolectric.Shadows.shadowOf(dialog).getMessage().toString().contains("Maria Lopez"));
		assertNull(AppRun.facebookKept("500000000000001"));

		// a link with two requests opened while the game runs in the background: both are fetched on the return
		AppRun.leave();
		// Two comma-separated ids in one link, handed to the splash activity while the game is
		// away; both are handled after the return.
		android.content.Intent link = new android.content.Intent(android.content.Intent.ACTION_VIEW,
				android.net.Uri.parse("http://apps.example/royal?request_ids=500000000000002,500000000000003"));
		org.robolectric.Robolectric.buildActivity(com.evsara.apphelper.SplashActivity.class, link).setup();
		AppRun.comeBack(31000);
		AppRun.settleUntil(() -> AppRun.facebookKept("500000000000003") == null);
		assertNull(AppRun.facebookKept("500000000000002"));
		assertNull(AppRun.facebookKept("500000000000003"));
	}
}
