/*
 * Tests IabHelper's purchase-signature check and its purchase flow under Robolectric. setUp makes
 * a fresh RSA pair for each test and signs the fixed purchase JSON with SHA1withRSA.
 * verifyPurchase is then given the matching key, another key, a malformed key, altered data or a
 * blank signature. The flow tests build a BuyActivity whose onActivityResult feeds the helper, run
 * setup, launch a purchase, then idle the main looper or hand in a result intent. The purchase
 * listener stores result and purchase in fields the asserts read.
 */
package com.evsara.googleiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.PlayStoreStandIn;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest
{
	/**
	 * The signature is computed over exactly these bytes, so any change to the text must fail the
	 * check.
	 */
	private static final String JSON = "{\"orderId\":\"123.456\",\"productId\":\"coin_pack\",\"purchaseToken\":\"tok-1\"}";

	private KeyPair keys;
	private String signature;
	/**
	 * Written only by the purchase listener; null until the flow reports back.
	 */
	private IabResult lastResult;
	private Purchase lastPurchase;

	/** Forwards its activity result to the helper, as the app's activity chain does. */
	public static class BuyActivity extends Activity
	{
		/**
		 * Set by setUpHelper before any purchase, since onActivityResult dereferences it.
		 */
		IabHelper helper;

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			helper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Before
	public void setUp() throws Exception
	{
		// a key pair of this test only, to check the rule of the signature check
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		// Generating 2048-bit keys for every test is slow, but it keeps each test's signature
		// independent of the others.
		gen.initialize(2048);
		keys = gen.generateKeyPair();
		signature = sign(keys, JSON);
	}

	private static String sign(KeyPair kp, String data) throws Exception
	{
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(kp.getPrivate());
		s.update(data.getBytes("UTF-8"));
		// NO_WRAP gives a single Base64 line with no newline, the form the helper is checked with.
		return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
	}

	private static String publicKey(KeyPair kp)
	{
		// getEncoded gives the X.509 form of the RSA public key, Base64-encoded on one line as the
		// helper expects.
		return Base64.encodeToString(kp.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	@Test
	public void checkRefusesEmptyKey()
	{
		assertFalse(IabHelper.verifyPurchase("", JSON, signature));
		assertFalse(IabHelper.verifyPurchase(null, JSON, signature));
	}

	@Test
	public void checkRefusesWrongKey() throws Exception
	{
		// A second pair with default size; its public key cannot verify a signature made with
		// keys.
		KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		assertFalse(IabHelper.verifyPurchase(publicKey(other), JSON, signature));
		assertFalse(IabHelper.verifyPurchase("not a key", JSON, signature));
	}

	@Test
	public void checkAcceptsMatchingKeyOnlyForSignedData()
	{
		assertTrue(IabHelper.verifyPurchase(publicKey(keys), JSON, signature));
		// Changing only the SKU in the data while keeping the old signature must fail.
		assertFalse(IabHelper.verifyPurchase(publicKey(keys), JSON.replace("coin_pack", "gem_pack"), signature));
		assertFalse(IabHelper.verifyPurchase(publicKey(keys), JSON, ""));
	}

	@Test
	public void purchaseJsonIsParsedAndDumped() throws Exception
	{
		Purchase p = new Purchase(JSON, signature);
		assertEquals("123.456", p.getOrderId());
		assertEquals("coin_pack", p.getSku());
		assertEquals("tok-1", p.mToken);
		// A dump and import round trip keeps the original JSON and signature unchanged; a string
		// that is not a dump gives null.
		Purchase back = Purchase.importFromString(p.dumpToString());
		assertEquals(JSON, back.mOriginalJson);
		assertEquals(signature, back.mSignature);
		assertNull(Purchase.importFromString("not a dump"));
	}

	private IabHelper setUpHelper(BuyActivity act, String key)
	{
		IabHelper helper = new IabHelper(act, key);
		act.helper = helper;
		// The listener is empty; success is read from isSetupSuccess once the looper has run the
		// setup callbacks.
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
			}
		});
		// Runs the queued service connection and setup work on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(helper.isSetupSuccess());
		return helper;
	}

	private void buy(IabHelper helper, Activity act, String sku)
	{
		// The request code 12345435 must match the one handed to handleActivityResult, or the
		// result is not taken as this purchase's.
		helper.launchPurchaseFlow(act, sku, 12345435, new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase info) {
				lastResult = result;
				lastPurchase = info;
			}
		});
	}

	@Test
	public void userCanceledPurchaseIsAFailure()
	{
		BuyActivity act = Robolectric.buildActivity(BuyActivity.class).setup().get();
		IabHelper helper = setUpHelper(act, "");
		buy(helper, act, "coin_pack");
		// The flow counts as busy until the result comes back.
		assertTrue(helper.isAsyncInProgress());
		// Idling delivers the reply, here a user cancel, through the BuyActivity's result.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lastResult.isFailure());
		assertEquals(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED, lastResult.getResponse());
		assertNull(lastPurchase);
		assertFalse(helper.isAsyncInProgress());
	}

	@Test
	public void paidPurchaseIsRefusedWithTheEmptyKey()
	{
		BuyActivity act = Robolectric.buildActivity(BuyActivity.class).setup().get();
		IabHelper helper = setUpHelper(act, "");
		// The next purchase comes back as paid. With the helper built on "", that signed result is
		// refused as a verification failure and no purchase is passed on.
		PlayStoreStandIn.setNextPurchasePaid(true);
		buy(helper, act, "paid_with_empty_key");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, lastResult.getResponse());
		assertNull(lastPurchase);
	}

	@Test
	public void activityResultSignedWithTheGivenKeyIsDelivered()
	{
		BuyActivity act = Robolectric.buildActivity(BuyActivity.class).setup().get();
		IabHelper helper = setUpHelper(act, publicKey(keys));
		buy(helper, act, "coin_pack");
		Intent data = new Intent();
		// Response code 0 is the billing API's OK; data and signature are the ones setUp made.
		data.putExtra(PlayStoreStandIn.RESPONSE_CODE, 0);
		data.putExtra(PlayStoreStandIn.INAPP_PURCHASE_DATA, JSON);
		data.putExtra(PlayStoreStandIn.INAPP_DATA_SIGNATURE, signature);
		// True means the helper claimed this request code and result; the listener has already run
		// when it returns.
		assertTrue(helper.handleActivityResult(12345435, Activity.RESULT_OK, data));
		assertTrue(lastResult.isSuccess());
		assertEquals("123.456", lastPurchase.getOrderId());
	}
}
