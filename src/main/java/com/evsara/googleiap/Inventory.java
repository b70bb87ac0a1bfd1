package com.evsara.googleiap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * What an inventory query found: the owned purchases whose signature checked out, and item details.
 */
public class Inventory
{
	/**
	 * Linked, so getAllPurchases keeps the order in which purchases were added. There is one entry
	 * per sku.
	 */
	LinkedHashMap<String,Purchase> mPurchaseMap = new LinkedHashMap<String,Purchase>();
	HashMap<String,SkuDetails> mSkuMap = new HashMap<String,SkuDetails>();

	public List<Purchase> getAllPurchases()
	{
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}

	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuMap.get(sku);
	}
}
