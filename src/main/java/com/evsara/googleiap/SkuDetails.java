package com.evsara.googleiap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store details of one item (sku), from the billing service's JSON.
 */
public class SkuDetails
{
	String mSku;
	String mPrice;

	public SkuDetails(String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		// Missing fields read as "", not null.
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getPrice()
	{
		return mPrice;
	}
}
