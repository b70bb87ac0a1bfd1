/*
 * Wraps an IabHelper as a lazily created singleton for Google in-app billing.
 * startGoogleBillingService must run first, because buyItem, handleActivityResult and getItemPrice
 * use mHelper without a null check. Setup success triggers an inventory query that consumes every
 * owned purchase. Each purchase is reported to the game, sent for verification and consumed. The
 * verification callbacks append the order to a persisted pending list under
 * "kGooglePendingOrders". processPendingOrder runs after each inventory query and each consume. It
 * replays pending orders that the game has not yet stored and drops the rest.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.evsara.googleiap.IabHelper;
import com.evsara.googleiap.IabResult;
import com.evsara.googleiap.Inventory;
import com.evsara.googleiap.Purchase;
import com.evsara.googleiap.SkuDetails;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SNSGoogleBillingHelper implements SNSPaymentSendListener
{
	/**
	 * Request code for launchPurchaseFlow; the activity's results must be forwarded to
	 * handleActivityResult for the purchase listener to fire.
	 */
	public static final int IAP_REQUEST = 12345435;
	
	/**
	 * Cleared by onDestroy, so the next getHelper call builds a fresh instance.
	 */
	private static SNSGoogleBillingHelper helper=null;
	private Activity mainActivity=null;
	private SNSConfigManager mgr=null;
	
	  // The helper object
    private IabHelper mHelper=null;
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener=null;
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener=null;
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener=null;
    
    private ArrayList<String>  mOrderIDList=null;
	
	
	
	public SNSGoogleBillingHelper ()
	{
		mgr=SNSConfigManager.getConfigManager();
	}
	
	public static SNSGoogleBillingHelper getHelper()
	{
		if(helper==null)
		{
			helper=new SNSGoogleBillingHelper();
		}
		return helper;
	}
	
    private void log(String message)
    {
    	String tag=SNSConfigManager.getConfigManager().getPackageID();
    	Log.d(tag, message);
    }
	
	/**
	 * Linear scan with exact string equality; for a stored list of "A" and "B", the ID "B" returns
	 * true and "b" returns false.
	 */
	public boolean isOrderExist(String orderID)
	{
		ArrayList<String> arr=SNSConfigManager.getConfigManager().getGameDataListener().getStoredTransactionIDList();
		boolean ok=false;
		if(arr!=null)
		{
			Iterator<String> iterator=arr.iterator();
			while(iterator.hasNext())
			{
				String orderStr=iterator.next();
				if(orderStr.compareTo(orderID)==0)
				{
					ok=true;
					break;
				}
			}
		}
		return ok;
	}
	
	public void startGoogleBillingService(Activity act)
	{
        mainActivity=act;
        String base64EncodedPublicKey=mgr.getGameDataListener().getGoogleLicenseKey();
        mHelper = new IabHelper(mainActivity, base64EncodedPublicKey);
        mHelper.enableDebugLogging(SNSConfigManager.DEBUG_MODE);

        mGotInventoryListener= new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result,
                                                 Inventory inventory) {        	
                log("Query inventory finished.");
                
                if (result.isFailure()) {
                    log("Failed to query inventory: " + result);
                }
                else
                {
                	log("Query inventory was successful.");
                        // Every owned purchase is consumed, and each consume completion runs
                        // processPendingOrder.
                        List<Purchase> items = inventory.getAllPurchases();
                        SNSConfigManager.getConfigManager().getGameDataListener();
                        
                        for(Purchase order: items)
                        {
                        	mHelper.consumeAsync(order, mConsumeFinishedListener);
                        }
                       
                    log("Initial inventory query finished; enabling main UI.");
                }
                
                // Runs whether or not the query succeeded.
                processPendingOrder();
            }
        };
      
        mPurchaseFinishedListener=new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result,Purchase purchase){
            	
                log("Purchase finished: " + result + ", purchase: "  + purchase);
                
                if (result.isFailure()) {
                	// item already owned
                	if (result.getResponse() == 7)
               	 	{
                	 	queryInventory();
               	 	}
                    return;
                }
                else
                {
                	log("Purchase successful.");
                    // The game is notified and verification is sent before consuming; consuming
                    // makes the SKU purchasable again.
                    startVerifyOrder(purchase);
                	mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
            }
        };
        
        
        mConsumeFinishedListener=new IabHelper.OnConsumeFinishedListener() {
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                log("Consumption finished. Purchase: " + purchase + ", result: " + result);
                if (result.isSuccess()) 
                {	
                    log("Consumption successful. Provisioning.");
                } 
                else 
                {
                    log("Error while consuming: " + result);
                }
                
                processPendingOrder();
            }
        };
        
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    log("Problem setting up in-app billing: " + result);
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                log("Setup successful. Querying inventory.");
                // If setup fails nothing else runs, so a later buyItem sees isSetupSuccess false
                // and shows the disabled dialog.
                queryInventory();
                
            }
        });
	}
	
	public void logTransactionToAnalytics(Purchase orderData)
	{
	}
	
	public void queryInventory()
	{
		if(mHelper==null)
		{
			return;
		}
		// Silently skipped while setup is unfinished or another async operation is running, so no
		// refresh happens then.
		if(mHelper.isSetupSuccess() && !mHelper.isAsyncInProgress())
		{
			SNSGameDataListener lsn=SNSConfigManager.getConfigManager().getGameDataListener();
			ArrayList<String> skuList=null;
			if(lsn!=null)
			{
				skuList=lsn.getIAPItemIDList();
			}
			if(skuList==null)
			{
				log("queryInventory:skuList is null");
			}
			else
			{
				log("queryInventory:skuList size:"+skuList.size());
			}
			mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
		}
	}
	
	public void buyItem(String productID)
	{
		
        if (!mHelper.isSetupSuccess()) 
        {
     	   // we can't make any queries.
     	   String cancelText=mgr.getLocalizedString("OK");
     	   String []btns={cancelText};
     	   mgr.showAlertDialog(mgr.getLocalizedString("IAP Purchase Disabled"),
     			   			   mgr.getLocalizedString("Your account can't buy IAP items now, Please try again later."), btns,null);
     	   return;
        }
        
		// The outcome arrives through handleActivityResult and then mPurchaseFinishedListener.
		mHelper.launchPurchaseFlow(mainActivity, productID, IAP_REQUEST, mPurchaseFinishedListener);
		
	}
	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
        log("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	public void onDestroy()
	{
		if (mHelper != null) 
		{
			mHelper.dispose();
            // Nulling the field makes later queryInventory calls return early.
            mHelper = null;
        }
		helper=null;
	}
	
	public String getItemPrice(String productID)
	{
		SkuDetails detail=mHelper.getSkuDetails(productID);
		return (detail==null ? null: detail.getPrice());
	}
	
	/**
	 * Appends the serialized order with the ";;,;;" separator. For a stored "A" and a new "B" the
	 * value becomes "A;;,;;B". A stored "" becomes ";;,;;B", whose empty first piece
	 * processPendingOrder skips.
	 */
	public void savePendingOrder(Purchase orderData)
	{
		String orderStr=orderData.dumpToString();
		SNSConfigManager mgr= SNSConfigManager.getConfigManager();
		String orderList=mgr.getNSDefaultValue("kGooglePendingOrders");
		if(orderList==null)
		{
			orderList=orderStr;
		}
		else
		{
			orderList=orderList+ ";;,;;" + orderStr;
		}
		mgr.setNSDefaultValue("kGooglePendingOrders",orderList);
	}
	
	public void processPendingOrder()
	{
		log("processPendingOrder");
		
		String orderList=mgr.getNSDefaultValue("kGooglePendingOrders");
		if(orderList==null || orderList.length()==0)
		{
			return;
		}
		
		String[] orders= orderList.split(";;,;;");
		SNSGameDataListener data=SNSConfigManager.getConfigManager().getGameDataListener();
		String leftOrders=null;
		for(int i=0;i<orders.length;++i)
		{
			if(orders[i].length()==0)
			{
				continue;
			}
			// Entries that fail to parse are not added to leftOrders, so they are dropped from the
			// saved list.
			Purchase order=Purchase.importFromString(orders[i]);
			if(order!=null)
			{
				
				order.getOrderId();
				boolean isExist=isOrderExist(order.getOrderId());
				// An order stays pending and is replayed to the game on every run until its ID
				// shows up in the stored transaction list.
				if(!isExist)
				{
					log("process order #"+ order.getOrderId());
					if(leftOrders==null)
					{
						leftOrders=orders[i];
					}
					else
					{
						leftOrders+=";;,;;" + orders[i];
					}
					data.onBuyIAPItem(order.getSku(), 0,orders[i]);
					logTransactionToAnalytics(order);
				}
				else
				{
					log("order #"+ order.getOrderId()+ " ok");
				}
			}
		}
		if(leftOrders==null)
		{
			leftOrders="";
		}
		// Written as "" rather than removed, which is why a later save can produce a leading
		// separator.
		mgr.setNSDefaultValue("kGooglePendingOrders",leftOrders);
		return;
	}
	
	/**
	 * The price comes from the game, and the game is told of the purchase before the verification
	 * request is sent with this object as its listener.
	 */
	public void startVerifyOrder(Purchase orderData)
	{
		SNSGameDataListener data=SNSConfigManager.getConfigManager().getGameDataListener();
		String orderInfo=orderData.dumpToString();
		int price=data.getIAPItemPriceInt(orderData.getSku());
		data.onBuyIAPItem(orderData.getSku(), 0, orderInfo);
		SNSPaymentSendRequest sndRequest=new SNSPaymentSendRequest(this,orderInfo);
		sndRequest.start(orderData.getSku(), orderData.getOrderId(), price);
	}
	
	@Override
	public void onVerifySuccess(boolean rc,String orderInfo) 
	{
		if(orderInfo!=null)
		{
			Purchase orderData=Purchase.importFromString(orderInfo);
			// A false rc does nothing; true saves the order as pending and notifies the game
			// again.
			if(rc)
			{
				savePendingOrder(orderData);
				SNSGameDataListener data=SNSConfigManager.getConfigManager().getGameDataListener();
				data.onBuyIAPItem(orderData.getSku(),0, orderInfo);
				logTransactionToAnalytics(orderData);
			}
		}
		
	}

	@Override
	public void onVerifyFailed(String orderInfo) 
	{
		if(orderInfo!=null)
		{
			Purchase orderData=Purchase.importFromString(orderInfo);
			SNSGameDataListener data=SNSConfigManager.getConfigManager().getGameDataListener();
			String googleBillingPrefix=data.getGameConfigParam(SNSGameDataListener.PARAMTYPE_GOOGLEBILLINGPREFIX);
			String orderID= orderData.getOrderId();
			// The prefix is the text before the first dot; for an order ID "ab.12" it is "ab". The
			// order is saved and granted only when that prefix matches the configured billing
			// prefix and the ID is not already stored.
			int index=orderID.indexOf(".");
			String odrPrefix= orderID.substring(0,index);
		
			if(!isOrderExist(orderData.getOrderId()) && odrPrefix.equals(googleBillingPrefix))
			{
				savePendingOrder(orderData);
				data.onBuyIAPItem(orderData.getSku(),0, orderInfo);
				logTransactionToAnalytics(orderData);
			}
		}	
		
	}	

}
