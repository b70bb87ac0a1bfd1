package com.evsara.snsutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.android.vending.billing.PlayStoreStandIn;
import com.evsara.apphelper.SNSGameHelper;
import com.evsara.googleiap.Purchase;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import selleren.RoyalCasino.AppRun;
import standin.server.GameServer;

/**
 * Google Play purchases through the store stand-in: set-up and inventory query at start, pending
 * orders, buyIAPItem from the engine (unpaid, billing unavailable, paid but refused by the
 * signature check with the empty key).
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/**
	 * The store settings are static, so each test's change is undone here before it can leak into
	 * the next test.
	 */
	@After
	public void restore() {
		PlayStoreStandIn.setBillingSupported(true);
		PlayStoreStandIn.setNextPurchasePaid(false);
	}

	private static SharedPreferences prefs() {
		// The preferences file that holds kGooglePendingOrders; mode 0 is MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences("SNSGame", 0);
	}

	/**
	 * An order serialised the way the pending list keeps it. The token follows from the id, e.g.
	 * "token.1.1".
	 */
	private static String order(String orderId, String sku) throws Exception {
		return new Purchase("{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku
				+ "\",\"purchaseToken\":\"token." + orderId + "\"}", "").dumpToString();
	}

	@Test
	public void startSetsUpBillingAndItsInventoryQueryReplaysOnlyUnknownPendingOrders() throws Exception {
		// a first run whose save records order 1.1 as delivered to the game
		AppRun.launch();
		SNSGameHelper.getHelper().setExtraInfo("iapList", new JSONArray("[{\"tid\":\"1.1\"}]"));
		SNSGameHelper.getHelper().saveGame();
		AppRun.settle(500);
		String known = order("1.1", "coin1"), unknown = order("2.2", "coin2");
		// Pending orders are joined with ";;,;;". Order 1.1 is in the save's iapList, so the start
		// must not replay it.
		prefs().edit().putString("kGooglePendingOrders", known + ";;,;;" + unknown).commit();

		AppRun.launch();
		String lines = AppRun.printed();
		assertTrue(lines, lines.contains("engine: callLuaPurchaseCallbackNative(\"" + unknown + "\")"));
		assertFalse(lines, lines.contains("callLuaPurchaseCallbackNative(\"" + known + "\")"));
		// The known order leaves the pending list; the replayed one stays.
		assertEquals(unknown, prefs().getString("kGooglePendingOrders", null));
	}

	@Test
	public void buyRunsTheFlowEndsUnpaidAndSendsTheCartPixel() throws Exception {
		AppRun.launch();
		AppRun.printed();
		SNSGameHelper.getHelper().buyIAPItem("coin1");
		// the store's purchase screen is open: a second buy must wait
		SNSGameHelper.getHelper().buyIAPItem("coin1");
		// A buy made while the purchase screen is open is refused with this toast.
		assertEquals("Please retry in a few seconds.", ShadowToast.getTextOfLatestToast());
		AppRun.settle(1000);
		// the buyer cancels: nothing is credited, nothing is shown
		assertFalse(AppRun.printed().contains("callLuaPurchaseCallbackNative"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		boolean cart = false;
		for (String r : AppRun.requests("rt.applovin.com/2.0/pix ")) {
			// One pixel request with event=cart is enough.
			cart |= r.contains("event=cart");
		}
		assertTrue(AppRun.requests("").toString(), cart);
		// the store's answer came back through the activity's result: the flow has ended
		SNSGameHelper.getHelper().buyIAPItem("coin1");
		AppRun.settle(500);
		// The only toast in this test is the refused second buy's, so the third buy, after the
		// flow ended, showed none.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void withBillingUnavailableNothingIsQueriedAndBuyShowsIAPPurchaseDisabled() throws Exception {
		// Set before launch, so the billing set-up at start already finds it unsupported.
		PlayStoreStandIn.setBillingSupported(false);
		// An order is pending, yet with billing unavailable it is never replayed.
		prefs().edit().putString("kGooglePendingOrders", order("3.3", "coin1")).commit();
		AppRun.launch();
		assertFalse(AppRun.printed().contains("callLuaPurchaseCallbackNative"));

		SNSGameHelper.getHelper().buyIAPItem("coin1");
		AppRun.settle(500);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("IAP Purchase Disabled", shadowOf(alert).getTitle().toString());
		assertEquals("Your account can't buy IAP items now, Please try again later.",
				shadowOf(alert).getMessage().toString());
	}

	@Test
	public void paidPurchaseIsRefusedByTheSignatureCheckAndNothingReachesTheEngine() throws Exception {
		AppRun.launch();
		AppRun.printed();
		// Only the next purchase is paid; restore resets this for later tests.
		PlayStoreStandIn.setNextPurchasePaid(true);
		// an item of its own: the refused purchase stays owned in the store
		SNSGameHelper.getHelper().buyIAPItem("gem2");
		AppRun.settle(1000);
		assertFalse(AppRun.printed().contains("callLuaPurchaseCallbackNative"));
		// The refused purchase sends no payment report either.
		for (String r : AppRun.requests("")) {
			assertFalse(r, r.contains("statPayment.php"));
		}
		// the store was paid and the purchase is left owned: the app neither consumed nor credited it
		assertTrue(PlayStoreStandIn.bind().getPurchases().getStringArrayList(PlayStoreStandIn.INAPP_PURCHASE_DATA_LIST)
				.toString().contains("\"productId\":\"gem2\""));
	}
}
