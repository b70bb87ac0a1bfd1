/*
 * startSetup binds the billing service and, on the main thread, sets the setup flag from its
 * billing-supported answer; queryInventoryAsync, launchPurchaseFlow and consumeAsync throw
 * IllegalStateException until that flag is true, so setup must finish first. The inventory query
 * and the purchase flow share one busy flag, and starting either while one is running throws. A
 * purchase's outcome arrives through the activity's onActivityResult, which must be passed to
 * handleActivityResult; only the request code of the last launch is taken. dispose clears the
 * service, the setup flag and any pending purchase listener.
 */
package com.evsara.googleiap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.PlayStoreStandIn;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play Store's billing service for in-app purchases: setup, inventory query, purchase flow and
 * consumption. Every purchase's signature is checked with the base64 (X.509) RSA public key given to the
 * constructor (SHA1withRSA over the purchase JSON); a purchase that fails the check is neither reported nor
 * listed. The service answers are handled on the main thread; listeners are called there.
 */
public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	/**
	 * The helper's own codes: -1002 when purchase or item JSON cannot be parsed, -1003 when a
	 * purchase signature does not verify.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;

	private static final String TAG = "IabHelper";

	private String mSignatureBase64;
	private PlayStoreStandIn mService = null;
	private boolean mSetupSuccess = false;
	/**
	 * Set by flagStartAsync and cleared by flagEndAsync; consumeAsync does not use it.
	 */
	private boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";
	private boolean mDebugLog = false;
	/**
	 * Posted work runs on the main thread; posted from the main thread, it runs only after the
	 * calling method returns.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Replaced only by a successful inventory query, so a failed query leaves the previous one in
	 * place.
	 */
	private Inventory mInventory = null;
	private int mRequestCode;
	/**
	 * Non-null only while a launched purchase waits for its activity result.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public interface OnIabSetupFinishedListener
	{
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey)
	{
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		mService = PlayStoreStandIn.bind();
		// Posted work uses this captured service, so a dispose after posting does not affect it.
		final PlayStoreStandIn service = mService;
		mHandler.post(new Runnable() {
			public void run() {
				int response = service.isBillingSupported();
				// Any answer other than 0 leaves the helper not set up, and the listener still
				// gets that response code.
				mSetupSuccess = (response == BILLING_RESPONSE_RESULT_OK);
				listener.onIabSetupFinished(mSetupSuccess ? new IabResult(response, "Setup successful.")
						: new IabResult(response, "Error checking for billing v3 support."));
			}
		});
	}

	public boolean isSetupSuccess()
	{
		return mSetupSuccess;
	}

	public boolean isAsyncInProgress()
	{
		return mAsyncInProgress;
	}

	public void dispose()
	{
		// After this, operations throw until startSetup is called again, and a pending purchase
		// result is ignored because its listener is gone.
		mSetupSuccess = false;
		mService = null;
		mPurchaseListener = null;
	}

	public SkuDetails getSkuDetails(String sku)
	{
		// Null before the first successful query or for a sku whose details were not requested.
		return mInventory == null ? null : mInventory.getSkuDetails(sku);
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener)
	{
		// The setup check comes before the busy flag, so a helper that is not set up throws
		// without being marked busy.
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		final PlayStoreStandIn service = mService;
		mHandler.post(new Runnable() {
			public void run() {
				Inventory inv = new Inventory();
				IabResult result = queryPurchases(service, inv);
				// Details are queried only when the owned-items query succeeded and a non-empty
				// sku list was asked for; otherwise the inventory holds only purchases.
				if (result.isSuccess() && querySkuDetails && moreSkus != null && !moreSkus.isEmpty())
				{
					result = querySkuDetails(service, inv, moreSkus);
				}
				if (result.isSuccess())
				{
					mInventory = inv;
				}
				// The busy flag is cleared before the listener runs, so the listener may start the
				// next operation; on failure it still receives the possibly partly filled
				// inventory.
				flagEndAsync();
				listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
	{
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		logDebug("Constructing buy intent for " + sku);
		int response = mService.startPurchase(act, requestCode, sku);
		// A refused start ends the busy state and reports at once with no purchase.
		if (response != BILLING_RESPONSE_RESULT_OK)
		{
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
			return;
		}
		// the purchase screen's outcome comes back as the activity's result, to handleActivityResult
		mRequestCode = requestCode;
		mPurchaseListener = listener;
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// False for another request code or when no purchase is pending, so the caller can handle
		// that result itself.
		if (requestCode != mRequestCode || mPurchaseListener == null)
		{
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Clearing the listener and the busy flag before any report makes each launch report at
		// most once.
		mPurchaseListener = null;
		flagEndAsync();

		// A missing Intent or missing response code counts as error 6.
		int response = (data == null ? BILLING_RESPONSE_RESULT_ERROR
				: data.getIntExtra(PlayStoreStandIn.RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR));
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK)
		{
			// Example: the activity returns RESULT_CANCELED with response 0, which is reported as
			// 1 (user canceled); a non-zero response is reported unchanged.
			if (response == BILLING_RESPONSE_RESULT_OK)
			{
				response = BILLING_RESPONSE_RESULT_USER_CANCELED;
			}
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed"), null);
			return true;
		}

		String purchaseData = data.getStringExtra(PlayStoreStandIn.INAPP_PURCHASE_DATA);
		String signature = data.getStringExtra(PlayStoreStandIn.INAPP_DATA_SIGNATURE);
		// The signature is checked before the JSON is parsed, so an unverified purchase is never
		// built.
		if (!verifyPurchase(mSignatureBase64, purchaseData, signature))
		{
			Log.e(TAG, "Purchase signature verification FAILED: " + purchaseData);
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null);
			return true;
		}
		Purchase purchase;
		try
		{
			purchase = new Purchase(purchaseData, signature);
		}
		catch (JSONException e)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			return true;
		}
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		checkSetupDone("consume");
		final PlayStoreStandIn service = mService;
		mHandler.post(new Runnable() {
			public void run() {
				// The token comes from the purchase JSON's purchaseToken field.
				int response = service.consumePurchase(purchase.mToken);
				listener.onConsumeFinished(purchase, new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
						? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku()));
			}
		});
	}

	private IabResult queryPurchases(PlayStoreStandIn service, Inventory inv)
	{
		Bundle owned = service.getPurchases();
		int response = owned.getInt(PlayStoreStandIn.RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK)
		{
			return new IabResult(response, "Error refreshing inventory (querying owned items).");
		}
		ArrayList<String> dataList = owned.getStringArrayList(PlayStoreStandIn.INAPP_PURCHASE_DATA_LIST);
		ArrayList<String> signatureList = owned.getStringArrayList(PlayStoreStandIn.INAPP_DATA_SIGNATURE_LIST);
		// The data and signature lists are read pairwise by index; a purchase that fails
		// verification is skipped, but one that fails to parse ends the whole query with -1002,
		// leaving earlier entries in inv.
		for (int i = 0; i < dataList.size(); ++i)
		{
			if (!verifyPurchase(mSignatureBase64, dataList.get(i), signatureList.get(i)))
			{
				Log.e(TAG, "Purchase signature verification FAILED, not adding item: " + dataList.get(i));
				continue;
			}
			try
			{
				Purchase p = new Purchase(dataList.get(i), signatureList.get(i));
				// Keyed by sku, so a later purchase of the same sku replaces the earlier one.
				inv.mPurchaseMap.put(p.getSku(), p);
			}
			catch (JSONException e)
			{
				return new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	private IabResult querySkuDetails(PlayStoreStandIn service, Inventory inv, List<String> skus)
	{
		Bundle details = service.getSkuDetails(new ArrayList<String>(skus));
		int response = details.getInt(PlayStoreStandIn.RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK)
		{
			return new IabResult(response, "Error refreshing inventory (querying prices of items).");
		}
		try
		{
			for (String json : details.getStringArrayList(PlayStoreStandIn.DETAILS_LIST))
			{
				SkuDetails d = new SkuDetails(json);
				// Keyed by productId; that is the sku getSkuDetails looks up.
				inv.mSkuMap.put(d.mSku, d);
			}
		}
		catch (JSONException e)
		{
			return new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse item details.");
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * True only if signature (base64) is a valid SHA1withRSA signature of signedData under base64PublicKey
	 * (base64 X.509 RSA public key). Refuses when the key, the data or the signature is missing or unusable.
	 */
	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
	{
		if (base64PublicKey == null || base64PublicKey.length() == 0 || signedData == null
				|| signature == null || signature.length() == 0)
		{
			return false;
		}
		try
		{
			// A bad Base64 text or key lands in the catch below and gives false.
			byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			Log.e(TAG, "Purchase signature check failed: " + e);
			return false;
		}
	}

	private void checkSetupDone(String operation)
	{
		if (!mSetupSuccess)
		{
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	/**
	 * The exception names the operation already running, so a clash shows which call still holds
	 * the flag.
	 */
	private void flagStartAsync(String operation)
	{
		if (mAsyncInProgress)
		{
			throw new IllegalStateException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	private void flagEndAsync()
	{
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	private void logDebug(String msg)
	{
		if (mDebugLog)
		{
			Log.d(TAG, msg);
		}
	}
}
