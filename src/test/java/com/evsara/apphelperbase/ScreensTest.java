/*
 * Drives the main activity's dialogs under Robolectric, starting each one the way the engine or
 * Android would start it. Each test launches the game through AppRun and calls the SNSGameHelper
 * entry the engine would call, or feeds a status reply into SNSConfigManager. It then lets queued
 * work run with AppRun.settle and inspects the newest dialog through the Robolectric shadows.
 * Results are read from three places: the dialog's widgets, the lines AppRun.printed collects
 * (engine calls such as addGameResourceNative), and the activities recorded as started on the
 * application. Calls to AppRun.printed whose result is unused clear earlier output, so a later
 * contains check sees only the lines of the action in between.
 */
package com.evsara.apphelperbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import selleren.RoyalCasino.AppRun;
import selleren.RoyalCasino.R;
import selleren.RoyalCasino.SlotsCasino;
import standin.server.GameServer;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.snsutils.SNSConfigManager;

/** The main activity's screens and dialogs, each started as the engine or Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/** The status reply's keys joined as SNSServerStatusRequest joins them, then the reload on return from background. */
	private static void statusReply(String json) throws Exception {
		// The JSON becomes the remote config before the activity cycles, so the reload in comeBack
		// reads these keys as if they had come from the server.
		SNSConfigManager.getConfigManager().setRemoteConfigInfo(new JSONObject(json));
		// Pause and stop come first, so the following comeBack is a return from background rather
		// than a fresh start.
		AppRun.controller.pause().stop();
		AppRun.comeBack(31000);
	}

	/**
	 * Casts without a check, so a missing id or a view that is not a TextView fails the test with
	 * an exception rather than returning empty text.
	 */
	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/**
	 * The tests compare this width with 5 to tell that the downloaded picture, not a placeholder,
	 * reached the ImageView.
	 */
	private static int bitmapWidth(ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth();
	}

	/**
	 * Decodes the asset afresh and compares it with Bitmap.sameAs, so a row passes only when its
	 * drawable has exactly that asset's size and pixels.
	 */
	private static boolean shows(ImageView v, String asset) throws Exception {
		InputStream in = RuntimeEnvironment.getApplication().getAssets().open(asset);
		Bitmap b = BitmapFactory.decodeStream(in);
		in.close();
		return ((BitmapDrawable) v.getDrawable()).getBitmap().sameAs(b);
	}

	/**
	 * Each call removes one entry from the shadow application's queue of started activities and
	 * returns null once the queue is empty; the prize-only case relies on that null.
	 */
	private static Intent nextStarted() {
		Application app = RuntimeEnvironment.getApplication();
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Every request AppRun recorded to the notice-report endpoint, joined into one string, so
	 * tests can look for a noticeID or actionType with contains.
	 */
	private static String noticeReports() {
		return AppRun.requests("game.example/api/noticeReport.php").toString();
	}

	@Test
	public void loadingDialogShowsItsHintAndHides() throws Exception {
		AppRun.launch();
		SNSGameHelper.getHelper().showLoadingDialog();
		// The dialog is shown through work posted to the main thread, so it only exists after
		// settle has run that work.
		AppRun.settle(100);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.loading_hint), text(d, R.id.dialog_tipTextView));
		SNSGameHelper.getHelper().hideLoadingDialog();
		AppRun.settle(100);
		// The same instance is checked after hiding; a new getLatestDialog call here could return
		// another dialog.
		assertFalse(d.isShowing());
	}

	@Test
	public void selectorsListWithImagesAndSendThePickToTheEngine() throws Exception {
		AppRun.launch();
		SNSGameHelper.getHelper().selectCountry();
		AppRun.settle(100);
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = (ListView) d.findViewById(R.id.vip_info_items);
		ListAdapter rows = list.getAdapter();
		// The country selector lists six rows.
		assertEquals(6, rows.getCount());
		// Stays -1 if no row is titled Japan, and the click below then fails on getView(-1).
		int jp = -1;
		for (int i = 0; i < rows.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for each position.
			View row = rows.getView(i, null, list);
			// each row shows the country's flag from the assets
			String id = ((TextView) row.findViewById(R.id.vip_info_items_ItemId)).getText().toString();
			// The row's id text picks the asset path: an id X is checked against Flags/X.png.
			assertTrue(id, shows((ImageView) row.findViewById(R.id.vip_info_items_ItemImage), "Flags/" + id + ".png"));
			if (((TextView) row.findViewById(R.id.vip_info_items_ItemTitle)).getText().toString().equals("Japan")) {
				jp = i;
			}
		}
		// Clears earlier output so the check after the click sees only the selection's engine
		// call.
		AppRun.printed();
		// performItemClick runs the list's item click listener with the Japan row's view, position
		// and id, as a tap would.
		list.performItemClick(rows.getView(jp, null, list), jp, rows.getItemId(jp));
		AppRun.settle(100);
		assertFalse(d.isShowing());
		// The engine gets the name, the code and the dialing prefix of the picked row as three
		// quoted strings.
		assertTrue(AppRun.printed().contains("engine: selectCountryNative(\"Japan\", \"JP\", \"81\")"));

		SNSGameHelper.getHelper().selectGender();
		AppRun.settle(100);
		d = ShadowDialog.getLatestDialog();
		list = (ListView) d.findViewById(R.id.vip_info_items);
		rows = list.getAdapter();
		// The gender selector lists three rows.
		assertEquals(3, rows.getCount());
		int female = -1;
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, list);
			String id = ((TextView) row.findViewById(R.id.vip_info_items_ItemId)).getText().toString();
			// Gender pictures sit at the asset root under the lowercased id, e.g. "Female" gives
			// "female.png".
			assertTrue(id, shows((ImageView) row.findViewById(R.id.vip_info_items_ItemImage), id.toLowerCase() + ".png"));
			if (id.equals("Female")) {
				female = i;
			}
		}
		list.performItemClick(rows.getView(female, null, list), female, rows.getItemId(female));
		AppRun.settle(100);
		// The earlier printed() call at the country check already took the older lines, so only
		// this selection's output is searched.
		assertTrue(AppRun.printed().contains("engine: selectGenderNative(\"Female\")"));
	}

	/**
	 * Shared fields of a text notice (type 3), left open so each use appends its id, popup flag,
	 * message, optional prize or link, and the closing brace.
	 */
	private static final String NOTICE = "{\"os\":1,\"startTime\":0,\"endTime\":4102444800,\"noticeVer\":1,\"type\":3,\"country\":\"GENERAL\",";

	@Test
	public void noticePopupBrowsesTheNoticesAndDoesTheirAction() throws Exception {
		SlotsCasino game = AppRun.launch();
		// a cross-promoted game that is installed
		ComponentName other = new ComponentName("com.example.othergame", "com.example.othergame.Main");
		// Registers the other game's activity with a MAIN/LAUNCHER filter, so the package manager
		// resolves a launch intent for that package and the cross-promotion counts it as
		// installed.
		shadowOf(game.getPackageManager()).addActivityIfNotPresent(other);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(game.getPackageManager()).addIntentFilterForActivity(other, launcher);
		// All three notices have popup 0, so none opens on its own after the reload. 41 carries a
		// gold prize, 42 a link, and 43 a URL scheme with prize condition "open".
		String notices = "{\"noticeInfo\":[" + NOTICE + "\"id\":41,\"popup\":0,\"message\":\"First notice\",\"prizeGold\":300},"
				+ NOTICE + "\"id\":42,\"popup\":0,\"message\":\"Second notice\",\"action\":\"http://mobile.example/news\"},"
				+ NOTICE + "\"id\":43,\"popup\":0,\"message\":\"Play our other game\",\"prizeGold\":1000,"
				+ "\"urlScheme\":\"com.example.othergame://\",\"prizeCond\":\"open\"}]}";
		statusReply(notices);
		SNSGameHelper helper = SNSGameHelper.getHelper();
		// After the reload, all three count as new.
		assertEquals(3, helper.getNewNoticeCount());
		AppRun.printed();

		helper.showNoticePopup();
		AppRun.settle(100);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("First notice", text(d, R.id.sns_promp_content));
		assertEquals(View.VISIBLE, d.findViewById(R.id.sns_promo_new).getVisibility());
		// Next and previous step through the notices in list order.
		d.findViewById(R.id.sns_promo_next).performClick();
		assertEquals("Second notice", text(d, R.id.sns_promp_content));
		d.findViewById(R.id.sns_promo_previous).performClick();
		assertEquals("First notice", text(d, R.id.sns_promp_content));
		// The new mark hides once a notice has been shown, and 41 and 42 have now both been shown:
		// 3 new minus 2 seen leaves 1.
		assertEquals(View.INVISIBLE, d.findViewById(R.id.sns_promo_new).getVisibility());
		assertEquals(1, helper.getNewNoticeCount());
		d.findViewById(R.id.sns_promo_close).performClick();
		AppRun.settle(500);
		assertFalse(d.isShowing());
		// Closing the popup grants no prize.
		assertFalse(AppRun.printed().contains("engine: addGameResourceNative"));

		// it reopens on the unread one; OK starts its cross-promo task: the other game opens, the prize waits
		helper.showNoticePopup();
		AppRun.settle(100);
		d = ShadowDialog.getLatestDialog();
		assertEquals("Play our other game", text(d, R.id.sns_promp_content));
		d.findViewById(R.id.sns_promo_ok).performClick();
		AppRun.settle(1000);
		Intent started = nextStarted();
		assertEquals(other, started.getComponent());
		assertEquals("crossPromo", started.getStringExtra("type"));
		// The notice id travels as a string extra, "43", not as an int.
		assertEquals("43", started.getStringExtra("noticeID"));
		// The launch alone does not pay the 1000 gold; with prizeCond "open" the prize is not
		// granted on this OK.
		assertFalse(AppRun.printed().contains("engine: addGameResourceNative"));

		// OK grants the shown notice's prize, reports it and drops it from the list
		helper.showNoticePopup();
		AppRun.settle(100);
		d = ShadowDialog.getLatestDialog();
		assertEquals("First notice", text(d, R.id.sns_promp_content));
		d.findViewById(R.id.sns_promo_ok).performClick();
		AppRun.settle(1000);
		assertFalse(d.isShowing());
		assertTrue(AppRun.printed().contains("engine: addGameResourceNative(1, 300)"));
		// The grant is reported with the notice's id.
		assertTrue(noticeReports().contains("noticeID=41"));
		// A notice with only a prize starts no activity.
		assertNull(nextStarted());

		// the last one opens its link
		helper.showNoticePopup();
		AppRun.settle(100);
		d = ShadowDialog.getLatestDialog();
		assertEquals("Second notice", text(d, R.id.sns_promp_content));
		d.findViewById(R.id.sns_promo_ok).performClick();
		AppRun.settle(1000);
		Intent view = nextStarted();
		// The link opens as an ACTION_VIEW intent on the notice's action URL, and that use is
		// reported too.
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://mobile.example/news", view.getDataString());
		assertTrue(noticeReports().contains("noticeID=42"));

		// the next status reply names the same notices: the ones seen are not offered again
		int unread = helper.getNewNoticeCount();
		statusReply(notices);
		// Feeding the same reply again does not raise the count, so notices are matched by
		// identity, not re-added as new.
		assertEquals(unread, helper.getNewNoticeCount());
	}

	@Test
	public void imageNoticesFromTheStatusReplyShowTheirPictures() throws Exception {
		AppRun.launch();
		// a status reply names two image notices; their pictures download at the next start
		String image = "{\"os\":1,\"startTime\":0,\"endTime\":4102444800,\"noticeVer\":1,\"type\":4,\"country\":\"GENERAL\",\"picVer\":1,\"picExt\":\"png\",";
		// Set directly, without cycling the activity, so the next launch is what starts the
		// downloads.
		SNSConfigManager.getConfigManager().setRemoteConfigInfo(new JSONObject("{\"noticeInfo\":[" + image
				+ "\"id\":62,\"popup\":0,\"message\":\"Picture news\"}," + image + "\"id\":61,\"popup\":1,\"action\":\"http://mobile.example/sale\"}]}"));
		AppRun.launch();
		// An empty reply replaces the remote config before the reload, so only the notices already
		// stored are shown.
		statusReply("{}");
		// The long settle lets the picture downloads and the pop-up that waits for them finish.
		AppRun.settle(10000);
		// the pop-up window shows the picture; tapping it opens the notice's link
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(5, bitmapWidth((ImageView) d.findViewById(R.id.popup_pic)));
		// Showing the pop-up of notice 61 is reported to the server.
		assertTrue(noticeReports().contains("noticeID=61"));
		d.findViewById(R.id.popup_pic).performClick();
		// Tapping the picture dismisses the window before opening the link.
		assertFalse(d.isShowing());
		assertEquals("http://mobile.example/sale", nextStarted().getDataString());
		// the other one waits in the notice list, with its picture
		SNSGameHelper.getHelper().showNoticePopup();
		AppRun.settle(100);
		d = ShadowDialog.getLatestDialog();
		assertEquals("Picture news", text(d, R.id.sns_promp_content));
		assertEquals(5, bitmapWidth((ImageView) d.findViewById(R.id.sns_promo_imgcontent)));
	}

	@Test
	public void specialIapPopupShowsTheOfferAndBuysIt() throws Exception {
		AppRun.launch();
		// the offer's picture came with the item list's downloads
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		// Precondition: the offer's picture must already be on disk under the item image path
		// named by imageName.
		assertTrue(new File(mgr.getItemImagePath(), "offer@2x.png").exists());
		// The offer is stored as a JSON string inside the config, not as a nested object;
		// iapAndroid names the item to buy and imageName the picture.
		mgr.setRemoteConfigInfo(new JSONObject().put("kSpecialIAPOffer", "{\"iapAndroid\":\"coin2\",\"bonusRate\":0.5,"
				+ "\"delay\":24,\"start\":\"2020-01-01\",\"end\":\"2099-12-31 23:59\",\"imageName\":\"offer\"}"));
		SNSGameHelper.getHelper().showRandomPopupOffer();
		// Waits 1.5 s of real time before running the main thread's queued work, so the offer is
		// ready when settle runs.
		Thread.sleep(1500);
		AppRun.settle(500);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(5, bitmapWidth((ImageView) d.findViewById(R.id.popup_pic)));
		d.findViewById(R.id.popup_close).performClick();
		AppRun.settle(500);
		assertFalse(d.isShowing());
		// Closing the offer does not record an item to buy.
		assertNull(mgr.getNSDefaultValue("kSpecialIapItem"));

		// shown once per delay (24 h): a second ask shows nothing
		SNSGameHelper.getHelper().showRandomPopupOffer();
		Thread.sleep(1500);
		AppRun.settle(500);
		// The same dialog object is still the latest, so no new dialog was created within the
		// delay.
		assertTrue(d == ShadowDialog.getLatestDialog());

		// a day later it shows again; tapping the picture buys its item through Google Play
		mgr.addCurrentTime(25 * 3600);
		SNSGameHelper.getHelper().showRandomPopupOffer();
		Thread.sleep(1500);
		AppRun.settle(500);
		d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.popup_pic).performClick();
		AppRun.settle(1000);
		assertFalse(d.isShowing());
		// The tapped offer records its iapAndroid item, and the purchase start reaches the server
		// as a cart event.
		assertEquals("coin2", mgr.getNSDefaultValue("kSpecialIapItem"));
		assertTrue(GameServer.received.toString().contains("event=cart"));
	}

	/**
	 * Fails the test at once if the newest alert is not showing or has another title; otherwise
	 * returns it for button presses.
	 */
	private static AlertDialog alert(String title) {
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(a.isShowing());
		assertEquals(title, shadowOf(a).getTitle().toString());
		return a;
	}

	@Test
	public void prizeFromTheStatusReplyIsGrantedOnOk() throws Exception {
		AppRun.launch();
		// A gmPrize in the status reply opens an alert with its hint; OK grants the coin amount
		// through the engine.
		statusReply("{\"gmPrize\":{\"coin\":777,\"hint\":\"A gift from the developers\"}}");
		AlertDialog a = alert("You Receive A Bonus");
		assertEquals("A gift from the developers", shadowOf(a).getMessage().toString());
		AppRun.printed();
		a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle(100);
		assertTrue(AppRun.printed().contains("engine: addGameResourceNative(1, 777)"));
	}

	@Test
	public void textNoticeFromTheStatusReplyGrantsItsPrizeAndOpensItsLink() throws Exception {
		AppRun.launch();
		statusReply("{\"noticeInfo\":[" + NOTICE + "\"id\":51,\"popup\":1,\"message\":\"Double coins today\","
				+ "\"prizeGold\":200,\"action\":\"http://mobile.example/promo\"}]}");
		AlertDialog a = alert("System Notice");
		assertEquals("Double coins today", shadowOf(a).getMessage().toString());
		// Showing the notice is reported with actionType=1 before any button; OK later adds
		// actionType=2.
		assertTrue(noticeReports().contains("actionType=1"));
		AppRun.printed();
		a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle(1000);
		// OK both grants the 200 gold and opens the notice's link.
		assertTrue(AppRun.printed().contains("engine: addGameResourceNative(1, 200)"));
		assertEquals("http://mobile.example/promo", nextStarted().getDataString());
		assertTrue(noticeReports().contains("actionType=2"));
	}

	@Test
	public void ratingHintRateNowOpensTheStorePage() throws Exception {
		AppRun.launch();
		SNSGameHelper.getHelper().showRatingHint();
		AppRun.settle(100);
		AlertDialog a = alert("Are you enjoying this game?");
		a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle(100);
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The store page URL is built from the app's package name.
		assertEquals("https://play.google.com/store/apps/details?id=selleren.RoyalCasino", view.getDataString());
	}

	@Test
	public void dailyBonusShowsOncePerDayAndOkAddsTheCoins() throws Exception {
		AppRun.launch();
		SNSGameHelper helper = SNSGameHelper.getHelper();
		// The first check of the day returns true and shows the bonus alert.
		assertTrue(helper.checkDailyBonus());
		AppRun.settle(100);
		AlertDialog a = alert("System Message");
		assertTrue(shadowOf(a).getMessage().toString().contains("giving you 500 bonus coins"));
		AppRun.printed();
		a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle(100);
		assertTrue(AppRun.printed().contains("engine: addGameResourceNative(1, 500)"));
		// After the bonus is taken, a second check on the same day returns false.
		assertFalse(helper.checkDailyBonus());
	}

	@Test
	public void splashShowsItsLayoutAndOptionsMenu() throws Exception {
		AppRun.launch();
		// AppRun.describe returns a text dump of the splash view tree, also used as the assert
		// message.
		String shown = AppRun.describe(AppRun.splash);
		assertTrue(shown, shown.contains("ImageView"));
		assertTrue(shown, shown.contains("TextView \"" + AppRun.splash.getString(R.string.app_name) + "\""));
		// RoboMenu lets onCreateOptionsMenu inflate its items without a real menu; returning true
		// means the menu is shown.
		RoboMenu menu = new RoboMenu(AppRun.splash);
		assertTrue(AppRun.splash.onCreateOptionsMenu(menu));
		assertEquals(AppRun.splash.getString(R.string.menu_settings), menu.findItem(R.id.menu_settings).getTitle().toString());
		// The back key (onKeyDown KEYCODE_BACK) kills the process and calls System.exit(0): followed in the code, not run.
	}
}
