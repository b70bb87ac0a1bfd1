/*
 * Stand-in for the Play Store app's in-app billing service (the service an app binds to, answering
 * isBillingSupported / getSkuDetails / getBuyIntent / getPurchases / consumePurchase), so that the app's
 * IabHelper runs without the Play Store. bind() stands in for binding to that service. startPurchase stands
 * in for the buy intent and the Play purchase screen the app would start with it: its outcome comes back,
 * as the real one does, as the activity's onActivityResult (posted to the main thread).
 * It answers unpaid: the buyer cancels (RESULT_USER_CANCELED) unless a test's own call to
 * setNextPurchasePaid(true) makes the next purchase paid (reset after that purchase). It holds no Play
 * signing key, so a paid purchase carries an empty signature. It has no product catalogue, so getSkuDetails
 * answers no details. setBillingSupported(false) (a test hook) makes billing unavailable.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class PlayStoreStandIn
{
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String DETAILS_LIST = "DETAILS_LIST";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

	private static PlayStoreStandIn service = null;
	private static boolean billingSupported = true;
	private static boolean nextPurchasePaid = false;

	// owned (paid, not yet consumed) purchases by purchase token: JSON and sku
	private LinkedHashMap<String,String> ownedJson = new LinkedHashMap<String,String>();
	private LinkedHashMap<String,String> ownedSku = new LinkedHashMap<String,String>();
	private int orderCount = 0;

	public static PlayStoreStandIn bind()
	{
		if (service == null)
		{
			service = new PlayStoreStandIn();
		}
		return service;
	}

	public static void setBillingSupported(boolean supported)
	{
		billingSupported = supported;
	}

	public static void setNextPurchasePaid(boolean paid)
	{
		nextPurchasePaid = paid;
	}

	public int isBillingSupported()
	{
		return billingSupported ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	public Bundle getSkuDetails(ArrayList<String> skus)
	{
		Bundle b = new Bundle();
		b.putInt(RESPONSE_CODE, RESULT_OK);
		b.putStringArrayList(DETAILS_LIST, new ArrayList<String>());
		return b;
	}

	public Bundle getPurchases()
	{
		ArrayList<String> signatures = new ArrayList<String>();
		for (int i = 0; i < ownedJson.size(); ++i)
		{
			signatures.add("");
		}
		Bundle b = new Bundle();
		b.putInt(RESPONSE_CODE, RESULT_OK);
		b.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<String>(ownedJson.values()));
		b.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
		return b;
	}

	public int consumePurchase(String purchaseToken)
	{
		if (ownedJson.remove(purchaseToken) == null)
		{
			return RESULT_ITEM_NOT_OWNED;
		}
		ownedSku.remove(purchaseToken);
		return RESULT_OK;
	}

	/** Answers whether the purchase screen opens; if it does, the screen's result reaches act.onActivityResult. */
	public int startPurchase(final Activity act, final int requestCode, String sku)
	{
		if (!billingSupported)
		{
			return RESULT_BILLING_UNAVAILABLE;
		}
		if (ownedSku.containsValue(sku))
		{
			return RESULT_ITEM_ALREADY_OWNED;
		}
		final Intent data = new Intent();
		final int resultCode;
		if (nextPurchasePaid)
		{
			nextPurchasePaid = false;
			orderCount++;
			String orderId = System.currentTimeMillis() + "." + orderCount;
			LinkedHashMap<String,Object> p = new LinkedHashMap<String,Object>();
			p.put("orderId", orderId);
			p.put("packageName", act.getPackageName());
			p.put("productId", sku);
			p.put("purchaseTime", System.currentTimeMillis());
			p.put("purchaseState", 0);
			p.put("purchaseToken", "token." + orderId);
			String json = new JSONObject(p).toString();
			ownedJson.put("token." + orderId, json);
			ownedSku.put("token." + orderId, sku);
			data.putExtra(RESPONSE_CODE, RESULT_OK);
			data.putExtra(INAPP_PURCHASE_DATA, json);
			data.putExtra(INAPP_DATA_SIGNATURE, "");
			resultCode = Activity.RESULT_OK;
		}
		else
		{
			data.putExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
			resultCode = Activity.RESULT_CANCELED;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try
				{
					Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					m.setAccessible(true);
					m.invoke(act, requestCode, resultCode, data);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		});
		return RESULT_OK;
	}
}
