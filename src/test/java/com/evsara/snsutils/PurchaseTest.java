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

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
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
	private final ByteArrayOutputStream engine = new ByteArrayOutputStream();
	private PrintStream out;

	@Before
	public void captureOutput() {
		out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				out.write(b);
				synchronized (engine) {
					engine.write(b);
				}
			}
		}, true));
	}

	@After
	public void restore() {
		System.setOut(out);
		PlayStoreStandIn.setBillingSupported(true);
		PlayStoreStandIn.setNextPurchasePaid(false);
	}

	/** The engine lines printed since the mark. */
	private String engineSince(int mark) {
		synchronized (engine) {
			return engine.toString().substring(mark);
		}
	}

	private int mark() {
		synchronized (engine) {
			return engine.size();
		}
	}

	private static List<String> received() {
		synchronized (GameServer.class) {
			return new ArrayList<String>(GameServer.received);
		}
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("SNSGame", 0);
	}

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
		prefs().edit().putString("kGooglePendingOrders", known + ";;,;;" + unknown).commit();

		int mark = mark();
		AppRun.launch();
		String lines = engineSince(mark);
		assertTrue(lines, lines.contains("engine: callLuaPurchaseCallbackNative(\"" + unknown + "\")"));
		assertFalse(lines, lines.contains("callLuaPurchaseCallbackNative(\"" + known + "\")"));
		assertEquals(unknown, prefs().getString("kGooglePendingOrders", null));
	}

	@Test
	public void buyRunsTheFlowEndsUnpaidAndSendsTheCartPixel() throws Exception {
		AppRun.launch();
		int mark = mark();
		SNSGameHelper.getHelper().buyIAPItem("coin1");
		// the store's purchase screen is open: a second buy must wait
		SNSGameHelper.getHelper().buyIAPItem("coin1");
		assertEquals("Please retry in a few seconds.", ShadowToast.getTextOfLatestToast());
		AppRun.settle(1000);
		// the buyer cancels: nothing is credited, nothing is shown
		assertFalse(engineSince(mark).contains("callLuaPurchaseCallbackNative"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		boolean cart = false;
		for (String r : received()) {
			cart |= r.startsWith("rt.applovin.com/2.0/pix ") && r.contains("event=cart");
		}
		assertTrue(received().toString(), cart);
		// the store's answer came back through the activity's result: the flow has ended
		SNSGameHelper.getHelper().buyIAPItem("coin1");
		AppRun.settle(500);
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void withBillingUnavailableNothingIsQueriedAndBuyShowsIAPPurchaseDisabled() throws Exception {
		PlayStoreStandIn.setBillingSupported(false);
		prefs().edit().putString("kGooglePendingOrders", order("3.3", "coin1")).commit();
		AppRun.launch();
		assertFalse(engineSince(0).contains("callLuaPurchaseCallbackNative"));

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
		int mark = mark();
		PlayStoreStandIn.setNextPurchasePaid(true);
		// an item of its own: the refused purchase stays owned in the store
		SNSGameHelper.getHelper().buyIAPItem("gem2");
		AppRun.settle(1000);
		assertFalse(engineSince(mark).contains("callLuaPurchaseCallbackNative"));
		for (String r : received()) {
			assertFalse(r, r.contains("statPayment.php"));
		}
		// the store was paid and the purchase is left owned: the app neither consumed nor credited it
		assertTrue(PlayStoreStandIn.bind().getPurchases().getStringArrayList(PlayStoreStandIn.INAPP_PURCHASE_DATA_LIST)
				.toString().contains("\"productId\":\"gem2\""));
	}
}
