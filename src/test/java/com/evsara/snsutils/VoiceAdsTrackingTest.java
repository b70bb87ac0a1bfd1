/*
 * Checks the app's wiring to the voice, ad and tracking SDKs from the engine's side. Each test
 * launches through AppRun and then drives SNSGameHelper calls, lifecycle steps or a broadcast.
 * After letting the main looper settle, it inspects the printed engine callbacks, the requests
 * kept by GameServer, or SDK fields read by reflection. The local launch helper discards start-up
 * output, so the first printed() read sees only lines caused by the test's own calls, and since
 * printed() also clears, later reads see disjoint spans.
 */
package com.evsara.snsutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import selleren.RoyalCasino.AppRun;
import selleren.RoyalCasino.SlotsCasino;

import com.evsara.apphelper.SNSGameHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.gotye.api.GotyeAPI;
import com.umeng.analytics.game.UMGameAgent;

/** Voice chat (Gotye), ads (AppLovin, AdMob), trackers, GCM registration and the install referrer. */
@RunWith(RobolectricTestRunner.class)
public class VoiceAdsTrackingTest {

	/**
	 * Reads a non-public field by reflection: pass a Class for a static field, read with a null
	 * target, or an object for an instance field. Only fields declared on that exact class are
	 * found, not inherited ones.
	 */
	private static Object get(Object target, String name) throws Exception {
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target instanceof Class ? null : target);
	}

	/** The launch; what reached the engine meanwhile is forgotten. */
	private static SlotsCasino launch() throws Exception {
		SlotsCasino game = AppRun.launch();
		// Drains the start-up output so the next printed() read starts empty.
		AppRun.printed();
		return game;
	}

	/**
	 * Counts AppLovin pixel requests that hold both the event text and the configured SDK key, for
	 * example 1 for event=landing after one launch.
	 */
	private static int pixels(String event) {
		int n = 0;
		for (String r : AppRun.requests("rt.applovin.com/2.0/pix ")) {
			if (r.contains(event) && r.contains("sdkKey=standin-applovin-key")) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void voiceChatFromTheEnginesCalls() throws Exception {
		launch();
		SNSGameHelper h = SNSGameHelper.getHelper();
		h.loginYY("alice");
		h.enterRoomYY("3");
		// Lets login and room entry finish before talking starts.
		AppRun.settle(300);
		h.startTalkYY(10);
		AppRun.settle(1500);
		h.stopTalkYY(0);
		AppRun.settle(300);
		String e = AppRun.printed();
		// The pattern accepts a reported length of 1500 to 1999, matching the roughly 1.5 s of
		// talk above.
		assertTrue(e, e.matches("(?s).*engine: sendVoiceNative\\(\"\\d+\", 1[5-9]\\d\\d\\).*"));
		assertFalse(e, e.contains("voiceTooShortNative"));
		// This talk lasts only about 300 ms, and it is expected to be reported as too short and
		// not sent.
		h.startTalkYY(10);
		AppRun.settle(300);
		h.stopTalkYY(0);
		AppRun.settle(300);
		e = AppRun.printed();
		assertTrue(e, e.contains("engine: voiceTooShortNative()"));
		assertFalse(e, e.contains("sendVoiceNative"));

		// deliverMessage returns the new message id, and the engine's receive callback must carry
		// that id, the sender and the length 2000.
		long id = GotyeAPI.deliverMessage(3, "bob", 2000);
		AppRun.settle(300);
		assertTrue(AppRun.printed().contains("engine: receiveVoiceNative(\"" + id + "\", \"bob\", 2000)"));
		h.playMessageYY(String.valueOf(id));
		AppRun.settle(300);
		assertTrue(h.getMediaStatusYY());
		AppRun.settle(2000);
		// Playback of the 2000 ms message is still running after 300 ms and is over after 2 s
		// more.
		assertFalse(h.getMediaStatusYY());
		h.playMessageYY(String.valueOf(id));
		AppRun.settle(300);
		// Stopping ends playback early, well before the message's 2000 ms.
		h.stopMessageYY();
		AppRun.settle(100);
		assertFalse(h.getMediaStatusYY());

		h.leaveRoomYY();
		AppRun.settle(100);
		GotyeAPI.deliverMessage(3, "bob", 1500);
		AppRun.settle(300);
		// After leaving the room, an incoming message no longer reaches the engine.
		assertFalse(AppRun.printed().contains("receiveVoiceNative"));

		// logout at destroy: the listener goes
		AppRun.leave();
		AppRun.controller.destroy();
		AppRun.settle(300);
		// Reads GotyeAPI's internal listener list, which must be empty once the activity is
		// destroyed.
		assertTrue(((List<?>) get(GotyeAPI.getInstance(), "listeners")).isEmpty());
	}

	@Test
	public void voiceChatWorksInAGameActivityStartedAgainAfterDestroy() throws Exception {
		SlotsCasino game = launch();
		AppRun.leave();
		AppRun.controller.destroy();
		// A new game activity built from the old intent after destroy; the later sendVoiceNative
		// shows that voice calls reach this new instance.
		Robolectric.buildActivity(SlotsCasino.class, game.getIntent()).setup();
		AppRun.settle(3000);
		SNSGameHelper h = SNSGameHelper.getHelper();
		h.loginYY("alice");
		h.enterRoomYY("5");
		AppRun.settle(300);
		// Drops the login and room output so only the talk's result is checked.
		AppRun.printed();
		h.startTalkYY(10);
		AppRun.settle(1200);
		h.stopTalkYY(0);
		AppRun.settle(300);
		assertTrue(AppRun.printed().contains("engine: sendVoiceNative("));
	}

	@Test
	public void adsAtStartAndPopupOffers() throws Exception {
		launch();
		assertEquals(1, pixels("event=landing"));
		// AdMob's initialized flag is private and read by reflection.
		assertEquals(Boolean.TRUE, get(AdHelperAdMob.getHelper(), "m_bInitialized"));
		SNSGameHelper h = SNSGameHelper.getHelper();
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();

		// With mode 2 and this list, successive showPopupOffer calls behave differently: the first
		// shows the interstitial dialog, the second grants the engine 100 of resource 1 with no
		// dialog.
		mgr.setConfigInt("kPopupOfferMode", 2);
		mgr.setConfigValue("kPopupOfferList", "applovin,applovinVideo");
		h.showPopupOffer();
		AppRun.settle(300);
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ad.isShowing());
		assertEquals("AppLovin interstitial ad", shadowOf(ad).getMessage());
		ad.dismiss();
		h.showPopupOffer();
		AppRun.settle(300);
		assertTrue(AppRun.printed().contains("engine: addGameResourceNative(1, 100)"));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		mgr.setConfigValue("kPopupOfferSpin5List", "applovin");
		h.showSpin5PopupOffer();
		AppRun.settle(300);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// tapjoy, named in neither list set here, is expected to give false.
		assertFalse(h.showPopupOfferOfType("tapjoy"));
	}

	@Test
	public void freeCoinsWithAndWithoutALoadedVideo() throws Exception {
		launch();
		SNSGameHelper h = SNSGameHelper.getHelper();
		assertFalse(h.isFreeCoinsVisible());
		// Setting kMaxPayForFreeCoins to 10 alone makes free coins visible, with no settle,
		// because the video was preloaded at start.
		SNSConfigManager.getConfigManager().setConfigInt("kMaxPayForFreeCoins", 10);
		// the video preloaded at start
		assertTrue(h.isFreeCoinsVisible());
		h.showLimeiOffer();
		AppRun.settle(300);
		assertTrue(AppRun.printed().contains("engine: addGameResourceNative(1, 100)"));
		// used up: hidden, and the next one loads
		assertFalse(h.isFreeCoinsVisible());
		// 300 ms is enough for the next video to load and free coins to show again.
		AppRun.settle(300);
		assertTrue(h.isFreeCoinsVisible());
	}

	@Test
	public void trackersAtStartPauseAndResume() throws Exception {
		SlotsCasino game = launch();
		// The same live list is checked again after leave and comeBack, so it tracks start and
		// stop of the activity.
		List<?> started = (List<?>) get(EasyTracker.getInstance(), "startedActivities");
		assertTrue(started.contains(game));
		assertEquals(Boolean.TRUE, get(SNSKochavaHelper.kTracker, "sessionStarted"));
		assertEquals("standin-kochava-key", get(SNSKochavaHelper.kTracker, "appId"));
		assertEquals(Boolean.TRUE, get(UMGameAgent.class, "initialized"));
		assertEquals(Boolean.TRUE, get(UMGameAgent.class, "resumed"));
		assertNotNull(SNSAmazonInsightsHelper.getHelper().insightsInstance);
		Object keys = get(SNSAmazonInsightsHelper.getHelper().insightsInstance, "credentials");
		assertEquals("standin-insights-app-key|standin-insights-private-key", get(keys, "appKey") + "|" + get(keys, "privateKey"));
		// The session client is captured once so its paused field can be compared across the
		// lifecycle.
		Object insights = SNSAmazonInsightsHelper.getHelper().insightsInstance.getSessionClient();

		AppRun.leave();
		assertFalse(started.contains(game));
		assertEquals(Boolean.FALSE, get(SNSKochavaHelper.kTracker, "sessionStarted"));
		assertEquals(Boolean.FALSE, get(UMGameAgent.class, "resumed"));
		assertEquals(Boolean.TRUE, get(insights, "paused"));

		// Zero time away: only restart and resume run, followed by the settle.
		AppRun.comeBack(0);
		assertTrue(started.contains(game));
		assertEquals(Boolean.TRUE, get(SNSKochavaHelper.kTracker, "sessionStarted"));
		assertEquals(Boolean.TRUE, get(UMGameAgent.class, "resumed"));
		assertEquals(Boolean.FALSE, get(insights, "paused"));

		// the payment report tells UMeng the revenue (3 -> 299 cents)
		List<?> payments = (List<?>) get(UMGameAgent.class, "payments");
		// Clears the payments recorded at start, so index 0 is this report.
		payments.clear();
		new SNSPaymentSendRequest(null, "").start("coin1", "order-1", 3);
		AppRun.settle(300);
		// The recorded entry joins three values with |: 2.99, 1.0 and 9.
		assertEquals("2.99|1.0|9", String.valueOf(payments.get(0)));
	}

	@Test
	public void gcmRegistrationIdStored() throws Exception {
		launch();
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String id = mgr.getNSDefaultValue("gcm_registration_id");
		// The stored registration id must carry the prefix, and the app version saved with it is
		// 1.
		assertTrue(id, id.startsWith("standin-"));
		assertEquals(1, mgr.getNSDefaultInt("gcm_appVersion"));
	}

	@Test
	public void installReferrerFansOut() throws Exception {
		SlotsCasino game = launch();
		// nanoTime makes the referrer unique, so a value left by an earlier test cannot match.
		String referrer = "utm_source=test" + System.nanoTime();
		// One broadcast must reach every receiver checked below: adjust, the AppLovin install
		// pixel, Kochava and the Analytics campaign receiver.
		game.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		AppRun.settle(500);
		assertEquals(referrer, get(com.adjust.sdk.ReferrerReceiver.class, "referrer"));
		assertEquals(1, pixels("sub_event=install"));
		assertEquals(referrer, get(com.kochava.android.tracker.ReferralCapture.class, "referrer"));
		assertEquals(referrer, get(com.google.analytics.tracking.android.CampaignTrackingReceiver.class, "referrer"));
	}
}
