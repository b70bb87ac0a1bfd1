/*
 * Wraps an AmazonInsights instance in a shared helper for session tracking and purchase analytics.
 * initSession must run first: it picks the app and private keys from SNSConfigManager by the
 * current platform, builds the instance and sets a flag. onPause, onResume and
 * recordPurchaseEvents check that flag and do nothing until it is set, so calls made before
 * initialization are dropped.
 */
package com.evsara.snsutils;

import android.content.Context;

import com.amazon.insights.AmazonInsights;
import com.amazon.insights.Event;
import com.amazon.insights.EventClient;
import com.amazon.insights.InsightsCredentials;
import com.amazon.insights.monetization.AmazonMonetizationEventBuilder;
import com.amazon.insights.monetization.GooglePlayMonetizationEventBuilder;

public class SNSAmazonInsightsHelper {
	String appKey,privateKey;
	AmazonInsights insightsInstance = null;
	/**
	 * Holds the single helper handed out by getHelper, created on the first request.
	 */
	static SNSAmazonInsightsHelper helper = null;
	
	private boolean initsession = false;
	
	public static SNSAmazonInsightsHelper getHelper(){
		if(helper == null){
			helper = new SNSAmazonInsightsHelper();
		}
		return helper;
	}
	
	public void initSession(Context con) {
		// Prevents rebuilding the instance; later calls, even with another Context, keep the first
		// one.
		if(!initsession){
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			// Any platform other than Amazon falls back to the Google key pair.
			if(SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_AMAZON){
				appKey = mgr.getSystemInfoValue("kAmazonAnalyticsAppKey_Amazon");
				privateKey = mgr.getSystemInfoValue("kAmazonAnalyticsPrivateKey_Amazon");
			}
			else{
				appKey = mgr.getSystemInfoValue("kAmazonAnalyticsAppKey_Google");
				privateKey = mgr.getSystemInfoValue("kAmazonAnalyticsPrivateKey_Google");
			}

			InsightsCredentials credentials = AmazonInsights.newCredentials(appKey, privateKey);
			insightsInstance = AmazonInsights.newInstance(credentials,con);
			initsession = true;
		}
	}
	public void onPause(){
		if(initsession)
			insightsInstance.getSessionClient().pauseSession();
	}
	public void onResume(){
		if(initsession)
			insightsInstance.getSessionClient().resumeSession();
	}
	public void recordPurchaseEvents(String productId,String price,String orderID){
		if(!initsession)
			return;
		EventClient eventClient = insightsInstance.getEventClient();
		Event purchaseEvent=null;
		// Google purchases carry the order ID as transaction ID, Amazon purchases omit it;
		// quantity is fixed at one for both.
		if(SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_GOOGLE){
			GooglePlayMonetizationEventBuilder builder =GooglePlayMonetizationEventBuilder.create(eventClient);
			purchaseEvent = builder.withProductId(productId)
					.withFormattedItemPrice(price)
					.withQuantity(1)
					.withTransactionId(orderID)
					.build();
		}
		else if(SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_AMAZON){
			AmazonMonetizationEventBuilder builder =AmazonMonetizationEventBuilder.create(eventClient);
			purchaseEvent = builder.withProductId(productId)
					.withFormattedItemPrice(price)
					.withQuantity(1)
					.build();	
		}
		
		eventClient.recordEvent(purchaseEvent);
		eventClient.submitEvents();
	}

}
