package com.evsara.googleiap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase: the purchase JSON the billing service gives, with its signature.
 */
public class Purchase
{
	String mOrderId;
	String mSku;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		// The JSON is kept as given, because the signature covers exactly that text.
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// Missing fields become "", not null.
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
	}

	public String getOrderId()
	{
		return mOrderId;
	}

	public String getSku()
	{
		return mSku;
	}

	/** The purchase JSON and its signature in one string, read back by importFromString. */
	public String dumpToString()
	{
		JSONObject o = new JSONObject();
		try
		{
			o.put("originalJson", mOriginalJson);
			o.put("signature", mSignature);
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
		return o.toString();
	}

	/** Reads a string made by dumpToString; null if it is not one. */
	public static Purchase importFromString(String dump)
	{
		try
		{
			JSONObject o = new JSONObject(dump);
			// originalJson is required and its absence gives null. A missing signature becomes "".
			return new Purchase(o.getString("originalJson"), o.optString("signature"));
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	public String toString()
	{
		return "PurchaseInfo:" + mOriginalJson;
	}
}
